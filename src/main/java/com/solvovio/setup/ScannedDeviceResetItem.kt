/*
 * Pairs a device address with four Boolean flags; data-class equality compares all five fields.
 */
package com.solvovio.setup

data class ScannedDeviceResetItem (

        val wifiName: Boolean,
        val wifiStrength: Boolean,
        val deviceName: Boolean,
        val version: Boolean,
        val address: String
)
