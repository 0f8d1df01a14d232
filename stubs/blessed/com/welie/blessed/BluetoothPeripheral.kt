// Stand-in for the BLE library com.welie.blessed: a remote device over android.bluetooth's GATT,
// running one characteristic read or write at a time, with its results through the handler.
package com.welie.blessed

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import java.util.LinkedList
import java.util.UUID

class BluetoothPeripheral(private val device: BluetoothDevice, val name: String, private val handler: Handler) {
    val address: String get() = device.address

    private var gatt: BluetoothGatt? = null
    private var peripheralCallback: BluetoothPeripheralCallback? = null
    private val commands = LinkedList<(BluetoothGatt) -> Boolean>()
    private var busy = false
    private var written = ByteArray(0)

    internal fun connect(context: Context, callback: BluetoothPeripheralCallback, central: BluetoothCentralManagerCallback) {
        peripheralCallback = callback
        var connected = false
        gatt = device.connectGatt(context, false, object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    connected = true
                    gatt.discoverServices()
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    gatt.close()
                    synchronized(commands) { commands.clear(); busy = false }
                    val hci = HciStatus.fromValue(status)
                    handler.post {
                        if (connected) central.onDisconnected(this@BluetoothPeripheral, hci)
                        else central.onConnectionFailed(this@BluetoothPeripheral, hci)
                    }
                }
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                handler.post {
                    callback.onServicesDiscovered(this@BluetoothPeripheral)
                    central.onConnected(this@BluetoothPeripheral)
                }
            }

            override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
                done { callback.onCharacteristicUpdate(this@BluetoothPeripheral, value, characteristic, GattStatus.fromValue(status)) }
            }

            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                val value = written
                done { callback.onCharacteristicWrite(this@BluetoothPeripheral, value, characteristic, GattStatus.fromValue(status)) }
            }
        }, BluetoothDevice.TRANSPORT_LE)
    }

    fun readCharacteristic(serviceUUID: UUID, characteristicUUID: UUID): Boolean =
        enqueue(serviceUUID, characteristicUUID) { gatt, characteristic -> gatt.readCharacteristic(characteristic) }

    fun writeCharacteristic(serviceUUID: UUID, characteristicUUID: UUID, value: ByteArray, writeType: WriteType): Boolean =
        enqueue(serviceUUID, characteristicUUID) { gatt, characteristic ->
            written = value.copyOf()
            gatt.writeCharacteristic(characteristic, written, writeType.writeType) == BluetoothGatt.GATT_SUCCESS
        }

    private fun enqueue(serviceUUID: UUID, characteristicUUID: UUID, operation: (BluetoothGatt, BluetoothGattCharacteristic) -> Boolean): Boolean {
        val characteristic = gatt?.getService(serviceUUID)?.getCharacteristic(characteristicUUID) ?: return false
        synchronized(commands) { commands.add { gatt -> operation(gatt, characteristic) } }
        next()
        return true
    }

    /** Delivers a finished operation's result on the handler, then starts the next one. */
    private fun done(result: () -> Unit) {
        handler.post {
            result()
            synchronized(commands) { busy = false }
            next()
        }
    }

    private fun next() {
        val command = synchronized(commands) {
            if (busy || commands.isEmpty()) return
            busy = true
            commands.poll()!!
        }
        val gatt = gatt ?: return
        if (!command(gatt)) {
            synchronized(commands) { busy = false }
            handler.post { next() }
        }
    }
}
