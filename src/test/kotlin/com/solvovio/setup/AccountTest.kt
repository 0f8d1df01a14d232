/*
 * Drives the login screen of MainActivity under Robolectric against a local AccountServer with one
 * account. The tests check how the session is stored, the dialogs for wrong input and for an
 * unreachable or failing server, resuming or dropping a stored session, logout, the test-mode menu
 * and the dashboard links. Each test launches the activity through Phone, acts on it and then
 * waits on a condition, because the screen changes only after the server answers. The assertions
 * read the fragment in R.id.fragment_container and the message of the latest dialog. startServer
 * runs before each test so Phone.useTestServers can point the app at a running server, and
 * stopServer shuts that server down after the test.
 */
package com.solvovio.setup

import android.content.Intent
import android.text.Spanned
import android.text.style.URLSpan
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.solvovio.setup.host.AccountServer
import com.solvovio.setup.host.Phone
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * The tests log in with the e-mail and the password, and expect the first field to come back
     * as getUserSession().first.
     */
    private val server = AccountServer(AccountServer.Account("jana", "jana@example.com", "tajne", 2))
    /**
     * A getter, so Phone.app is read at each use rather than captured when the test class is
     * built.
     */
    private val app get() = Phone.app

    @Before
    fun startServer() {
        server.start()
        // The server must already be running here; tests that need a different API URL call
        // useTestServers again with an apiUrl override.
        Phone.useTestServers(server)
    }

    @After
    fun stopServer() = server.shutdown()

    /**
     * The fragment now in the activity's container; the tests tell the login form from the device
     * list by its class.
     */
    private fun screen(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    /**
     * Waits until a dialog message appears and fails the test if none does; the !! is reached only
     * after await returned true.
     */
    private fun awaitDialog(): String {
        assertTrue(Phone.await { Phone.dialogMessage() != null })
        return Phone.dialogMessage()!!
    }

    @Test
    fun `logging in stores the session encrypted and shows the device list`() {
        val activity = Phone.launch() as MainActivity
        Phone.logIn(activity, "jana@example.com", "tajne")

        assertTrue(Phone.await { screen(activity) is ScannedDevicesFragment })
        assertEquals("jana", app.getUserSession().first)
        assertNotNull(app.getUserSession().second)
        // Dumps the raw contents of the session preferences file; the user name must not appear in
        // it as plain text, which is how the test checks that the session is stored encrypted.
        val stored = app.getSharedPreferences("SolvoVioUserSession0", 0).all.toString()
        assertFalse(stored.contains("jana"))
    }

    @Test
    fun `a wrong password or empty fields are refused`() {
        val activity = Phone.launch() as MainActivity
        Phone.logIn(activity, "jana", "spatne")
        assertEquals("Uživatel neexistuje nebo je heslo nesprávné!", awaitDialog())
        // Dismissing the dialog lets the next awaitDialog report the second attempt's dialog
        // instead of this one.
        ShadowDialog.getLatestDialog().dismiss()

        // Empty fields get the same dialog as a wrong password, and neither case leaves the login
        // form or stores a session.
        Phone.logIn(activity, "", "")
        assertEquals("Uživatel neexistuje nebo je heslo nesprávné!", awaitDialog())
        assertTrue(screen(activity) is LoginFragment)
        assertNull(app.getUserSession().first)
    }

    @Test
    fun `an unreachable server and a failing server each give their dialog`() {
        // Stopping the server before launch makes the login fail at the connection, not with an
        // error response.
        server.shutdown()
        val activity = Phone.launch() as MainActivity
        Phone.logIn(activity, "jana", "tajne")
        assertEquals("Server se nepodařilo kontaktovat. Jste připojeni k internetu?", awaitDialog())
        ShadowDialog.getLatestDialog().dismiss()

        // A fresh server with no accounts, whose API is pointed at a /missing path so that it
        // answers with an error instead of refusing the connection.
        val failing = AccountServer().start()
        Phone.useTestServers(failing, apiUrl = failing.apiUrl + "/missing")
        val again = Phone.launch() as MainActivity
        Phone.logIn(again, "jana", "tajne")
        assertEquals("Server vrátil chybnou odpověď! Zkuste to znovu později.", awaitDialog())
        failing.shutdown()
    }

    @Test
    fun `turning the phone while the login request is in flight does not crash`() {
        // A socket with a backlog of 1 that accepts the login request and never answers, so the
        // request stays in flight.
        val silent = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        Phone.useTestServers(server, apiUrl = "http://127.0.0.1:${silent.localPort}/api")
        val phone = Robolectric.buildActivity(MainActivity::class.java).setup()
        Phone.logIn(phone.get(), "jana", "tajne")
        // Blocks until the app has connected, so the activity is recreated while its request is
        // still pending.
        val request = silent.accept()
        // recreate rebuilds the activity as a configuration change does; the new instance is the
        // one checked afterwards.
        val turned = phone.recreate().get()
        // Closing both sockets makes the pending request fail only after the old activity is gone.
        request.close()
        silent.close()

        // The condition is never true, so this only lets two seconds pass, giving any late
        // callback time to run before the checks.
        Phone.await(seconds = 2) { false }
        assertTrue(screen(turned) is LoginFragment)
        // The failed request must not show a dialog on the recreated screen.
        assertNull(Phone.dialogMessage())
    }

    @Test
    fun `a login or a session check answered while the app is in the background shows the devices on return`() {
        val activity = Phone.launch() as MainActivity
        Phone.logIn(activity, "jana", "tajne")
        // awayUntil keeps the activity in the background until the session is stored; when it
        // returns, the device list must be showing.
        assertTrue(Phone.awayUntil(activity) { app.getUserSession().first != null })
        assertTrue(screen(activity) is ScannedDevicesFragment)

        // A second launch checks the stored session against a silent socket, so the test decides
        // when the reply arrives.
        val silent = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        Phone.useTestServers(server, apiUrl = "http://127.0.0.1:${silent.localPort}/api")
        val resumed = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        silent.accept().use { request ->
            val body = """{"result":"ok","devices_info":{}}"""
            // A hand-written HTTP response with an ok result and no devices; body.length is used
            // as the byte count, which holds because the body is ASCII.
            request.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${body.length}\r\n\r\n$body".toByteArray())
            // Checked inside use, before the socket is closed, while the new activity is in the
            // background.
            assertTrue(Phone.awayUntil(resumed) { screen(resumed) is ScannedDevicesFragment })
        }
        silent.close()
    }

    @Test
    fun `the register link opens the dashboard's registration`() {
        val activity = Phone.launch() as MainActivity
        val text = activity.findViewById<TextView>(R.id.registerLink).text as Spanned
        // single() also asserts that the link text carries exactly one URL span.
        val link = text.getSpans(0, text.length, URLSpan::class.java).single()
        assertEquals(server.dashboardUrl + "/register?from_app=1", link.url)
    }

    @Test
    fun `a stored session is resumed at start with the account's devices`() {
        Phone.logIn(Phone.launch() as MainActivity, "jana", "tajne")
        assertTrue(Phone.await { app.getUserSession().second != null })
        // The device is assigned after the login, so it can appear only if the resumed session
        // fetches the account's devices again at start.
        server.own("jana", "shellyplus1-aabbcc", "Garáž", "Plus1")

        Phone.restart()
        val activity = Phone.launch() as MainActivity
        assertTrue(Phone.await { screen(activity) is ScannedDevicesFragment })
        // The properties from the session check are keyed by device id and carry the name that was
        // given to own.
        assertEquals("Garáž", activity.getPropertiesFromAuthResult().getAsJsonObject("shellyplus1-aabbcc").get("name").asString)
    }

    @Test
    fun `a session that the server refuses is dropped and the login form shown`() {
        // A token the server does not know, so the session check at start must refuse it.
        app.saveUserSession("jana", "expired-token")
        Phone.restart()
        val activity = Phone.launch() as MainActivity

        assertEquals("Prosím zkuste se znovu přihlásit.", awaitDialog())
        assertTrue(screen(activity) is LoginFragment)
        assertNull(app.getUserSession().first)
    }

    @Test
    fun `a failing server keeps the stored session for the next start`() {
        app.saveUserSession("jana", "some-token")
        // Only the API path is broken here, so the server error must leave the saved token in
        // place, unlike a refused session.
        Phone.useTestServers(server, apiUrl = server.apiUrl + "/missing")
        Phone.launch()

        assertEquals("Server vrátil chybnou odpověď! Zkuste to znovu později.", awaitDialog())
        assertEquals("some-token", app.getUserSession().second)
    }

    @Test
    fun `logging out removes the session and shows the login form`() {
        val activity = Phone.launch() as MainActivity
        Phone.logIn(activity, "jana", "tajne")
        assertTrue(Phone.await { screen(activity) is ScannedDevicesFragment })

        // Robolectric's clickMenuItem delivers the selection to the activity, and Phone.idle runs
        // before the checks.
        shadowOf(activity).clickMenuItem(R.id.logout)
        Phone.idle()
        assertNull(app.getUserSession().first)
        assertTrue(screen(activity) is LoginFragment)
    }

    @Test
    fun `test mode is offered on the debug phone only, and its servers are used after a restart`() {
        val activity = Phone.launch() as MainActivity
        // menu() builds a fresh menu, so the item's visibility reflects onPrepareOptionsMenu.
        assertTrue(menu(activity).findItem(R.id.toggle_test_mode).isVisible)
        assertEquals(server.apiUrl, app.apiServerUrl)

        // The first toggle turns test mode off but keeps the test URLs in testInfo; after a
        // restart the production API and a wss WebSocket URL are in use.
        shadowOf(activity).clickMenuItem(R.id.toggle_test_mode)
        assertFalse(app.testInfo.isTest)
        assertEquals(server.apiUrl, app.testInfo.apiServerUrl)
        Phone.restart()
        assertEquals("https://api.devicehub.example", app.apiServerUrl)
        assertTrue(app.wsServerUrl.startsWith("wss://"))

        // Toggling again opens a dialog with the three server fields.
        shadowOf(activity).clickMenuItem(R.id.toggle_test_mode)
        // Collects every EditText in the dialog's view tree depth-first; the expected order is
        // WebSocket, API, dashboard.
        val fields = (ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView.let { root ->
            val found = mutableListOf<EditText>()
            fun walk(v: android.view.View) {
                if (v is EditText) found.add(v)
                if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            walk(root)
            found
        }
        assertEquals(listOf(server.wsUrl, server.apiUrl, server.dashboardUrl), fields.map { it.text.toString() })
        // Only the API URL is changed before confirming, and the new value is checked after a
        // restart.
        fields[1].setText("http://127.0.0.1:1/api")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Phone.idle()
        Phone.restart()
        assertTrue(app.testInfo.isTest)
        assertEquals("http://127.0.0.1:1/api", app.apiServerUrl)

        // A different Android ID means this is no longer the debug phone, so the test-mode item
        // must be hidden.
        android.provider.Settings.Secure.putString(null, android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef")
        Phone.restart()
        val other = Phone.launch() as MainActivity
        assertFalse(menu(other).findItem(R.id.toggle_test_mode).isVisible)
    }

    @Test
    fun `My SolvoVio opens the dashboard in a browser`() {
        val activity = Phone.launch() as MainActivity
        shadowOf(activity).clickMenuItem(R.id.open_my_solvovio)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The dashboard URL is expected exactly, with no path added.
        assertEquals(server.dashboardUrl, intent.data.toString())
    }

    /**
     * Builds the menu in the framework's order, onCreateOptionsMenu and then onPrepareOptionsMenu,
     * so visibility set in either method is seen.
     */
    private fun menu(activity: MainActivity) = RoboMenu(activity).also {
        activity.onCreateOptionsMenu(it)
        activity.onPrepareOptionsMenu(it)
    }
}
