/*
 * Exercises the device list and the Bluetooth request layer of MainActivity against simulated
 * devices in range and a local account server. It covers listing and removal of rows, the
 * permission and Bluetooth-on steps, the reset and toggle buttons, long replies, retries, queued
 * requests and cancellation. start registers plug as owned by jana under the name Kuchyň, so its
 * row shows that name, and stop switches off every device in devices, including those a test adds.
 * Most tests open the list with openDeviceList and wait until each row offers setup. Then they
 * either tap a row's buttons or call the bluetoothHandler send methods in a Main-dispatcher
 * coroutine and wait on the Deferred.
 */
package com.solvovio.setup

import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import com.google.gson.JsonParseException
import com.solvovio.setup.host.AccountServer
import com.solvovio.setup.host.Phone
import com.solvovio.setup.host.ShellyDevice
import com.solvovio.setup.host.ShellyDevice.Network
import java.util.concurrent.CancellationException
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val server = AccountServer(AccountServer.Account("jana", "jana@example.com", "tajne", 2))
    /**
     * A secured network that both plug and pro can see.
     */
    private val home = Network("Domov", "heslo123", -60)
    /**
     * plug also sees the open network Sklep and is already joined to Domov, so its row shows
     * Domov.
     */
    private val plug = ShellyDevice("ShellyPlusPlugS-A1", "A8:03:2A:00:00:A1", -72, listOf(home, Network("Sklep", null, -80))).apply { joinWifi("Domov") }
    /**
     * pro is on Ethernet with a cable address, so its row shows Ethernet and the refresh test
     * leaves its Wi-Fi alone.
     */
    private val pro = ShellyDevice("ShellyPro1-B2", "A8:03:2A:00:00:B2", -60, listOf(home), ethernet = true, cableIp = "192.0.2.9")
    /**
     * stop switches off every device in this list, so tests add any extra devices to it.
     */
    private val devices = mutableListOf(plug, pro)
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        server.start()
        server.own("jana", plug.id, "Kuchyň", "PlusPlugS")
        Phone.useTestServers(server)
    }

    @After
    fun stop() {
        devices.forEach { it.switchOff() }
        server.shutdown()
    }

    /**
     * Devices are placed in range before the login, so the first scan can find them.
     */
    private fun openDeviceList(vararg inRange: ShellyDevice) {
        inRange.forEach { it.placeInRange() }
        activity = Phone.openDeviceList("jana", "tajne") as MainActivity
    }

    /**
     * The handler exists only after the app has created it following login; tests that launch the
     * activity by hand wait for it first.
     */
    private val handler get() = activity.bluetoothHandler!!

    /**
     * The first row whose texts include the given text, or null if there is none.
     */
    private fun row(name: String) = Phone.rows().find { name in it }

    /**
     * Waits until every named row shows the setup button, which is when a device counts as listed.
     */
    private fun awaitListed(vararg names: String) =
        assertTrue(Phone.await { names.all { row(it)?.contains("Nastavit Zařízení") == true } })

    @Test
    fun `found Shellys are listed with their signal, name and network once they pass the no-auth check`() {
        // A password-protected device, which must fail the no-auth check and never be listed.
        val locked = ShellyDevice("ShellyPlus1-C3", "A8:03:2A:00:00:C3", -60, password = "admin").also { devices.add(it) }
        openDeviceList(plug, pro, locked)
        awaitListed("Kuchyň", "ShellyPro1-B2")

        assertTrue(Phone.await { row("Kuchyň")!!.contains("Signál: Dobré (-72 dBm)") })
        // The first two texts of the row are the account's name and the advertised name in
        // parentheses.
        assertEquals(listOf("Kuchyň", "(ShellyPlusPlugS-A1)"), row("Kuchyň")!!.take(2))
        assertTrue(row("Kuchyň")!!.contains("Domov"))
        assertTrue(row("ShellyPro1-B2")!!.contains("Ethernet"))
        // Waits 3.5 seconds so the locked device's check has had time to end, which makes its
        // absence final.
        Thread.sleep(3500)
        Phone.idle()
        assertNull(row("ShellyPlus1-C3"))
        assertEquals(2, Phone.rows().size)
    }

    @Test
    fun `a device that disconnects leaves the list`() {
        openDeviceList(plug, pro)
        awaitListed("Kuchyň", "ShellyPro1-B2")
        pro.leaveRange()
        assertTrue(Phone.await { row("ShellyPro1-B2") == null })
        assertEquals(1, Phone.rows().size)
    }

    @Test
    fun `permissions are asked for and Bluetooth turned on before the scan starts`() {
        activity = Phone.launch() as MainActivity
        Phone.logIn(activity, "jana", "tajne")
        assertTrue(Phone.await { activity.bluetoothHandler != null })

        // Both Bluetooth permissions are requested together, in this order, and scanning waits for
        // them.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(listOf(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT), asked)
        assertTrue(handler.centralManager.isNotScanning)
        Phone.allowPermissions(activity)
        // Once the permissions are granted, turning Bluetooth on is requested through
        // ACTION_REQUEST_ENABLE, and scanning still waits.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).peekNextStartedActivityForResult().intent.action)
        assertTrue(handler.centralManager.isNotScanning)
        Phone.turnOnBluetooth(activity)
        assertFalse(handler.centralManager.isNotScanning)
    }

    @Test
    fun `denied permissions are explained, not asked for again`() {
        activity = Phone.launch() as MainActivity
        Phone.logIn(activity, "jana", "tajne")
        assertTrue(Phone.await { activity.bluetoothHandler != null })
        val request = shadowOf(activity).lastRequestedPermission
        // Every requested permission is denied, with the request code of the original request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        Phone.idle()

        // assertSame proves that no new permission request was made after the denial; an
        // explanation dialog is shown instead.
        assertSame(request, shadowOf(activity).lastRequestedPermission)
        assertTrue(Phone.dialogMessage()!!.startsWith("Bez oprávnění k Bluetooth nelze vyhledat zařízení."))
    }

    @Test
    fun `a phone without Bluetooth says so`() {
        // Set before launch, so the app finds no Bluetooth from the start.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        activity = Phone.launch() as MainActivity
        Phone.logIn(activity, "jana", "tajne")
        assertTrue(Phone.await { Phone.dialogMessage() == "Vaše zařízení nemá Bluetooth!" })
    }

    @Test
    fun `factory reset makes the device forget its settings`() {
        // A stored key-value entry that the reset must clear together with the Wi-Fi network.
        plug.kvs["solvovio_setup"] = "1"
        openDeviceList(plug)
        awaitListed("Kuchyň")
        Phone.tap("Reset", row = "Kuchyň")

        assertTrue(Phone.await { plug.wifiSsid == null && plug.kvs.isEmpty() })
        assertEquals("Zařízení se právě resetuje do továrního nastavení.", Phone.dialogMessage())
    }

    @Test
    fun `toggle flips the device's switch`() {
        openDeviceList(plug)
        awaitListed("Kuchyň")
        Phone.tap("Přepnout", row = "Kuchyň")
        assertTrue(Phone.await { plug.output })
        Phone.tap("Přepnout", row = "Kuchyň")
        assertTrue(Phone.await { !plug.output })
    }

    @Test
    fun `a reply longer than 500 bytes is read in pieces and put together`() {
        // Twelve long network names make the scan reply larger than one 500-byte piece, so it has
        // to be read in several parts; each network is weaker than the one before it.
        val many = (1..12).map { Network("Network number $it", "x", -40 - it) }
        val busy = ShellyDevice("ShellyPlus1-D4", "A8:03:2A:00:00:D4", -60, many).also { devices.add(it) }
        openDeviceList(busy)
        awaitListed("ShellyPlus1-D4")
        assertTrue(Phone.await { handler.getDeviceAvailableNetworks("A8:03:2A:00:00:D4") != null })
        // The SSIDs must come back complete and in the order given.
        assertEquals(many.map { it.ssid }, handler.getDeviceAvailableNetworks("A8:03:2A:00:00:D4")!!.map { it.ssid })
    }

    @Test
    fun `device errors other than 401 and 404 are tried three times in all`() {
        openDeviceList(plug)
        awaitListed("Kuchyň")
        // calls counts the requests the device has received; the difference isolates this test's
        // requests.
        val before = plug.calls
        // This request is expected to draw an error that is neither 401 nor 404, so it is retried
        // and finally ends in cancellation.
        val setting = CoroutineScope(Dispatchers.Main).async { handler.sendSetKVS("A8:03:2A:00:00:A1", "solvovio_note", "x".repeat(300)) }
        assertTrue(Phone.await { setting.isCompleted })
        assertTrue(setting.getCompletionExceptionOrNull() is CancellationException)
        // Exactly three calls: the first attempt and two retries.
        assertEquals(3, plug.calls - before)

        // The plug is expected to answer the Ethernet status request with a not-found error, which
        // is not retried, so it adds one call and returns false.
        val missing = CoroutineScope(Dispatchers.Main).async { handler.sendGetEthernetStatus("A8:03:2A:00:00:A1") }
        assertTrue(Phone.await { missing.isCompleted })
        assertFalse(missing.getCompleted())
        assertEquals(4, plug.calls - before)
    }

    @Test
    fun `a request queued behind another runs to its end, a Wi-Fi status check or a reply that does not parse`() {
        openDeviceList(plug)
        awaitListed("Kuchyň")
        // The status request is queued behind the Wi-Fi setup; both must complete with true, and
        // the plug ends on the open network Sklep with no password.
        val setting = CoroutineScope(Dispatchers.Main).async { handler.sendSetupWifi("A8:03:2A:00:00:A1", "Sklep", null) }
        val status = CoroutineScope(Dispatchers.Main).async { handler.sendGetWifiStatus("A8:03:2A:00:00:A1") }
        assertTrue(Phone.await { status.isCompleted })
        assertTrue(setting.getCompleted() && status.getCompleted())
        assertEquals("Sklep", plug.wifiSsid)

        // From here on, the plug's replies do not parse.
        plug.garbled = true
        val first = CoroutineScope(Dispatchers.Main).async { handler.sendGetDeviceInfo("A8:03:2A:00:00:A1") }
        // The second request waits behind the first and must still complete, failing with the
        // parse error instead of hanging.
        val queued = CoroutineScope(Dispatchers.Main).async { handler.sendGetDeviceInfo("A8:03:2A:00:00:A1") }
        assertTrue(Phone.await { first.isCompleted && queued.isCompleted })
        assertTrue(queued.getCompletionExceptionOrNull() is JsonParseException)
    }

    @Test
    fun `refreshing all devices fetches the Wi-Fi of those without ethernet`() {
        openDeviceList(plug, pro)
        awaitListed("Kuchyň", "ShellyPro1-B2")
        // The change happens only on the device, so Sklep shows in the row only after the refresh
        // has fetched the Wi-Fi status.
        plug.joinWifi("Sklep")
        CoroutineScope(Dispatchers.Main).async { handler.sendGetAllDevicesInfo() }
        assertTrue(Phone.await { row("Kuchyň")!!.contains("Sklep") })
        assertTrue(row("ShellyPro1-B2")!!.contains("Ethernet"))
    }

    @Test
    fun `a failed GATT operation cancels the device's pending requests`() {
        openDeviceList(plug)
        awaitListed("Kuchyň")
        // The plug stops answering, so the toggle stays pending; leaving range 1.5 s later breaks
        // the Bluetooth link.
        plug.answering = false
        val toggle = CoroutineScope(Dispatchers.Main).async { handler.sendSwitchToggle("A8:03:2A:00:00:A1") }
        thread { Thread.sleep(1500); plug.leaveRange() }

        assertTrue(Phone.await { toggle.isCompleted })
        // The pending request must end cancelled, not completed with a value or with another
        // exception.
        assertTrue(toggle.isCancelled)
    }
}
