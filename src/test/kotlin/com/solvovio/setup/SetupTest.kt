/*
 * Walks the setup flow end to end. It covers naming a device, choosing a network with or without a
 * password, rescanning, registering the device with the account server, pointing its WebSocket at
 * the app's server and waiting for it to come online. It also covers the refusals for a device
 * that another account owns and for an account without room. The no-room tests use nula, or use
 * jana after two other devices are assigned to her. Most tests go through the UI with open, tap
 * and type, while setUpDirectly calls sendSetup on the handler and returns its result.
 */
package com.solvovio.setup

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.EditText
import android.widget.TextView
import com.solvovio.setup.host.AccountServer
import com.solvovio.setup.host.AccountServer.Account
import com.solvovio.setup.host.Phone
import com.solvovio.setup.host.ShellyDevice
import com.solvovio.setup.host.ShellyDevice.Network
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SetupTest {
    private val server = AccountServer(Account("jana", "jana@example.com", "tajne", 2), Account("petr", "petr@example.com", "heslo", 5), Account("nula", "nula@example.com", "nic", 0))
    /**
     * The plug starts on no network and sees the secured Domov and the open Kavárna.
     */
    private val plug = ShellyDevice("ShellyPlusPlugS-A1", "A8:03:2A:00:00:A1", -72, listOf(Network("Domov", "heslo123", -60), Network("Kavárna", null, -75)))
    private val address = "A8:03:2A:00:00:A1"
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        server.start()
        Phone.useTestServers(server)
    }

    @After
    fun stop() {
        plug.switchOff()
        server.shutdown()
    }

    /**
     * Places the plug in range, logs in and waits for a row with this name to offer setup; an
     * owned device is listed under the account's name, an unowned one under its advertised name.
     */
    private fun open(name: String, user: String = "jana", password: String = "tajne") {
        plug.placeInRange()
        activity = Phone.openDeviceList(user, password) as MainActivity
        assertTrue(Phone.await { Phone.rows().any { name in it && "Nastavit Zařízení" in it } })
    }

    private fun screen() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    private fun setUpDirectly(): Boolean {
        // Skips the name and network screens and waits for the Boolean that sendSetup returns.
        val setup = CoroutineScope(Dispatchers.Main).async { activity.bluetoothHandler!!.sendSetup(address, null, null) }
        assertTrue(Phone.await(stepMillis = 1000) { setup.isCompleted })
        return setup.getCompleted()
    }

    @Test
    fun `a device without a name is named first, and the name is registered`() {
        plug.joinWifi("Domov")
        open("ShellyPlusPlugS-A1")
        Phone.tap("Nastavit Zařízení", row = "ShellyPlusPlugS-A1")
        assertTrue(screen() is NameFormFragment)
        type(R.id.deviceNameInput, "Pracovna")
        Phone.tap("Pokračovat")

        // The plug is already on Domov, so after naming it goes straight to the setup page, and
        // the name reaches the server.
        assertTrue(screen() is SetupPageFragment)
        assertTrue(Phone.await { server.deviceName(plug.id) == "Pracovna" })
    }

    @Test
    fun `a device goes on Wi-Fi from the networks it sees, asking the password of a secured one`() {
        open("ShellyPlusPlugS-A1")
        Phone.tap("Nastavit Zařízení", row = "ShellyPlusPlugS-A1")
        type(R.id.deviceNameInput, "Pracovna")
        Phone.tap("Pokračovat")
        // Not on any Wi-Fi, the plug is sent to the network list after naming, and each network is
        // listed once.
        assertTrue(screen() is ScannedNetworksFragment)
        assertTrue(Phone.await { Phone.rows() == listOf(listOf("Domov"), listOf("Kavárna")) })

        Phone.tap("Domov")
        assertTrue(screen() is PasswordFormFragment)
        type(R.id.passInput, "spatne")
        Phone.tap("Připojit")
        assertTrue(Phone.await { Phone.dialogMessage() == "Připojení k síti Domov selhalo! Možná špatné heslo." })
        // A wrong password shows a dialog and returns to the network list.
        assertTrue(screen() is ScannedNetworksFragment)
        Phone.tap("OK")

        // The list is loaded again after the failure, so the test waits for rows before tapping.
        assertTrue(Phone.await { Phone.rows().isNotEmpty() })
        Phone.tap("Domov")
        type(R.id.passInput, "heslo123")
        Phone.tap("Připojit")
        assertTrue(Phone.await { Phone.dialogMessage() == "Úspěšně připojeno k síti!" })
        assertTrue(screen() is SetupPageFragment)
        assertEquals("Domov", plug.wifiSsid)
    }

    @Test
    fun `an open network connects with no password, even with the app in the background, and an empty scan says so until a rescan finds one`() {
        // removeAt(1) takes Kavárna out and clear empties the rest, so the first scan finds
        // nothing.
        val open = plug.networks.removeAt(1)
        plug.networks.clear()
        open("ShellyPlusPlugS-A1")
        Phone.tap("Nastavit Zařízení", row = "ShellyPlusPlugS-A1")
        Phone.tap("Pokračovat")
        assertTrue(Phone.await { "Žádné sítě nenalezeny. Zkuste skenovat znovu!" in Phone.screenTexts() })

        // Kavárna is added back before the rescan, the only way the list can fill.
        plug.networks.add(open)
        Phone.tap("Skenovat znovu")
        assertTrue(Phone.await { Phone.rows() == listOf(listOf("Kavárna")) })
        Phone.tap("Kavárna")
        // An open network skips the password form and goes straight to connecting; the success is
        // awaited while the activity is in the background.
        assertTrue(screen() is WifiConnectingFragment)
        assertTrue(Phone.awayUntil(activity) { Phone.dialogMessage() == "Úspěšně připojeno k síti!" })
        assertTrue(screen() is SetupPageFragment)
        assertEquals("Kavárna", plug.wifiSsid)
    }

    @Test
    fun `setting up registers the device, points its websocket at the fleet and waits until it is online`() {
        server.own("jana", plug.id, "Kuchyň", "PlusPlugS")
        plug.joinWifi("Domov")
        open("Kuchyň")
        Phone.tap("Nastavit Zařízení", row = "Kuchyň")
        // Owned and already on Wi-Fi, the plug skips the name and network steps.
        assertTrue(screen() is SetupPageFragment)
        // Back is refused during setup; a dialog is shown instead of leaving the page.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("Počkejte až se ukáže tlačítko zpět.", Phone.dialogMessage())
        Phone.tap("OK")

        assertTrue(Phone.await(stepMillis = 20) { "Zařízení úspěšně připojeno k SolvoVio cloudu!" in Phone.screenTexts() })
        // The device's WebSocket server must be the app's wsServerUrl.
        assertEquals(Phone.app.wsServerUrl, plug.wsServer)
        assertTrue(server.isOnline(plug.id))
        assertTrue(Phone.await { plug.leds.size == 2 })
        // The off-state rgb of switch:0 in each of the two LED settings sent to the plug, in
        // order.
        assertEquals(listOf("[0,90,100]", "[0,0,0]"), plug.leds.map { it.asJsonObject["colors"].asJsonObject["switch:0"].asJsonObject["off"].asJsonObject["rgb"].toString() })

        Phone.tap("Otevřít Můj SolvoVio")
        assertEquals(server.dashboardUrl + "/overview", shadowOf(activity).nextStartedActivity.data.toString())
        Phone.tap("Nastavit další zařízení")
        assertTrue(screen() is ScannedDevicesFragment)
        // Returning to the list starts scanning again.
        assertFalse(activity.bluetoothHandler!!.centralManager.isNotScanning)
    }

    @Test
    fun `a device on Ethernet scans for networks when asked`() {
        // A device on Ethernet, whose networks are listed after Skenovat znovu is tapped.
        val pro = ShellyDevice("ShellyPro1-B2", "A8:03:2A:00:00:B2", -60, listOf(Network("Domov", "heslo123", -60)), ethernet = true, cableIp = "192.0.2.9")
        pro.placeInRange()
        open("ShellyPro1-B2")
        Phone.tap("Nastavit Zařízení", row = "ShellyPro1-B2")
        Phone.tap("Pokračovat")
        assertTrue(screen() is ScannedNetworksFragment)
        Phone.tap("Skenovat znovu")
        assertTrue(Phone.await { Phone.rows() == listOf(listOf("Domov")) })
        // stop switches off only plug, so this extra device is switched off here.
        pro.switchOff()
    }

    @Test
    fun `a device that never comes online ends in the cloud failure dialog`() {
        server.own("jana", plug.id, "Kuchyň", "PlusPlugS")
        // A WebSocket URL with no server behind it, so the device never comes online.
        Phone.useTestServers(server, wsUrl = "ws://127.0.0.1:9/shelly")
        plug.joinWifi("Domov")
        open("Kuchyň")

        // sendSetup still returns true; the cloud failure shows only in the dialog, and the server
        // never sees the device online.
        assertTrue(setUpDirectly())
        assertTrue(Phone.dialogMessage()!!.startsWith("Zařízení je úspěšně nastaveno, ale nebylo se schopno připojit k SolvoVio cloudu."))
        assertFalse(server.isOnline(plug.id))
    }

    @Test
    fun `the server refuses a device that another account owns, or an account without room`() {
        plug.joinWifi("Domov")
        open("ShellyPlusPlugS-A1", user = "nula", password = "nic")
        assertFalse(setUpDirectly())
        // The link in the refusal dialog opens the dashboard overview, with a trailing slash
        // unlike the setup page's button.
        assertEquals("Můj SolvoVio", tapDialogLink())
        assertEquals(server.dashboardUrl + "/overview/", shadowOf(activity).nextStartedActivity.data.toString())
        Phone.tap("OK")

        // Still logged in as nula; now that petr owns the plug, the ownership refusal is reported
        // instead.
        server.own("petr", plug.id, "Petrův", "PlusPlugS")
        assertFalse(setUpDirectly())
        assertEquals("Toto zařízení vlastní jiný uživatel.", Phone.dialogMessage())
    }

    @Test
    fun `an account at its allowance is told to contact support`() {
        // Two devices are assigned to jana before the plug, so adding it is refused and the dialog
        // links to support.
        server.own("jana", "shellyplus1-01", "Jedna", "Plus1")
        server.own("jana", "shellyplus1-02", "Dva", "Plus1")
        plug.joinWifi("Domov")
        open("ShellyPlusPlugS-A1")
        assertFalse(setUpDirectly())
        assertEquals("Kontaktovat podporu", tapDialogLink())
        assertEquals("https://vendor.example/#contact", shadowOf(activity).nextStartedActivity.data.toString())
    }

    @Test
    fun `a device that stops answering during setup is reported`() {
        server.own("jana", plug.id, "Kuchyň", "PlusPlugS")
        plug.joinWifi("Domov")
        open("Kuchyň")
        // The plug stops answering and leaves range 1.5 s later, so setup fails part way through.
        plug.answering = false
        thread { Thread.sleep(1500); plug.leaveRange() }

        assertFalse(setUpDirectly())
        assertTrue(Phone.dialogMessage()!!.startsWith("Zařízení přestalo komunikovat!"))
    }

    /** Taps the link of the dialog on top and gives the link's text. */
    private fun tapDialogLink(): String {
        // Searches the topmost window's view tree depth-first for the first TextView that holds
        // Spanned text.
        val text = Phone.windows().last().let { root ->
            fun find(v: android.view.View): TextView? = (v as? TextView)?.takeIf { it.text is Spanned }
                ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            find(root)!!
        }
        val spanned = text.text as Spanned
        // Exactly one clickable span is expected, and onClick fires it as a tap would.
        val link = spanned.getSpans(0, spanned.length, ClickableSpan::class.java).single()
        link.onClick(text)
        // The returned text is the part of the message that the span covers.
        return spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString()
    }
}
