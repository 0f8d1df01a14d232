// Stand-in for the BLE library com.welie.blessed, which no registry serves: the members that the
// app calls, written from its callers, handing the work on to android.bluetooth.
package com.welie.blessed

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler

class BluetoothCentralManager(
    private val context: Context,
    private val callback: BluetoothCentralManagerCallback,
    private val handler: Handler
) {
    private val adapter: BluetoothAdapter =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
            ?: throw IllegalArgumentException("no bluetooth adapter found")
    private val peripherals = HashMap<String, BluetoothPeripheral>()
    private var scanCallback: ScanCallback? = null

    init {
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                if (state != BluetoothAdapter.STATE_ON) scanCallback = null
                handler.post { callback.onBluetoothAdapterStateChanged(state) }
            }
        }, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    val missingPermissions: Array<String>
        get() {
            val needed = if (Build.VERSION.SDK_INT >= 31 && context.applicationInfo.targetSdkVersion >= 31)
                arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            else
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            return needed.filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }.toTypedArray()
        }

    fun permissionsGranted(): Boolean = missingPermissions.isEmpty()

    val isBluetoothEnabled: Boolean get() = adapter.isEnabled

    /**
     * In this stub isNotScanning becomes true again only when the adapter leaves STATE_ON, since
     * it has no stopScan, which blessed's central manager offers.
     */
    val isNotScanning: Boolean get() = scanCallback == null

    fun scanForPeripherals() {
        val scan = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val peripheral = synchronized(peripherals) {
                    peripherals.getOrPut(result.device.address) {
                        BluetoothPeripheral(result.device, result.scanRecord?.deviceName ?: result.device.name ?: "", handler)
                    }
                }
                handler.post { callback.onDiscovered(peripheral, result) }
            }
        }
        scanCallback = scan
        adapter.bluetoothLeScanner.startScan(scan)
    }

    fun connect(peripheral: BluetoothPeripheral, peripheralCallback: BluetoothPeripheralCallback) {
        peripheral.connect(context, peripheralCallback, callback)
    }

    /** Runs a short classic discovery, so that a pairing request comes up as a dialog. */
    fun startPairingPopupHack() {
        adapter.startDiscovery()
        handler.postDelayed({ adapter.cancelDiscovery() }, 1000)
    }
}
