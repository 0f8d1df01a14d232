/*
 * Keeps a registry of BLE peripherals found during setup, keyed by address, and mirrors each one
 * as a row in a list adapter. A peripheral enters the map when it connects. It is listed only
 * after an asynchronous no-auth test passes, and otherwise goes onto an ignore list so later
 * connections are dropped. JSON responses from the peripheral then update the stored Device and
 * redraw it. Two suspend methods post to a server and turn its callbacks into a Boolean through a
 * CompletableDeferred, while top-level helpers parse the device, setup and Wi-Fi scan data and map
 * RSSI to a 1–5 strength.
 */
package com.solvovio.setup

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.welie.blessed.BluetoothPeripheral
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber
import kotlin.math.abs

/**
 * The adapter can be replaced at runtime, and devicesInfo, keyed by device id, is read only when
 * device info arrives.
 */
class DeviceList(private var scannedDeviceItemAdapter: ScannedDeviceItemAdapter, private val devicesInfo: Map<String, DeviceInfo>, private val context: Context) {
    /**
     * An entry exists from connection until disconnect or a failed no-auth test, so the response
     * handlers fetch it with !! and expect it to be there.
     */
    private var deviceMap = mutableMapOf<String, Device>()
    /**
     * Holds addresses that failed the no-auth test. Nothing in this class removes entries, so an
     * address stays ignored for the lifetime of this instance.
     */
    private var deviceIgnoreList = mutableListOf<String>()

    /**
     * Redraws every known device into the new adapter, so a recreated list shows current state
     * without waiting for fresh scans.
     */
    fun updateScannedDeviceItemAdapter(newAdapter: ScannedDeviceItemAdapter) {
        scannedDeviceItemAdapter = newAdapter
        for ((_, device) in deviceMap) {
            device.draw(scannedDeviceItemAdapter)
        }
    }

    fun getDevice(address: String): Device? {
        return deviceMap[address]
    }

    fun getAllDevices(): MutableCollection<Device> {
        return deviceMap.values
    }

    fun deviceExists(address: String): Boolean {
        return deviceMap.containsKey(address)
    }

    fun deviceIgnored(address: String): Boolean {
        return deviceIgnoreList.contains(address)
    }

    /**
     * Registers a connected peripheral once: a repeat call for an address that is already mapped
     * or ignored does nothing.
     */
    fun deviceConnected(peripheral: BluetoothPeripheral, deviceConnectedCallback: (String)->Unit, testNoAuthCallback: suspend (String)->Boolean) {
        if (deviceIgnored(peripheral.address)) {
            return
        }
        if (!deviceMap.containsKey(peripheral.address)) {
            Timber.i("New device found")
            // The entry is added before the test runs, so deviceScanned and duplicate connection
            // calls already see it while the test is pending.
            deviceMap[peripheral.address] = Device(peripheral)
        } else {
            return
        }
        // Runs on the main dispatcher, so adapter changes happen there; deviceConnected returns
        // before the test finishes.
        CoroutineScope(Dispatchers.Main).launch {
        // only list the device once the no-auth test has passed; otherwise ignore it from now on

            val ok = testNoAuthCallback(peripheral.address)
            Timber.i("THE OK VALUE IS $ok")

            if (!ok) {
                // On failure the entry is dropped, the address is blocked for future connections
                // and any row for it is removed.
                deviceMap.remove(peripheral.address)
                deviceIgnoreList.add(peripheral.address)
                scannedDeviceItemAdapter.removeItemByAddress(peripheral.address)
            } else {
                val device = deviceMap[peripheral.address]
                if (device != null) {
                    device.state = DeviceState.Connected
                    // The row is added with the averaged RSSI mapped to bars (an average of -78
                    // gives 3), so draw runs against an adapter that already holds it.
                    scannedDeviceItemAdapter.addItem(ScannedDeviceItem(peripheral.name, device.avgRssi, bleRssiToStrength(device.avgRssi), device.state, null, null, device.networkState, null, peripheral.address, device.type))
                    device.draw(scannedDeviceItemAdapter)
                    // The caller is told only after the row exists.
                    deviceConnectedCallback(peripheral.address)
                } else {
                    // Reached if deviceDisconnected removed the entry while the test was
                    // suspended.
                    Timber.e("Device unexpectedly removed from deviceMap")
                }

            }
        }
    }

