/*
 * Checks the crash path. An uncaught exception on any thread must be saved to a crash report file,
 * must start ErrorActivity as a fresh task and must leave a recorded crash event. ErrorActivity
 * then reads that file and shows it in a dialog whose wording depends on test mode. A last test
 * checks that a device sending a garbled reply is recorded as a caught error and that the user is
 * shown help text.
 */
package com.solvovio.setup

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.solvovio.setup.host.AccountServer
import com.solvovio.setup.host.Phone
import com.solvovio.setup.host.ShellyDevice
import java.io.File
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CrashTest {
    private val app get() = Phone.app

    /**
     * Walks the crash reporter's directory and returns the text of each file whose name starts
     * with event; the list is empty while nothing has been recorded.
     */
    private fun crashlyticsEvents() = File(app.filesDir, ".crashlytics.v3").walk().filter { it.name.startsWith("event") }.map { it.readText() }.toList()

    private fun errorScreen(): AlertDialog {
        // The report is written by hand, so the error screen is tested without a real crash;
        // ErrorActivity reads it from the file named by CRASH_REPORT_FILE.
        File(app.filesDir, GlobalExceptionHandler.CRASH_REPORT_FILE).writeText("java.lang.IllegalStateException: Něco se pokazilo")
        Robolectric.buildActivity(ErrorActivity::class.java).setup()
        return org.robolectric.shadows.ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun `an uncaught exception is recorded, saved to crash_report txt and shown on the error screen`() {
        Phone.launch()
        // Throwing on a separate thread reaches the default uncaught-exception handler, and join
        // waits until that handler has run.
        thread { throw IllegalStateException("Něco se pokazilo") }.join()

        val report = File(app.filesDir, "crash_report.txt").readText()
        // The report begins with the exception's string form, the class name followed by the
        // message.
        assertTrue(report.startsWith("java.lang.IllegalStateException: Něco se pokazilo"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ErrorActivity::class.java.name, started.component!!.className)
        // Both flags are required, so the error screen starts a new task and the crashed one is
        // cleared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, started.flags)
        // Recording the event happens asynchronously, so the test waits for it.
        assertTrue(Phone.await { crashlyticsEvents().any { "Něco se pokazilo" in it } })
    }

    @Test
    fun `the error screen shows the report in test mode and restarts the app`() {
        // The first argument switches test mode on; the empty server URLs do not matter for the
        // wording of this dialog.
        app.changeTestInfo(TestInfo(true, "", "", ""))
        val dialog = errorScreen()
        assertEquals("Oops! Something went wrong.", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals("The app encountered an unexpected error. Error details:\n\njava.lang.IllegalStateException: Něco se pokazilo", dialog.message())

        // The restart click is expected to end in a SecurityException, yet MainActivity must
        // already have been started, as the next line checks.
        assertThrows(SecurityException::class.java) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            Phone.idle()
        }
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun `out of test mode the error screen apologises in Czech`() {
        val dialog = errorScreen()
        assertEquals("Omlouváme se, aplikace spadla", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertTrue(dialog.message().startsWith("Aplikace se stále vyvíjí, omlouváme se za způsobené potíže."))
        assertEquals("Restartovat Aplikaci", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
    }

    @Test
    fun `a device answering nonsense is recorded and the user gets the help link`() {
        val server = AccountServer(AccountServer.Account("jana", "jana@example.com", "tajne", 2)).start()
        Phone.useTestServers(server)
        // A device that the account does not own and whose replies are garbled.
        val old = ShellyDevice("ShellyPlus1-E5", "A8:03:2A:00:00:E5", -60).apply { garbled = true }.placeInRange()
        Phone.openDeviceList("jana", "tajne")

        assertTrue(Phone.await { Phone.dialogMessage()?.startsWith("Zařízení poslalo nesmyslnou odpověď.") == true })
        assertTrue(Phone.await { crashlyticsEvents().any { "caught_and_shown_help" in it } })
        // The device with the nonsense reply must not get a row.
        assertEquals(emptyList<List<String>>(), Phone.rows())
        old.switchOff()
        server.shutdown()
    }
}
