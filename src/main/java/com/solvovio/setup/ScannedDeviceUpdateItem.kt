/*
 * Carries one device's readings by address; only the address is required, and every other field
 * may be null.
 */
package com.solvovio.setup

data class ScannedDeviceUpdateItem(
        val name: String?,
        val rssi: Int?,
        val strength: Int?,
        val status: DeviceState?,
        val wifiName: String?,
        val wifiStrength: Int?,
        val deviceName: String?,
        val address: String
)