    /**
     * Only devices already registered by deviceConnected are updated; adverts from unknown
     * peripherals are dropped.
     */
    fun deviceScanned(peripheral: BluetoothPeripheral, rssi: Int) {
        // Seconds since the epoch as Int, the same unit as lastRssiUpdate.
        val currentTimestamp = (System.currentTimeMillis() / 1000).toInt()
        if (!deviceExists(peripheral.address)) {
            return
        }

        val deviceRssiUpdateDiff = abs(currentTimestamp - deviceMap[peripheral.address]!!.lastRssiUpdate)
        // Allows at most one update per device every three seconds: with lastRssiUpdate 100, scans
        // at 101 and 102 are skipped and one at 103 is recorded.
        if (deviceRssiUpdateDiff > 2) {
            deviceMap[peripheral.address]!!.addRssi(rssi)
            deviceMap[peripheral.address]!!.lastRssiUpdate = currentTimestamp

            Timber.d("SCAN: ${peripheral.name} RSSI $rssi");
            deviceMap[peripheral.address]!!.draw(scannedDeviceItemAdapter)
        } else {
            Timber.d("SCAN: Skipped update for ${peripheral.name}.")
        }
    }

    /**
     * Once the entry is removed, a later connection from the same address is treated as new unless
     * that address is ignored.
     */
    fun deviceDisconnected(address: String) {
        // remove the device
        scannedDeviceItemAdapter.removeItemByAddress(address)
        deviceMap.remove(address)
    }

    /**
     * The device is marked failed but stays in the map, so a retry through deviceConnected returns
     * early.
     */
    fun deviceConnectFailed(peripheral: BluetoothPeripheral) {
        val device = deviceMap[peripheral.address]
        if (device != null) {
            device.state = DeviceState.ConnectFailed
            device.draw(scannedDeviceItemAdapter)
        } else {
            Timber.d("Device ${peripheral.address} not found in deviceMap")
        }
    }

    /**
     * A non-null ssid means Wi-Fi is up, and rssi must then be present too. A missing or null ssid
     * marks the device disconnected but leaves the old wifiName and wifiStrength in place.
     */
    fun deviceWifiStatusReceived(peripheral: BluetoothPeripheral, responseJson: JsonObject) {
        val device = deviceMap[peripheral.address]!!
        val result = responseJson.getAsJsonObject("result")
        if (result.has("ssid") && !result["ssid"].isJsonNull) {
            device.networkState = DeviceNetworkState.WiFi
            device.wifiName = result["ssid"].asString
            device.wifiStrength = wifiRssiToStrength(result["rssi"].asInt)
            Timber.i("Updating wifi info")
        } else {
            device.networkState = DeviceNetworkState.Disconnected
        }
        device.draw(scannedDeviceItemAdapter)
    }

    /**
     * Only the state change takes effect here; the parsed setup map is just logged.
     */
    fun deviceSetupInfoReceived(peripheral: BluetoothPeripheral, responseJson: JsonObject) {
        val resultMap = parseDeviceSetupInfoJson(responseJson)
        Timber.i("RESULT MAP $resultMap")
        val device = deviceMap[peripheral.address]!!
        device.state = DeviceState.ReadyForSetup
        device.draw(scannedDeviceItemAdapter)
    }

    /**
     * Stores the whole result object, whose id is later sent in both server requests. The name
     * from devicesInfo replaces the current name only when that id is known.
     */
    fun deviceDeviceInfoReceived(peripheral: BluetoothPeripheral, responseJson: JsonObject) {
        val device = deviceMap[peripheral.address]!!
        val result = responseJson.getAsJsonObject("result")
        device.shellyDeviceInfo = result
        val deviceId = device.shellyDeviceInfo["id"].asString

        if (devicesInfo.containsKey(deviceId)) {
            val deviceInfo = devicesInfo[deviceId]!!
            device.name = deviceInfo.name
        }

        device.state = DeviceState.ReadyForSetup
        device.draw(scannedDeviceItemAdapter)
        Timber.i("Received device info")
    }
    /**
     * Stores the parsed list without redrawing, so the list row stays the same until another call
     * draws the device.
     */
    fun deviceScanWifiReceived(peripheral: BluetoothPeripheral, responseString: String) {
        val device = deviceMap[peripheral.address]!!
        device.availableWifiNetworks = parseWifiScanJsonString(responseString)
        Timber.i("Received scanned networks")
    }

