// Stand-in for the BLE library com.welie.blessed: status codes and write types.
package com.welie.blessed

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic

/**
 * Any code but success maps to ERROR here, while blessed names each GATT and HCI status.
 */
enum class GattStatus(val value: Int) {
    SUCCESS(BluetoothGatt.GATT_SUCCESS),
    ERROR(BluetoothGatt.GATT_FAILURE);

    companion object {
        fun fromValue(value: Int) = if (value == SUCCESS.value) SUCCESS else ERROR
    }
}

enum class HciStatus(val value: Int) {
    SUCCESS(0),
    ERROR(-1);

    companion object {
        fun fromValue(value: Int) = if (value == SUCCESS.value) SUCCESS else ERROR
    }
}

enum class WriteType(val writeType: Int) {
    WITH_RESPONSE(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
}
