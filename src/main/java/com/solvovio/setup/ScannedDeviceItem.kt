/*
 * A mutable snapshot of a scanned device that can be compared against an earlier snapshot, kept in
 * prevItemState, to tell whether it changed.
 */
package com.solvovio.setup

class ScannedDeviceItem(
    var name: String,
    var rssi: Int,
    var strength: Int,
    var status: DeviceState,
    var wifiName: String?,
    var wifiStrength: Int?,
    var networkState: DeviceNetworkState,
    var deviceName: String?,
    val address: String,
    val deviceType: DeviceType,
    var prevItemState: ScannedDeviceItem? = null
) {
    /**
     * Compares only name, strength, status, wifiName, wifiStrength and networkState, so a
     * difference in rssi, deviceName, address or deviceType alone returns false.
     */
    fun changed(): Boolean {
        if (prevItemState == null) return true // new item, no previous state
        return !(this.name == this.prevItemState!!.name &&
                this.strength == this.prevItemState!!.strength &&
                this.status == this.prevItemState!!.status &&
                this.wifiName == this.prevItemState!!.wifiName &&
                this.wifiStrength == this.prevItemState!!.wifiStrength &&
                this.networkState == this.prevItemState!!.networkState
        )
    }

    /**
     * The copy leaves prevItemState null, so changed() on the copy returns true until a previous
     * state is assigned.
     */
    fun copy(): ScannedDeviceItem {
        return ScannedDeviceItem(
            name = this.name,
            rssi = this.rssi,
            strength = this.strength,
            status = this.status,
            wifiName = this.wifiName,
            wifiStrength = this.wifiStrength,
            networkState = this.networkState,
            address = this.address,
            deviceName = this.deviceName,
            deviceType = this.deviceType
        )
    }
}