    /**
     * Registers the device with the backend under its current name and stored device info,
     * suspending until a callback completes the deferred. It returns true only when result is the
     * string ok; every other path shows a dialog and returns false.
     */
    suspend fun createDevice(device: Device): Boolean {
        val app = context.applicationContext as SolvoVioApp
        val result = CompletableDeferred<Boolean>()
        val requestJson = JsonObject()
        requestJson.addProperty("device_name", device.name)
        requestJson.add("device_info", device.shellyDeviceInfo)
        // getUserSession().second must be non-null here. The first lambda handles a request that
        // never reached the server, and the second handles any HTTP response.
        sendPostRequest(context, "/register_device", requestJson, app.getUserSession().second!!, {
            createOkDialog(context, "Error", "Server se nepodařilo kontaktovat. Jste připojeni k internetu?")
            result.complete(false)
        }, { response, responseString ->
            if (response.isSuccessful) {
                val responseJson = JsonParser.parseString(responseString).asJsonObject
                // A successful status with no result field is treated as a server-side error.
                if (responseJson.get("result") == null) {
                    createOkDialog(context, "Error", "Server vrátil chybnou odpověď! Toto je chyba u nás, kontakujte nás prosím!")
                    result.complete(false)
                } else if (responseJson.get("result")?.asString == "ok") {
                    Timber.i("Created device")
                    result.complete(true)
                } else {
                    if (responseJson.get("error_code")?.asString == "DEVICE_ALREADY_REGISTERED") {
                        createOkDialog(context, "Chyba", "Toto zařízení vlastní jiný uživatel.")
                    }
                    else if (responseJson.get("error_code")?.asString == "TOO_MANY_DEVICES") {
                        // A missing count becomes 0, which picks the no-subscription message,
                        // button and dashboard link; any other count names the limit and points to
                        // support.
                        val allowedDeviceCount = responseJson.get("allowed_device_count")?.asInt ?: 0
                        val messageText = if (allowedDeviceCount == 0)
                            "Váš účet nemá aktivní předplatné. Dokončete prosím nastavení účtu:"
                        else
                            "Vaše předplatné umožňuje pouze $allowedDeviceCount zařízení. Můžete buď odstranit existující zařízení v Můj SolvoVio, nebo kontaktovat zákaznickou podporu pro změnu předplatného:"
                        val buttonText = if (allowedDeviceCount == 0)
                            "Můj SolvoVio"
                        else
                            "Kontaktovat podporu"
                        val link = if (allowedDeviceCount == 0)
                            "${app.dashboardServerUrl}/overview/"
                        else
                            "https://vendor.example/#contact"
                        createOkDialogWithLink(context, "Chyba", messageText, buttonText, link)
                    }
                    else {
                        createOkDialog(context, "Chyba", "Restartujte prosím aplikaci.")
                    }
                    result.complete(false)
                }
            } else {
                createOkDialog(context, "Error", "Server vrátil chybnou odpověď! Zkuste to znovu později.")
                result.complete(false)
            }
        })
        return result.await()    }

    /**
     * Asks the backend whether the device with the stored id is ready. True means the request
     * succeeded, and the answer itself goes into device.ready.
     */
    suspend fun deviceReady(device: Device): Boolean {
        val app = context.applicationContext as SolvoVioApp
        val result = CompletableDeferred<Boolean>()
        val requestJson = JsonObject()
        requestJson.add("device_uuid", device.shellyDeviceInfo["id"])
        sendPostRequest(context, "/device_ready", requestJson, app.getUserSession().second!!, {
            createOkDialog(context, "Error", "Server se nepodařilo kontaktovat. Jste připojeni k internetu?")
            result.complete(false)
        }, { response, responseString ->
            if (response.isSuccessful) {
                val responseJson = JsonParser.parseString(responseString).asJsonObject
                if (responseJson.get("result") == null) {
                    createOkDialog(context, "Error", "Server vrátil chybnou odpověď! Toto je chyba u nás, kontakujte nás prosím!")
                    result.complete(false)
                } else if (responseJson.get("result")?.asString == "ok") {
                    // A result of ok must come with a ready boolean.
                    device.ready = responseJson.get("ready").asBoolean
                    Timber.i("Received READY ${device.ready}")
                    result.complete(true)
                } else {
                    createOkDialog(context, "Error", "Chyba, toto zařízení vlastní jiný uživatel. Pokud si myslíte, že toto je chyba, restartujte aplikaci.")
                    result.complete(false)
                }
            } else {
                createOkDialog(context, "Error", "Server vrátil chybnou odpověď! Zkuste to znovu později.")
                result.complete(false)
            }
        })
        return result.await()
    }

