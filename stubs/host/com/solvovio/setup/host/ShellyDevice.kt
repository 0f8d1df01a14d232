// Stand-in for a Shelly relay or plug, a device that can't be had here: in range of the phone over
// Robolectric's Bluetooth shadows, it offers the Shelly RPC service and answers the app's JSON-RPC
// calls from its own state, framed as the device does: a 4-byte big-endian length written to the
// write-control characteristic, the request to the data characteristic; a read of the
// read-control characteristic gives the reply's length, reads of data give the reply in pieces of
// at most 500 bytes. After Shelly.Reboot it opens its outbound websocket, when one is configured
// and it is on a network, and names itself there.
package com.solvovio.setup.host

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.ByteBuffer
import java.util.Timer
import java.util.UUID
import kotlin.concurrent.schedule
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.robolectric.Shadows.shadowOf

class ShellyDevice(
    val bleName: String,
    private val mac: String,
    var rssi: Int,
    networks: List<Network> = emptyList(),
    private val ethernet: Boolean = false,
    private val cableIp: String? = null,
    private val password: String? = null,
) {
    /** A Wi-Fi network the device sees; a null password means an open network. */
    class Network(val ssid: String, val password: String?, val rssi: Int)

    val networks = networks.toMutableList()
    val id = bleName.lowercase()
    private val app = bleName.removePrefix("Shelly").substringBefore('-')
    val isPlug = app.contains("Plug")

    // its state
    var wifiSsid: String? = null
        private set
    private var wifiStatus = "disconnected"
    private var joining: Network? = null
    var output = false
        private set
    val kvs = LinkedHashMap<String, String>()
    var wsServer: String? = null
        private set
    var wsEnabled = false
        private set
    /** Each LED setting it was given, in order. */
    val leds = mutableListOf<JsonElement>()
    /** Set false, it takes requests but has no reply ready, as a device that stopped answering. */
    var answering = true
    var calls = 0
        private set
    /** Set true, its replies come cut short, as from a very old firmware. */
    var garbled = false

    private val timer = Timer(true)
    private var request = ByteArray(0)
    private var expected = 0
    private var reply = ByteArray(0)
    private var replyRead = 0
    private var inRange = false
    private var linked = false
    private lateinit var device: BluetoothDevice

    fun joinWifi(ssid: String) = synchronized(this) { wifiSsid = ssid; wifiStatus = "got ip" }

    /** Comes in range: advertises its name now and every second, and accepts connections. */
    fun placeInRange(adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()): ShellyDevice {
        device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName(bleName)
        shadowOf(device).setGattConnectionInterceptor { gatt -> onConnection(gatt) }
        inRange = true
        advertise()
        timer.schedule(1000, 1000) { if (inRange) advertise() }
        return this
    }

    /** Goes out of range: its connections drop and it no longer advertises. */
    fun leaveRange() {
        inRange = false
        if (linked) {
            linked = false
            shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        }
    }

    /** Switched off: out of range for good. */
    fun switchOff() {
        leaveRange()
        timer.cancel()
    }

    fun advertise() {
        val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        val scanResult = ScanResult(device, null, rssi, 0)
        scanner.addScanResult(scanResult)
        for (callback in scanner.scanCallbacks) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult)
    }

    private fun onConnection(gatt: BluetoothGatt) {
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(Characteristic(DATA))
        service.addCharacteristic(Characteristic(WRITE_CONTROL))
        service.addCharacteristic(Characteristic(READ_CONTROL))
        shadowOf(gatt).addDiscoverableService(service)
        timer.schedule(50) {
            if (inRange) {
                linked = true
                shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
            }
        }
    }

    private inner class Characteristic(uuid: UUID) : BluetoothGattCharacteristic(
        uuid, PROPERTY_READ or PROPERTY_WRITE, PERMISSION_READ or PERMISSION_WRITE
    ) {
        /** What was just written: the phone's stack reads it back once as the write's value. */
        private var written: ByteArray? = null

        override fun setValue(value: ByteArray?): Boolean = synchronized(this@ShellyDevice) {
            written = value
            when (uuid) {
                WRITE_CONTROL -> { expected = ByteBuffer.wrap(value).int; request = ByteArray(0) }
                DATA -> {
                    request += value!!
                    if (request.size >= expected) answer(request.toString(Charsets.UTF_8))
                }
            }
            return true
        }

        override fun getValue(): ByteArray = synchronized(this@ShellyDevice) {
            written?.let { written = null; return it }
            when (uuid) {
                READ_CONTROL -> ByteBuffer.allocate(4).putInt(if (answering) reply.size - replyRead else 0).array()
                else -> reply.copyOfRange(replyRead, minOf(reply.size, replyRead + 500)).also { replyRead += it.size }
            }
        }
    }

    private fun answer(requestText: String) {
        val call = JsonParser.parseString(requestText).asJsonObject
        val method = call.get("method").asString
        val params = call.get("params")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        calls++
        val response = JsonObject()
        response.add("id", call.get("id"))
        response.addProperty("src", id)
        response.add("dst", call.get("src"))
        try {
            // Any set password refuses every call, even one that carries credentials, whereas a
            // real device accepts authenticated calls.
            if (password != null) throw RpcError(401, "Unauthorized")
            response.add("result", handle(method, params))
        } catch (e: RpcError) {
            response.add("error", JsonObject().apply { addProperty("code", e.code); addProperty("message", e.message) })
        }
        reply = response.toString().let { if (garbled) it.dropLast(1) else it }.toByteArray()
        replyRead = 0
    }

    private class RpcError(val code: Int, message: String) : Exception(message)

    private fun handle(method: String, params: JsonObject): JsonElement = when (method) {
        "Shelly.GetDeviceInfo" -> JsonObject().apply {
            addProperty("name", null as String?)
            addProperty("id", id)
            addProperty("mac", mac.replace(":", ""))
            addProperty("model", MODELS[app] ?: "S3-$app")
            addProperty("gen", 2)
            addProperty("app", app)
            // Always reports this firmware version, whatever a real device would run.
            addProperty("ver", "1.4.4")
            addProperty("auth_en", password != null)
        }
        "KVS.GetMany" -> JsonObject().apply {
            val match = Regex(params.get("match").asString.split("*").joinToString(".*") { Regex.escape(it) })
            add("items", JsonObject().apply {
                for ((key, value) in kvs) if (match.matches(key)) add(key, JsonObject().apply { addProperty("value", value) })
            })
        }
        "KVS.Set" -> {
            if (params.get("value").asString.length > 253) throw RpcError(-103, "Invalid argument: value too long")
            kvs[params.get("key").asString] = params.get("value").asString
            // rev here is the number of keys, not a revision that rises with each change as on a
            // device.
            JsonObject().apply { addProperty("rev", kvs.size) }
        }
        "Eth.GetStatus" -> if (!ethernet) throw RpcError(404, "No handler for $method") else
            JsonObject().apply { addProperty("ip", cableIp) }
        "WiFi.GetStatus" -> wifiStatus()
        "WiFi.Scan" -> JsonObject().apply {
            add("results", com.google.gson.JsonArray().apply {
                for (network in networks.sortedByDescending { it.rssi }) add(JsonObject().apply {
                    addProperty("ssid", network.ssid)
                    addProperty("auth", if (network.password == null) 0 else 3)
                    // Every network reports channel 6, and auth only 0 or 3, whatever the real
                    // network uses.
                    addProperty("channel", 6)
                    addProperty("rssi", network.rssi)
                })
            })
        }
        "WiFi.SetConfig" -> {
            val sta = params.getAsJsonObject("config").getAsJsonObject("sta")
            val ssid = sta.get("ssid").asString
            val pass = sta.get("pass")?.takeIf { !it.isJsonNull }?.asString
            wifiSsid = null
            wifiStatus = "connecting"
            joining = networks.find { it.ssid == ssid && (it.password ?: "") == (pass ?: "") }
            JsonObject().apply { addProperty("restart_required", false) }
        }
        "Switch.Toggle" -> JsonObject().apply { addProperty("was_on", output); output = !output }
        "PLUGS_UI.SetConfig" -> if (!isPlug) throw RpcError(404, "No handler for $method") else {
            leds.add(params.getAsJsonObject("config").getAsJsonObject("leds"))
            JsonObject().apply { addProperty("restart_required", false) }
        }
        "Ws.SetConfig" -> {
            val config = params.getAsJsonObject("config")
            wsServer = config.get("server").asString
            wsEnabled = config.get("enable").asBoolean
            JsonObject().apply { addProperty("restart_required", true) }
        }
        "Shelly.Reboot" -> { reboot(params.get("delay_ms")?.asLong ?: 1000); JsonNull.INSTANCE }
        "Shelly.FactoryReset" -> {
            wifiSsid = null; wifiStatus = "disconnected"; wsServer = null; wsEnabled = false; kvs.clear(); output = false
            reboot(500)
            JsonNull.INSTANCE
        }
        else -> throw RpcError(404, "No handler for $method")
    }

    /** While it joins a network, the first status asked for says "connecting", the next the outcome. */
    private fun wifiStatus(): JsonObject {
        val status = JsonObject()
        val network = networks.find { it.ssid == wifiSsid }
        status.addProperty("sta_ip", if (wifiStatus == "got ip") "192.0.2.${2 + networks.indexOf(network)}" else null)
        status.addProperty("status", wifiStatus)
        status.addProperty("ssid", wifiSsid)
        status.addProperty("rssi", network?.rssi ?: 0)
        if (wifiStatus == "connecting") {
            val joined = joining
            wifiSsid = joined?.ssid
            wifiStatus = if (joined != null) "got ip" else "disconnected"
        }
        return status
    }

    /** Restarts: the connection drops, the outbound websocket opens, and it advertises again. */
    private fun reboot(delayMs: Long) {
        timer.schedule(delayMs) {
            val wasInRange = inRange
            leaveRange()
            synchronized(this@ShellyDevice) {
                val server = wsServer
                if (wsEnabled && server != null && (wifiStatus == "got ip" || (ethernet && cableIp != null))) openWebsocket(server)
            }
            Thread.sleep(500)
            inRange = wasInRange
        }
    }

    private fun openWebsocket(server: String) {
        OkHttpClient().newWebSocket(Request.Builder().url(server).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
                webSocket.send("""{"src":"$id","dst":"fleet","method":"NotifyFullStatus","params":{}}""")
            }
        })
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("5f6d4f53-5f52-5043-5f53-56435f49445f")
        val DATA: UUID = UUID.fromString("5f6d4f53-5f52-5043-5f64-6174615f5f5f")
        val WRITE_CONTROL: UUID = UUID.fromString("5f6d4f53-5f52-5043-5f74-785f63746c5f")
        val READ_CONTROL: UUID = UUID.fromString("5f6d4f53-5f52-5043-5f72-785f63746c5f")
        private val MODELS = mapOf("PlusPlugS" to "SNPL-00112EU", "Pro1" to "SPSW-201XE16EU", "Plus1" to "SNSW-001X16EU")
    }
}
