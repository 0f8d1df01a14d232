/*
 * Sets up and controls nearby BLE devices that answer JSON RPC calls. The central-manager callback
 * finds and connects peripherals, and the public send* methods turn each request into a task on
 * taskQueue. nextTaskQueue takes one task at a time, builds its RPC method and params, and sends
 * it with sendRpcRequest, which parks a CompletableDeferred in responseMap under a random id. The
 * peripheral callback reassembles the chunked reply, completes the deferred whose id it finds and
 * launches the next task. initialize must run before any other member, because centralManager,
 * context and deviceList are lateinit and are only set there.
 */
package com.solvovio.setup

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.crashlytics
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSyntaxException
import com.welie.blessed.BluetoothCentralManager
import com.welie.blessed.BluetoothCentralManagerCallback
import com.welie.blessed.BluetoothPeripheral
import com.welie.blessed.BluetoothPeripheralCallback
import com.welie.blessed.GattStatus
import com.welie.blessed.HciStatus
import com.welie.blessed.WriteType
import java.nio.ByteBuffer
import java.util.LinkedList
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Escapes backslash, double quote and the b, r, n, t and f control characters, then wraps the
 * result in double quotes. Backslash is replaced first so that the backslashes added for later
 * characters are not doubled. For example, a"b becomes "a\"b" with the outer quotes included.
 */
fun encodeStringForJson (input: String): String {
    val replaced = input
        .replace("\\", "\\\\") // Backslash
        .replace("\"", "\\\"") // Double quote
        .replace("\b", "\\b")  // Backspace
        .replace("\r", "\\r")  // Carriage return
        .replace("\n", "\\n")  // Newline
        .replace("\t", "\\t")  // Tab
        .replace("\u000C", "\\f") // Formfeed

    // Add quotes around the string.
    return "\"$replaced\""
}

/**
 * Reports whether Gson can parse the text; the reply reassembly uses it to tell a complete
 * buffered reply from a partial one. An empty string is rejected before parsing, so a freshly
 * cleared buffer always counts as incomplete.
 */
fun isValidJson (jsonString: String): Boolean {
    try {
        if (jsonString=="") return false
        JsonParser.parseString(jsonString)
    } catch (e: JsonSyntaxException) {
        return false
    }
    return true
}


/**
 * Shared Crashlytics instance. RPC method names, reply lengths and results are stored on it as
 * custom keys, so crash reports show the last exchange.
 */
val crashlytics: FirebaseCrashlytics = Firebase.crashlytics

/**
 * Takes the adapter for the scanned-device list and the device-description JSON that initialize
 * passes through parseDevicesInfoJson. It also takes a callback that is handed to
 * DeviceList.deviceConnected for each connected peripheral.
 */