    /**
     * Sets Ethernet only when result carries a non-null ip; otherwise the network state is left as
     * it was.
     */
    fun receivedEthernetStatus(address: String, resultJson: JsonObject) {
        val device = deviceMap[address]!!
        if (resultJson.has("result") && !resultJson.get("result").asJsonObject.get("ip").isJsonNull) {
            device.networkState = DeviceNetworkState.Ethernet
        }
    }

    fun setName(address: String, name: String) {
        deviceMap[address]!!.name = name
    }
}

/**
 * Substrings are checked in the order shown, so a name containing both Pro1 and Plus1 gets the
 * Pro1 type, and a name matching none gets the unknown type.
 */
fun getDeviceType(name: String): DeviceType{
    return when {
        name.contains("PlusPlug") -> {
            DeviceType.ShellyPlug
        }
        name.contains("Pro1") -> {
            DeviceType.ShellyDin
        }
        name.contains("Plus1") -> {
            DeviceType.ShellyRelay
        }
        else -> {
            DeviceType.ShellyUnknown
        }
    }
}

/**
 * Each top-level key is taken as a device id, and each value must be an object.
 */
fun parseDevicesInfoJson(devicesInfoJson: JsonObject): Map<String, DeviceInfo> {
    val devicesInfo = mutableMapOf<String, DeviceInfo>()

    for ((key, value) in devicesInfoJson.entrySet()) {
        val deviceId = key
        val deviceData = value.asJsonObject
        devicesInfo[deviceId] = DeviceInfo(deviceData)
    }

    return devicesInfo
}

fun parseWifiScanJsonString(responseString: String): List<ScannedNetworksItem> {
    // Pulls ssid, auth and rssi from the raw text, expecting them in that order within one match.
    // [^"]+ needs at least one character, so an empty ssid never matches.
    val ssidRegex = Regex("\"ssid\":\\s*\"([^\"]+)\",.*?\"auth\":\\s*(\\d+),.*?\"rssi\":\\s*(-?\\d+)")
    val uniqueSsidMap = mutableMapOf<String, Pair<Int, Boolean>>()

    for (match in ssidRegex.findAll(responseString)) {
        val ssid = match.groups[1]?.value ?: ""
        // SSIDs with this prefix are left out of the list.
        if (ssid.startsWith("Shelly")) {
            continue
        }
        val auth = match.groups[2]?.value?.toIntOrNull() ?: 0
        val rssi = match.groups[3]?.value?.toIntOrNull() ?: 0
        // Any nonzero auth mode counts as protected.
        val isProtected = auth != 0

        // Keep only the strongest signal for each SSID
        if (uniqueSsidMap.containsKey(ssid)) {
            val existingRssi = uniqueSsidMap[ssid]!!.first
            // Ties keep the first entry: with -60 stored, a later -60 or -70 is skipped, while -55
            // replaces it along with its protection flag.
            if (existingRssi >= rssi) {
                continue
            }
        }
        uniqueSsidMap[ssid] = Pair(rssi, isProtected)
    }

    // mutableMapOf keeps insertion order, so networks appear in the order each SSID was first
    // seen.
    return uniqueSsidMap.entries.map { (ssid, info) ->
        ScannedNetworksItem(ssid, info.second, wifiRssiToStrength(info.first), info.first)
    }.toMutableList()
}

/**
 * Flattens result.items into key-to-value strings, and every item must have a value.
 */
fun parseDeviceSetupInfoJson(responseJson: JsonObject): Map<String, String> {
    val items = responseJson.getAsJsonObject("result")
        .getAsJsonObject("items")
    val settings = mutableMapOf<String, String>()

    for (key in items.keySet()) {
        val item = items.getAsJsonObject(key)
        val value = item.get("value").asString
        settings[key] = value
    }

    return settings
}

/**
 * Maps BLE RSSI in 5 dBm steps from -70: -72 gives 4 and -90 gives 1.
 */
fun bleRssiToStrength(rssi: Int): Int {
    return when {
        rssi >= -70 -> 5
        rssi >= -75 -> 4
        rssi >= -80 -> 3
        rssi >= -85 -> 2
        else -> 1
    }
}

/**
 * The top Wi-Fi bands are wider: -50 or above gives 5, -60 gives 4, -80 gives 2 and anything below
 * -85 gives 1.
 */
fun wifiRssiToStrength(rssi: Int): Int {
    return when {
        rssi >= -50 -> 5
        rssi >= -65 -> 4
        rssi >= -75 -> 3
        rssi >= -85 -> 2
        else -> 1
    }
}
