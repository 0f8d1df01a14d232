// Stand-in for the SolvoVio account server, which can't be had here: OkHttp's MockWebServer on
// 127.0.0.1 with a dispatcher that computes every answer from its own state and the request.
// Its accounts, each with its device allowance (0: no subscription), are given when it starts.
// It also stands in for the fleet manager's websocket endpoint (/shelly): a device that connects
// there and names itself (the "src" of its first message) is online, which /device_ready reports.
package com.solvovio.setup.host

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.util.UUID
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class AccountServer(vararg accounts: Account) {
    class Account(val username: String, val email: String, val password: String, val allowedDevices: Int)
    private class Registered(val owner: Account, var name: String, val type: String)

    private val accounts = accounts.toList()
    private val tokens = HashMap<String, Account>()
    private val devices = HashMap<String, Registered>()
    private val online = HashSet<String>()
    private val server = MockWebServer()

    val apiUrl: String get() = server.url("/api").toString()
    val wsUrl: String get() = server.url("/shelly").toString().replaceFirst("http", "ws")
    val dashboardUrl: String get() = server.url("/dashboard").toString()

    fun start(): AccountServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun shutdown() = server.shutdown()

    /** A device that the account already owns, as registered earlier. */
    fun own(username: String, deviceId: String, name: String, type: String) = synchronized(this) {
        devices[deviceId] = Registered(accounts.first { it.username == username }, name, type)
    }

    fun deviceName(deviceId: String) = synchronized(this) { devices[deviceId]?.name }

    fun isOnline(deviceId: String) = synchronized(this) { deviceId in online }

    private fun answer(request: RecordedRequest): MockResponse = synchronized(this) {
        if (request.path == "/shelly") return fleetConnection()
        if (request.method != "POST") return MockResponse().setResponseCode(405)
        val body = try {
            JsonParser.parseString(request.body.readUtf8()).asJsonObject
        } catch (e: Exception) {
            return MockResponse().setResponseCode(400)
        }
        val account = tokens[request.getHeader("Authorization")?.removePrefix("Bearer ")]
        val answer = when (request.path) {
            "/api/user_login" -> login(body)
            "/api/auth" -> account?.let { ok(it) }
            "/api/register_device" -> account?.let { registerDevice(it, body) }
            "/api/device_ready" -> account?.let { deviceReady(it, body) }
            else -> return MockResponse().setResponseCode(404)
        } ?: error("NOT_AUTHENTICATED")
        return MockResponse().setHeader("Content-Type", "application/json").setBody(answer.toString())
    }

    private fun login(body: JsonObject): JsonObject? {
        val name = body.get("user_or_email")?.asString
        val account = accounts.find { (it.username == name || it.email == name) && it.password == body.get("password")?.asString }
            ?: return error("WRONG_CREDENTIALS")
        val token = UUID.randomUUID().toString()
        tokens[token] = account
        return ok(account).apply {
            addProperty("username", account.username)
            addProperty("access_token", token)
        }
    }

    private fun registerDevice(account: Account, body: JsonObject): JsonObject {
        val info = body.getAsJsonObject("device_info")
        val id = info.get("id").asString
        val known = devices[id]
        if (known != null && known.owner != account) return error("DEVICE_ALREADY_REGISTERED")
        if (known == null && devices.values.count { it.owner == account } >= account.allowedDevices) {
            return error("TOO_MANY_DEVICES").apply { addProperty("allowed_device_count", account.allowedDevices) }
        }
        val name = body.get("device_name")?.takeIf { !it.isJsonNull }?.asString ?: id
        if (known != null) known.name = name else devices[id] = Registered(account, name, info.get("app")?.asString ?: "")
        return ok(account)
    }

    private fun deviceReady(account: Account, body: JsonObject): JsonObject {
        val id = body.get("device_uuid")?.asString
        if (devices[id]?.owner != account) return error("NOT_OWNER")
        return ok(account).apply { addProperty("ready", id in online) }
    }

    private fun ok(account: Account) = JsonObject().apply {
        addProperty("result", "ok")
        add("devices_info", JsonObject().apply {
            for ((id, device) in devices) if (device.owner == account) {
                add(id, JsonObject().apply { addProperty("name", device.name); addProperty("type", device.type) })
            }
        })
    }

    private fun error(code: String) = JsonObject().apply {
        addProperty("result", "error")
        addProperty("error_code", code)
    }

    private fun fleetConnection() = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val src = JsonParser.parseString(text).asJsonObject.get("src")?.asString ?: return
            synchronized(this@AccountServer) { online.add(src) }
        }
    })
}
