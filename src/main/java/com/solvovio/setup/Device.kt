/*
 * Holds the per-peripheral state for one BLE device: connection and network state, the buffers
 * that the RPC reply reassembly writes, setup readiness, wifi details and a rolling RSSI average.
 * draw copies the current fields into a new ScannedDeviceItem and hands it to the adapter. A field
 * change therefore shows up in the list only after draw is called again.
 */
package com.solvovio.setup

import com.google.gson.JsonObject
import com.welie.blessed.BluetoothPeripheral
import java.util.LinkedList
import timber.log.Timber

class Device(val peripheral: BluetoothPeripheral) {
    var state: DeviceState = DeviceState.NotConnected
    var networkState: DeviceNetworkState = DeviceNetworkState.Unknown
    var receivingBytes: Int = 0
    var receivedString: String = ""
    var ready: Boolean = false
    var version = "???"
    /**
     * Case-sensitive name check, fixed when the Device is constructed.
     */
    val isPlug: Boolean = peripheral.name.contains("Plug")
    val type: DeviceType = getDeviceType(peripheral.name)
    /**
     * Reading this before it has been assigned throws.
     */
    lateinit var shellyDeviceInfo: JsonObject
    var avgRssi: Int = 0;
    var lastRssiUpdate: Int = 0;
    private var rssiArray: MutableList<Int> = arrayListOf()
    var wifiName: String? = null
    var wifiStrength: Int? = null
    var name: String? = null
    var uuid: String? = null
    var availableWifiNetworks: List<ScannedNetworksItem>? = null
    val scriptSendQueue: LinkedList<ScriptSendQueueState> = LinkedList<ScriptSendQueueState>()

    // Keeps avgRssi as the average of the last three readings.
    fun addRssi(rssi: Int) {
        // For example, readings -60, -70 and -80 average to -70. A fourth reading of -50 drops -60
        // and gives -200 / 3 = -66, because integer division truncates toward zero.
        if (rssiArray.size==3) rssiArray.removeFirst()
        rssiArray.add(rssi)
        var sum=0
        rssiArray.forEach{ rssiValue ->
            sum += rssiValue
        }
        avgRssi = sum / rssiArray.size
    }

    fun draw(scannedDeviceItemAdapter: ScannedDeviceItemAdapter) {
        Timber.i("NEW RSSI " + avgRssi)
        scannedDeviceItemAdapter.setItem(
            ScannedDeviceItem(
                peripheral.name,
                avgRssi,
                bleRssiToStrength(avgRssi),
                state,
                wifiName,
                wifiStrength,
                networkState,
                name,
                peripheral.address,
                type
            )
        )
    }
}