class BluetoothHandler(private val scannedDeviceItemAdapter: ScannedDeviceItemAdapter,
                       private val devicesInfoJson: JsonObject,
                       private val deviceConnectedCallback: (address: String) -> Unit) {

    lateinit var centralManager: BluetoothCentralManager
    private lateinit var deviceList: DeviceList
    lateinit var context: Context

    private var progressText: TextView? = null
    private var progressBar: ProgressBar? = null
    private var progressMax = 0
    /**
     * Main-looper handler passed to BluetoothCentralManager as its callback handler, which keeps
     * the BLE callbacks on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * The RPC service has three characteristics. SHELLY_WRITE receives the 4-byte request length,
     * SHELLY_DATA carries both the request body and the reply chunks, and reading SHELLY_READ
     * yields the length of the pending reply.
     */
    val SHELLY_SERVICE_UUID: UUID = UUID.fromString("5f6d4f53-5f52-5043-5f53-56435f49445f")
    private val SHELLY_DATA = UUID.fromString("5f6d4f53-5f52-5043-5f64-6174615f5f5f")
    private val SHELLY_WRITE = UUID.fromString("5f6d4f53-5f52-5043-5f74-785f63746c5f")
    private val SHELLY_READ = UUID.fromString("5f6d4f53-5f52-5043-5f72-785f63746c5f")

    /**
     * Pending replies keyed by RPC id. Each value holds the deferred to complete and the address
     * it was sent to, so a GATT failure can cancel just that device's entries. addTaskQueue reads
     * an empty map as no request being in flight.
     */
    private val responseMap = ConcurrentHashMap<Int, Pair<ResponseQueueState,String>>()
    /**
     * The queue is not synchronized; offers and polls all run on the main thread.
     */
    private val taskQueue: LinkedList<TaskQueueState> = LinkedList<TaskQueueState>()


    /**
     * Callback for communication with bt devices
     */
    private val bluetoothPeripheralCallbackInfo: BluetoothPeripheralCallback =
        object : BluetoothPeripheralCallback() {
            override fun onServicesDiscovered(peripheral: BluetoothPeripheral) {
            }

            override fun onCharacteristicUpdate(peripheral: BluetoothPeripheral, value: ByteArray, characteristic: BluetoothGattCharacteristic, status: GattStatus) {
                // Any failed read cancels every pending reply for this device, which makes the
                // awaiting sendRpcRequest throw CancellationException.
                if (status != GattStatus.SUCCESS) {
                    cancelResponsesForDevice(peripheral.address)
                    return
                }
                // Data from an address that deviceList does not hold is logged and dropped.
                val device = this@BluetoothHandler.deviceList.getDevice(peripheral.address)
                if (device == null) {
                    Timber.e("DATA FOR NON REGISTERED DEVICE " + peripheral.address)
                    return
                }

                // Reading SHELLY_READ yields the reply length as a 4-byte big-endian int. The
                // buffer is reset and the length is kept as the count of bytes still to fetch. A
                // length of zero means no reply is ready yet, so after Thread.sleep holds the
                // callback thread for one second, the same characteristic is read again.
                if (characteristic.uuid == SHELLY_READ) {
                    val replyLength = ByteBuffer.wrap(value).getInt()
                    Timber.i("DATA LENGTH: " + replyLength.toString())
                    crashlytics.setCustomKey("last_len", replyLength)
                    device.receivedString = ""
                    device.receivingBytes = replyLength
                    if (replyLength > 0) {
                        peripheral.readCharacteristic(SHELLY_SERVICE_UUID, SHELLY_DATA)
                    } else {
                        Thread.sleep(1000)
                        peripheral.readCharacteristic(SHELLY_SERVICE_UUID, SHELLY_READ)
                    }
                } else if (characteristic.uuid == SHELLY_DATA) {
                    // If the buffer already parses and is not empty, it holds a finished earlier
                    // reply, so the else branch starts over with this chunk; otherwise the chunk
                    // is appended. Chunks are counted as 500 bytes each. For a length of 1200, the
                    // first chunk leaves 700 and triggers another read, and the second leaves 200
                    // and triggers one more. The third chunk finds 200, which is not above 500,
                    // and falls through to id matching.
                    if (!isValidJson(device.receivedString)) {
                        device.receivedString += value.toString(Charsets.UTF_8)
                        Timber.i("RECV PARTIAL DATA: " + device.receivedString)
                        if (device.receivingBytes > 500) {
                            // continue reading!
                            device.receivingBytes -= 500
                            peripheral.readCharacteristic(SHELLY_SERVICE_UUID, SHELLY_DATA)
                            return
                        }
                    } else {
                        device.receivedString = ""
                        device.receivedString += value.toString(Charsets.UTF_8)
                    }

                    Timber.i("RECV DATA: " + device.receivedString)

                    // The first occurrence of "id": followed directly by digits, with no space
                    // after the colon, is taken as the RPC id. A reply without such a match is
                    // logged and ignored.
                    val matchResult = Regex("\"id\":(\\d+)").find(device.receivedString)
                    val id = matchResult?.groups?.get(1)?.value?.toInt()
                    if (id == null) {
                        Timber.w("COULDN'T FIND ID IN RECEIVED TEXT "+device.receivedString)
                        return
                    }
                    // Only an id that is still pending gets completed. The entry is removed first,
                    // so a repeated reply with the same id finds nothing and is only logged.
                    if (this@BluetoothHandler.responseMap.containsKey(id)) {
                        val responseState = this@BluetoothHandler.responseMap.remove(id)!!.first
                        Timber.w("2 REMOVED RESPONSE "+id)
                        Timber.i("STATE: "+responseState.javaClass)
                        Timber.i("RESP MAP: "+this@BluetoothHandler.responseMap)
                        responseState.continuation.complete(device.receivedString)
                        // A completed reply frees the single in-flight slot, so the next queued
                        // task is started here. The reply handler is the only place that advances
                        // the queue after the first task. It runs on the main thread, as the callers
                        // do, so the queue is only touched from that thread.
                        CoroutineScope(Dispatchers.Main).launch { nextTaskQueue() }
                    } else {
                        Timber.w("NO RESPONSE WAITING FOR "+id)
                    }
                }
            }

            // A failed write cancels the device's pending replies in the same way a failed read
            // does; successful writes are ignored.
            override fun onCharacteristicWrite(peripheral: BluetoothPeripheral, value: ByteArray, characteristic: BluetoothGattCharacteristic, status: GattStatus) {
                if (status != GattStatus.SUCCESS) {
                    cancelResponsesForDevice(peripheral.address)
                }
            }
        }

    /**
     * Cancels and removes every entry that was sent to this address. ConcurrentHashMap allows
     * removal while it is being iterated. The cancelled deferred makes await in sendRpcRequest
     * throw CancellationException, and nextTaskQueue passes that on by cancelling the task's own
     * deferred.
     */
    private fun cancelResponsesForDevice(address: String) {
        for (entry in this.responseMap) {
            if (entry.value.second == address) {
                entry.value.first.continuation.cancel()
                this.responseMap.remove(entry.key)
                Timber.w("REMOVED RESPONSE "+entry.key)
            }
        }
    }

    /**
     * Callback for central
     */
    private val bluetoothCentralManagerCallback: BluetoothCentralManagerCallback = object : BluetoothCentralManagerCallback() {
        override fun onConnectionFailed(peripheral: BluetoothPeripheral, status: HciStatus) {
            // A failed connection is only reported to deviceList and logged; no retry is started
            // here.
            this@BluetoothHandler.deviceList.deviceConnectFailed(peripheral)
            Timber.e("failed to connect to '" + peripheral.name + "'")
        }

        override fun onDisconnected(peripheral: BluetoothPeripheral, status: HciStatus) {
            Timber.i("disconnected '" + peripheral.name + "'")
            this@BluetoothHandler.deviceList.deviceDisconnected(peripheral.address)
            Toast.makeText(this@BluetoothHandler.context, "Odpojilo se, " + peripheral.name + ".", Toast.LENGTH_SHORT).show()
        }

        // Only peripherals whose name contains the filter text, ignoring case, are handled. A
        // connect is started only for an address that deviceList does not know yet. deviceScanned,
        // however, receives every matching advertisement together with its RSSI.
        override fun onDiscovered(peripheral: BluetoothPeripheral, scanResult: ScanResult) {
            if (peripheral.name.contains("Shelly", ignoreCase = true)) {
                if (!this@BluetoothHandler.deviceList.deviceExists(peripheral.address))
                    this@BluetoothHandler.centralManager.connect(
                        peripheral,
                        this@BluetoothHandler.bluetoothPeripheralCallbackInfo
                    )
                this@BluetoothHandler.deviceList.deviceScanned(peripheral, scanResult.rssi)
            }
        }

        override fun onConnected(bluetoothPeripheral: BluetoothPeripheral) {
            Toast.makeText(this@BluetoothHandler.context, "Připojeno k zařízení " + bluetoothPeripheral.name, Toast.LENGTH_SHORT).show()
            Timber.i("connected to '" + bluetoothPeripheral.name + "'")
            // deviceList.deviceConnected receives deviceConnectedCallback and a setup lambda. The
            // lambda runs onConnectedSetup, treats ShellyAuthException as a failed setup, and
            // shows a toast whenever the result is false.
            deviceList.deviceConnected(bluetoothPeripheral, deviceConnectedCallback) { address ->
                (try { onConnectedSetup(address) } catch (e: ShellyAuthException) { false }).also { ok -> if (!ok)
                Toast.makeText(this@BluetoothHandler.context, "Zařízení $address se v blízkosti mobilu nezdařilo připojit!", Toast.LENGTH_SHORT).show() }
            }
        }

        override fun onBluetoothAdapterStateChanged(state: Int) {
            Timber.i("bluetooth adapter changed state to %d", state)
            // When the adapter reports STATE_ON, startPairingPopupHack runs and then scanning
            // restarts; any other state is only logged.
            if (state == BluetoothAdapter.STATE_ON) {
                // Bluetooth is on now, start scanning again
                centralManager.startPairingPopupHack()
                startScanning()
            }
        }
    }

    fun updateScannedDeviceItemAdapter(newScannedDeviceItemAdapter: ScannedDeviceItemAdapter) {
        this@BluetoothHandler.deviceList.updateScannedDeviceItemAdapter(newScannedDeviceItemAdapter)
    }

    fun deviceSetName(address: String, name: String) {
        deviceList.setName(address, name)
    }

    /**
     * Returns null for an unknown address. Otherwise it returns the device's stored network list,
     * which starts as null in Device.
     */
    fun getDeviceAvailableNetworks(address: String): List<ScannedNetworksItem>? {
        val dev = deviceList.getDevice(address) ?: return null
        return dev.availableWifiNetworks
    }

    /**
     * Parses the reply as a JSON object and treats any top-level "error" member as failure. Text
     * that is not a JSON object makes Gson throw instead of returning false.
     */
    private fun isOkJsonString(stringJson: String): Boolean
    {
        val asJsonObject = JsonParser.parseString(stringJson).asJsonObject
        if (asJsonObject.has("error")) {
            return false
        }
        return true
    }

    /**
     * Each send* method follows the same pattern. It returns early if deviceList does not know the
     * address, queues a task that carries a fresh CompletableDeferred, and suspends until
     * nextTaskQueue completes, cancels or fails that deferred. A cancelled or failed task rethrows
     * from await. This method also shows a long toast before queuing.
     */
    suspend fun sendFactoryReset(address: String): Boolean {
        if (!deviceList.deviceExists(address))
            return false
        Toast.makeText(this.context, "Zařízení se resetuje do továrního nastavení!", Toast.LENGTH_LONG).show()
        val resp = CompletableDeferred<String>()
        val task = TaskQueueState.FactoryReset(address, resp)
        addTaskQueue(task)
        val res = resp.await()
        return isOkJsonString(res)
    }

    /**
     * pass may be null, in which case nextTaskQueue sends the JSON literal null as the password.
     */
    suspend fun sendSetupWifi(address: String, ssid: String, pass: String?): Boolean {
        if (!deviceList.deviceExists(address))
            return false
        val resp = CompletableDeferred<String>()
        val task = TaskQueueState.SetupWifi(address, ssid, pass, resp)
        addTaskQueue(task)
        val res = resp.await()
        return isOkJsonString(res)
    }

    suspend fun sendSetKVS(address: String, key: String, value: String): Boolean {
        if (!deviceList.deviceExists(address))
            return false
        val resp = CompletableDeferred<String>()
        val task = TaskQueueState.SetKVS(address, key, value, resp)
        addTaskQueue(task)
        val res = resp.await()
        return isOkJsonString(res)
    }

    /**
     * Succeeds only when getWifiStatusLoop returns "got ip"; this task polls the status several
     * times rather than making a single call.
     */
    suspend fun sendGetWifiStatus(address: String): Boolean {
        if (!deviceList.deviceExists(address))
            return false
        val resp = CompletableDeferred<String>()
        val task = TaskQueueState.GetWifiStatus(address, resp)
        addTaskQueue(task)
        val res = resp.await()

        if (res == "got ip") {
            return true
        }

        return false
    }

    /**
     * A 404 from the device reaches this method from sendRpcRequest as ShellyNotExistsException,
     * which is read as the device having no ethernet, so the method returns false.
     */
    suspend fun sendGetEthernetStatus(address: String): Boolean {
        if (!deviceList.deviceExists(address))
            return false
        val resp = CompletableDeferred<String>()
        val task = TaskQueueState.GetEthernetStatus(address, resp)
        addTaskQueue(task)

        var res = ""
        try {
            res = resp.await()
        } catch (_: ShellyNotExistsException) {
            // this device doesn't have ethernet
            return false
        }

        // The same exception is caught around the update as well, so a ShellyNotExistsException
        // thrown by receivedEthernetStatus also returns false.
        try {
            val asJsonObject = JsonParser.parseString(res).asJsonObject
            deviceList.receivedEthernetStatus(address, asJsonObject)
            return true
        } catch (_: ShellyNotExistsException) {
            // this device doesn't have ethernet
            return false
        }
    }

    /**
     * The device is looked up again with !! after the await, so it must still be in deviceList
     * when the reply arrives.
     */
    suspend fun sendGetWifiInfo(address: String) {
        if (!deviceList.deviceExists(address))
            return
        Timber.i("SEND WIFI INFO START")
        val resp = CompletableDeferred<String>()
        val task = TaskQueueState.GetWifiInfo(address, resp)
        addTaskQueue(task)
        val data = resp.await()
        val asJsonObject = JsonParser.parseString(data).asJsonObject
        deviceList.deviceWifiStatusReceived(deviceList.getDevice(address)!!.peripheral, asJsonObject)
        Timber.i("SEND WIFI INFO END")
    }

    /**
     * An empty reply counts as failure. Otherwise the KVS.GetMany reply is parsed and passed to
     * deviceSetupInfoReceived. A parse failure propagates, and onConnectedSetup catches it as
     * JsonParseException.
     */
    suspend fun sendGetSetupInfo(address: String): Boolean {
        if (!deviceList.deviceExists(address))
            return false

        val resp = CompletableDeferred<String>()
        val task = TaskQueueState.GetSetupInfo(address, resp)
        addTaskQueue(task)
        val data = resp.await()
        if (data == "") {
            return false
        }

        val asJsonObject = JsonParser.parseString(data).asJsonObject
        deviceList.deviceSetupInfoReceived(deviceList.getDevice(address)!!.peripheral, asJsonObject)
        return true
    }

    /**
     * color is an RGB triple, sent as the "off" LED color of switch:0 at brightness 100.
     */
    suspend fun sendSetColor(address: String, color: Triple<Int, Int, Int>): Boolean {
        if (!deviceList.deviceExists(address))
            return false

        val resp = CompletableDeferred<String>()
        val task = TaskQueueState.SetColor(address, color, resp)
        addTaskQueue(task)
        val data = resp.await()
        return isOkJsonString(data)
    }

    suspend fun sendSwitchToggle(address: String): Boolean {
        // The toast is shown before the address check, so it appears even when the method returns
        // false.
        Toast.makeText(this.context, "Přepínám zařízení!", Toast.LENGTH_SHORT).show()
        if (!deviceList.deviceExists(address))
            return false

        val resp = CompletableDeferred<String>()
        val task = TaskQueueState.SwitchToggle(address, resp)
        addTaskQueue(task)
        val data = resp.await()
        return isOkJsonString(data)
    }

    /**
     * Points the device's outbound websocket at the server URL held by the application object.
     */
    suspend fun sendSetOutboundWebsocket(address: String): Boolean {
        Toast.makeText(this.context, "Websocket!", Toast.LENGTH_SHORT).show()
        if (!deviceList.deviceExists(address))
            return false

        val resp = CompletableDeferred<String>()
        val task = TaskQueueState.SetOutboundWebsocket(address, resp)
        addTaskQueue(task)
        val data = resp.await()
        return isOkJsonString(data)
    }

    suspend fun sendReboot(address: String): Boolean {
        Toast.makeText(this.context, "Reboot!", Toast.LENGTH_SHORT).show()
        if (!deviceList.deviceExists(address))
            return false
        val resp = CompletableDeferred<String>()
        val task = TaskQueueState.SendReboot(address, resp)
        addTaskQueue(task)
        val data = resp.await()
        return isOkJsonString(data)
    }

    /**
     * Runs the full onboarding in order: an LED color for plugs, deviceList.createDevice,
     * websocket setup, reboot, and then polling until the device is ready. progressText and
     * progressBar are stored in fields so that progress() can update them. Setup returns false
     * when creation fails, when a readiness check fails, or when the device stops answering before
     * it became ready. A cloud connection that never comes up still returns true, after a dialog
     * is shown.
     */
    suspend fun sendSetup(address: String, progressText: TextView?, progressBar: ProgressBar?): Boolean {
        if (!deviceList.deviceExists(address))
            return false

        val device = deviceList.getDevice(address)!!

        this.progressText = progressText
        this.progressBar = progressBar

        progressText?.setText("")

        try {
            // Setup has three progress steps. With progressMax set to 3, step 1 sets the bar to
            // ceil(33.33…) = 34 and step 2 sets it to ceil(66.66…) = 67. Step 0 resets the bar to
            // 0 on failure.
            this.progressMax = 3
            // set color
            if (device.isPlug) {
                sendSetColor(address, Triple(0, 90, 100))
            }

            // A false result from createDevice stops setup before the websocket and reboot
            // requests are sent.
            if (!deviceList.createDevice(device)) {
                progress("Zařízení se nepovedlo přidat! (kód 1)", 0)
                return false
            }

            progress("Zařízení se spojuje s naším serverem.", 1)

            // set outbound webserver to our server
            sendSetOutboundWebsocket(address)

            // reboot device
            sendReboot(address)

            progress("Ověřujeme spojení. Toto může chvíli trvat.", 2)

            // poll the device until it is ready or the attempts run out
            var loopCount = 1
            // After a first 5 s wait, deviceReady is checked up to 12 times at 5 s intervals,
            // about one minute in all. A false return aborts with code 2, and device.ready
            // becoming true ends the loop early. Reaching the limit leaves ready false, which
            // leads to the dialog.
            val maxLoopCount = 12
            delay(5000)
            while (true) {
                if (!deviceList.deviceReady(device)) {
                    progress("Zařízení se nepovedlo přidat! (kód 2)", 0)
                    return false
                }
                if (device.ready) {
                    break
                }
                if (loopCount == maxLoopCount) {
                    break
                }
                loopCount += 1
                delay(5000)
            }
            if (device.ready)
            {
                progress("Zařízení úspěšně připojeno k SolvoVio cloudu!", 3)
            }
            else {
                createOkDialog(this.context, "Připojení k SolvoVio cloudu selhalo", "" +
                        "Zařízení je úspěšně nastaveno, ale nebylo se schopno připojit k SolvoVio cloudu. " +
                        "Ujistěte se, že WiFi na kterou je zařízení připojeno má přístup k internetu! " +
                        "Pokud se zařízení neukáže na Můj SolvoVio, tak opakujte nastavení (použijte čudlík opravit).")
                progress("Připojení k SolvoVio cloudu selhalo.", 0)
            }

            // The plug LEDs are set to black once setup finishes, whether or not the cloud
            // connection succeeded.
            if (device.isPlug) {
                //turn plug LEDs off
                sendSetColor(address, Triple(0, 0, 0))
            }
            this.progressText = null
            this.progressBar = null
        } catch (e: CancellationException) {
            if (!device.ready) {
                createOkDialog(this.context, "Chyba připojení", "Zařízení přestalo komunikovat! Zmáčkněte tlačítko ZPĚT a počkejte než se znovu připojí a opakujte nastavení.")
                progress("Zařízení odpojeno.", 0)
                this.progressText = null
                this.progressBar = null
                return false
            }
        }

        return true
    }

    /**
     * Ignored devices are skipped. networkState is read only after the ethernet query has
     * completed. Wifi info and the wifi scan are fetched only for devices not on Ethernet, while
     * device info is fetched for every device.
     */
    suspend fun sendGetAllDeviceInfo(address: String) {
        if (!deviceList.deviceExists(address))
            return
        val device = deviceList.getDevice(address)!!

        if (deviceList.deviceIgnored(address)) {
            return
        }

        sendGetEthernetStatus(address)
        val wifi = device.networkState != DeviceNetworkState.Ethernet
        if (wifi) {
            sendGetWifiInfo(address)
        }

        // get other data
        sendGetDeviceInfo(address)
        if (wifi) {
            sendScanWifi(address)
        }
    }

    /**
     * Unlike sendGetAllDeviceInfo, ignored devices are included here, and neither device info nor
     * a wifi scan is fetched.
     */
    suspend fun sendGetAllDevicesInfo() {
        for (device in deviceList.getAllDevices()) {
            // Wifi info is fetched for every device that is not on ethernet, including those
            // without ethernet, whose query fails.
            sendGetEthernetStatus(device.peripheral.address)
            val wifi = device.networkState != DeviceNetworkState.Ethernet
            if (wifi) {
                sendGetWifiInfo(device.peripheral.address)
            }
        }
    }

    suspend fun sendGetDeviceInfo(address: String) {
        if (!deviceList.deviceExists(address))
            return
        val resp = CompletableDeferred<String>()
        val task = TaskQueueState.GetDeviceInfo(address, resp)
        addTaskQueue(task)
        val data = resp.await()
        val asJsonObject = JsonParser.parseString(data).asJsonObject
        deviceList.deviceDeviceInfoReceived(deviceList.getDevice(address)!!.peripheral, asJsonObject)
    }

    /**
     * An unknown address gives an empty list rather than null. Otherwise the raw scan reply goes
     * to deviceScanWifiReceived, and the device's updated list is returned.
     */
    suspend fun sendScanWifi(address: String): List<ScannedNetworksItem>? {
        if (!deviceList.deviceExists(address))
            return arrayListOf()
        val resp = CompletableDeferred<String>()
        val task = TaskQueueState.ScanWifi(address, resp)
        addTaskQueue(task)
        val data = resp.await()
        val dev = deviceList.getDevice(address)
        deviceList.deviceScanWifiReceived(dev!!.peripheral, data)
        return dev.availableWifiNetworks
    }

    /**
     * The task starts at once only when responseMap is empty, meaning no RPC is waiting for a
     * reply. Otherwise it waits in the queue until the reply handler launches nextTaskQueue.
     */
    suspend fun addTaskQueue(taskState: TaskQueueState ) {
        Timber.e("ADDING TASK")
        this.taskQueue.offer(taskState)
        if (this.responseMap.isEmpty()) {
            this.nextTaskQueue()
        }
    }
    /**
     * Takes one task, maps its subtype to an RPC method and JSON params, runs it, and settles the
     * task's deferred with the reply text, a cancellation or the exception. An empty queue only
     * logs. GetWifiStatus has no single method and runs getWifiStatusLoop instead.
     */
    suspend fun nextTaskQueue() {
        Timber.e("RUNNING NEXT TASK QUEUE")

        val queueEl = this.taskQueue.poll() ?: run { Timber.e("NO TASKS");return }
        Timber.i("NEW TASK STATE: "+queueEl.javaClass)

        var rpcMethod = ""
        var rpcArgs = ""

        if (queueEl is TaskQueueState.SetKVS) {
            rpcArgs = "{\"key\": \"" + queueEl.key + "\", \"value\": \"" + queueEl.value + "\"}"
            rpcMethod = "KVS.Set"
        } else if (queueEl is TaskQueueState.GetWifiInfo) {
            rpcMethod = "WiFi.GetStatus"
            rpcArgs = "{}"
        } else if (queueEl is TaskQueueState.GetWifiStatus) {
            rpcMethod = ""
            rpcArgs = ""
        } else if (queueEl is TaskQueueState.GetEthernetStatus) {
            rpcMethod = "Eth.GetStatus"
            rpcArgs = "{}"
        } else if (queueEl is TaskQueueState.GetSetupInfo) {
            rpcMethod = "KVS.GetMany"
            rpcArgs = "{\"match\": \"solvovio_*\"}"
        } else if (queueEl is TaskQueueState.ScanWifi) {
            rpcMethod = "WiFi.Scan"
            rpcArgs = "{}"
        } else if (queueEl is TaskQueueState.GetDeviceInfo) {
            rpcMethod = "Shelly.GetDeviceInfo"
            rpcArgs = "{}"
        } else if (queueEl is TaskQueueState.SetupWifi) {
            // Both ssid and pass go through JsonPrimitive.toString, which yields a quoted, escaped
            // JSON string. A null pass becomes the JSON literal null.
            val pass: String = if (queueEl.pass != null) {
                JsonPrimitive(queueEl.pass).toString()
            } else {
                "null"
            }
            rpcArgs = "{\"config\":{\"sta\":{\"ssid\":" + JsonPrimitive(queueEl.ssid).toString() + ",\"pass\":" + pass + ",\"enable\":true}}}"
            rpcMethod = "WiFi.SetConfig"
        } else if (queueEl is TaskQueueState.FactoryReset) {
            rpcMethod = "Shelly.FactoryReset"
            rpcArgs = "{}"
        } else if (queueEl is TaskQueueState.SetColor) {
            rpcArgs = "{\"config\": {\"leds\": {\"mode\":\"switch\", \"colors\":{\"switch:0\":{\"off\": {\"rgb\": [" + queueEl.color.first + "," + queueEl.color.second + "," + queueEl.color.third + "], \"brightness\": 100}}}}}}"
            rpcMethod = "PLUGS_UI.SetConfig"
        } else if (queueEl is TaskQueueState.SwitchToggle) {
            rpcMethod = "Switch.Toggle"
            rpcArgs = "{\"id\":0}"
        } else if (queueEl is TaskQueueState.SetOutboundWebsocket) {
            // The server URL comes from the application object, which must be a SolvoVioApp. The
            // CA file is named ca.pem.
            rpcArgs = "{\"config\":{\"ssl_ca\":\"ca.pem\",\"server\":\"" + (context.applicationContext as SolvoVioApp).wsServerUrl + "\",\"enable\":true}}"
            rpcMethod = "Ws.SetConfig"
        } else if (queueEl is TaskQueueState.SendReboot) {
            rpcMethod = "Shelly.Reboot"
            rpcArgs = "{\"delay_ms\":500}"
        }

        // The CancellationException catch comes before the general one because it is also an
        // Exception. A cancelled reply therefore cancels the caller's deferred instead of failing
        // it.
        try {
            var result: String
            if (queueEl is TaskQueueState.GetWifiStatus) {
                result = getWifiStatusLoop(queueEl.address)
            } else {
                result = sendRpcRequest(queueEl.address, rpcMethod, rpcArgs)
            }
            queueEl.continuation.complete(result)
        } catch (e: CancellationException) {
            queueEl.continuation.cancel(e)
        } catch (e: Exception) {
            // Any other failure, such as a reply that does not parse, reaches the awaiting caller.
            queueEl.continuation.completeExceptionally(e)
        }

    }

    /**
     * Polls WiFi.GetStatus and reads result.status. "disconnected" and "got ip" return at once,
     * while any other status shows a toast and waits 2.5 s. After the fourth reading without one
     * of those two results, it returns "disconnected", so there are at most four requests and
     * about 10 s of waiting.
     */
    private suspend fun getWifiStatusLoop(address: String): String {
        var i = 0
        Timber.i("WifiStatus Sending")
        var wifiStatus  = this@BluetoothHandler.sendRpcRequest(address, "WiFi.GetStatus", "{}")
        while (true)
        {
            wifiStatus = JsonParser.parseString(wifiStatus).asJsonObject.getAsJsonObject("result")["status"].asString
            if (wifiStatus == "disconnected") {
                return "disconnected"
            } else if (wifiStatus != "got ip") {
                this.context.let {
                    Toast.makeText(
                        it,
                        "Připojování...",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                delay(2500)
            } else {
                return "got ip"
            }
            i += 1
            if (i == 4) {
                return "disconnected"
            }
            Timber.i("WifiStatus Sending")
            wifiStatus = this@BluetoothHandler.sendRpcRequest(address, "WiFi.GetStatus", "{}")
        }
    }

    /**
     * Sets the label and scales the step to a percentage of progressMax, rounding up. When no
     * views are set, only the calculation runs.
     */
    private fun progress(text: String, progress: Int) {
        this.progressText?.setText(text)
        this.progressBar?.progress = ceil(100.0 / this.progressMax * progress).toInt()
    }

    /**
     * A scan starts only when none is running, so repeated calls start a single scan.
     */
    fun startScanning() {
        if (centralManager.isNotScanning) {
            this.centralManager.scanForPeripherals()
        }
    }

    /**
     * Must be called once before any other member. context is set first because
     * BluetoothCentralManager and DeviceList are both built from it. DeviceList also receives the
     * adapter and the parsed device descriptions.
     */
    fun initialize(context: Context) {
        Timber.i("initializing BluetoothHandler");
        this.context = context
        this.centralManager = BluetoothCentralManager(this.context, bluetoothCentralManagerCallback, this.handler)
        this.deviceList = DeviceList(scannedDeviceItemAdapter, parseDevicesInfoJson(this.devicesInfoJson), context)
    }


/**
 * Sends one JSON-RPC call over BLE and suspends until the reply carrying the same id arrives. The
 * request is framed as a 4-byte big-endian length written to SHELLY_WRITE, then the UTF-8 body to
 * SHELLY_DATA, then a read of SHELLY_READ to start the reply. Only ShellyOtherException is
 * retried, up to 3 tries with 1 s between; auth and not-exists errors and cancellation propagate
 * at once.
 */
private suspend fun sendRpcRequest(deviceAddress: String, rpcMethod: String, rpcParamsString: String): String {
    val maxTries = 3
    var currentTry = 0
    var lastException: ShellyOtherException? = null

    while (true) {
        try {
            // Ids are six-digit numbers, which the reply handler extracts as a run of digits. Each
            // retry draws a new id.
            val rand = (100000..999999).random()

            val rpcStr =
                "{\"id\":$rand,\"method\":\"$rpcMethod\",\"params\": $rpcParamsString,\"src\":\"shelly-app\"}"

            crashlytics.setCustomKey("last_rpc", rpcMethod)
            val data = rpcStr.toByteArray(Charsets.UTF_8)
            val lenData = ByteBuffer.allocate(4).putInt(data.size).array()

            val device = this@BluetoothHandler.deviceList.getDevice(deviceAddress)

            Timber.i("SENDING " + device!!.peripheral.name + " " + rand + " " + rpcMethod)

            device.peripheral.writeCharacteristic(SHELLY_SERVICE_UUID, SHELLY_WRITE, lenData, WriteType.WITH_RESPONSE)
            device.peripheral.writeCharacteristic(SHELLY_SERVICE_UUID, SHELLY_DATA, data, WriteType.WITH_RESPONSE)
            device.peripheral.readCharacteristic(SHELLY_SERVICE_UUID, SHELLY_READ)
            val asyncResult = CompletableDeferred<String>()
            // The deferred is registered with both the id and the device address, so
            // cancelResponsesForDevice can find it by address.
            this.responseMap[rand] = Pair(ResponseQueueState(asyncResult), deviceAddress)

            Timber.w("ADDED RESPONSE " + rand.toString())
            val res = asyncResult.await()
            crashlytics.setCustomKey("last_result", res)

            val responseJson = Gson().fromJson(res, JsonObject::class.java)
            // Error replies are classified by error.code: 401 becomes ShellyAuthException and 404
            // becomes ShellyNotExistsException. Any other code, and an error with no code at all,
            // becomes ShellyOtherException.
            if (responseJson.has("error")) {
                val error = responseJson.get("error")
                if (error.isJsonObject() && error.asJsonObject.has("code")) {
                    val code = error.asJsonObject.get("code").asInt
                    if (code == 401) {
                        throw ShellyAuthException(device.peripheral.name)
                    }
                    else if (code == 404) {
                        throw ShellyNotExistsException(device.peripheral.name, rpcMethod)
                    }
                }
                throw ShellyOtherException(device.peripheral.name, error.toString())
            }
            return res
        } catch (e: ShellyOtherException) {
            // The first failure sets the count to 1 and the second to 2, and each is followed by a
            // 1 s wait. The third failure sets it to 3 and is rethrown.
            lastException = e
            currentTry++
            if (currentTry < maxTries) {
                Timber.w("Retry attempt $currentTry due to error: ${e.message}")
                delay(1000)
            } else {
                Timber.e("Max retries reached. Last error: ${e.message}")
                throw lastException
            }
        }
    }
}
}
