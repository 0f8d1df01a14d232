// Stand-in for the BLE library com.welie.blessed: the central's callbacks that the app overrides.
package com.welie.blessed

import android.bluetooth.le.ScanResult

abstract class BluetoothCentralManagerCallback {
    open fun onConnected(peripheral: BluetoothPeripheral) {}
    open fun onConnectionFailed(peripheral: BluetoothPeripheral, status: HciStatus) {}
    open fun onDisconnected(peripheral: BluetoothPeripheral, status: HciStatus) {}
    open fun onDiscovered(peripheral: BluetoothPeripheral, scanResult: ScanResult) {}
    open fun onBluetoothAdapterStateChanged(state: Int) {}
}
