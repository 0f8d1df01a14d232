// Stand-in for the BLE library com.welie.blessed: a remote device over android.bluetooth's GATT,
// running one characteristic read or write at a time, with its results through the handler. When
// the link drops, the operation still in hand ends with a failure status.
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

/**
 * This stub offers only characteristic reads and writes; blessed's peripheral also has
 * notifications, MTU requests and cancelConnection.
 */
class BluetoothPeripheral(private val device: BluetoothDevice, val name: String, private val handler: Handler) {
    val address: String get() = device.address

    @Volatile private var gatt: BluetoothGatt? = null
    private val commands = LinkedList<(BluetoothGatt) -> Boolean>()
    private var busy = false
    private var written = ByteArray(0)
    /** The operation started and not yet handled: its characteristic, and whether it reads. */
    private var current: Pair<BluetoothGattCharacteristic, Boolean>? = null

    internal fun connect(context: Context, callback: BluetoothPeripheralCallback, central: BluetoothCentralManagerCallback) {
        var connected = false
        gatt = device.connectGatt(context, false, object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                if (gatt !== this@BluetoothPeripheral.gatt) return
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    connected = true
                    gatt.discoverServices()
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    gatt.close()
                    val failed = synchronized(commands) {
                        commands.clear()
                        busy = false
                        this@BluetoothPeripheral.gatt = null
                        current.also { current = null }
                    }
                    val hci = HciStatus.fromValue(status)
                    handler.post {
                        failed?.let { (characteristic, read) ->
                            if (read) callback.onCharacteristicUpdate(this@BluetoothPeripheral, ByteArray(0), characteristic, GattStatus.ERROR)
                            else callback.onCharacteristicWrite(this@BluetoothPeripheral, ByteArray(0), characteristic, GattStatus.ERROR)
                        }
                        if (connected) central.onDisconnected(this@BluetoothPeripheral, hci)
                        else central.onConnectionFailed(this@BluetoothPeripheral, hci)
                    }
                }
            }

            // Blessed disconnects when service discovery fails, but this stub ignores the status
            // and reports the services and the connection either way.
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
        enqueue(serviceUUID, characteristicUUID, true) { gatt, characteristic -> gatt.readCharacteristic(characteristic) }

    fun writeCharacteristic(serviceUUID: UUID, characteristicUUID: UUID, value: ByteArray, writeType: WriteType): Boolean =
        enqueue(serviceUUID, characteristicUUID, false) { gatt, characteristic ->
            written = value.copyOf()
            gatt.writeCharacteristic(characteristic, written, writeType.writeType) == BluetoothGatt.GATT_SUCCESS
        }

    private fun enqueue(serviceUUID: UUID, characteristicUUID: UUID, read: Boolean, operation: (BluetoothGatt, BluetoothGattCharacteristic) -> Boolean): Boolean {
        val characteristic = gatt?.getService(serviceUUID)?.getCharacteristic(characteristicUUID) ?: return false
        synchronized(commands) {
            commands.add { gatt -> current = Pair(characteristic, read); operation(gatt, characteristic) }
        }
        next()
        return true
    }

    /** Delivers a finished operation's result on the handler, then starts the next one. */
    private fun done(result: () -> Unit) {
        handler.post {
            if (synchronized(commands) { gatt == null }) return@post
            result()
            synchronized(commands) { busy = false; current = null }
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
            synchronized(commands) { busy = false; current = null }
            handler.post { next() }
        }
    }
}
