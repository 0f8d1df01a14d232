/*
 * Shows the crash report that GlobalExceptionHandler saved, in a dialog that cannot be dismissed.
 * Its only button relaunches MainActivity and ends the current process. Test builds, where
 * testInfo.isTest is set on the SolvoVioApp application, show the raw stack trace, while other
 * builds show a localized apology instead.
 */
package com.solvovio.setup

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog

import java.io.File

class ErrorActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // readText throws if the file is absent, so this activity depends on the handler having
        // written the report before starting it.
        val crashReportFile = File(filesDir, GlobalExceptionHandler.CRASH_REPORT_FILE)
        val crashReport = crashReportFile.readText()
        val solvoVioApplication: SolvoVioApp = applicationContext as SolvoVioApp
        if (solvoVioApplication.testInfo.isTest) {
            AlertDialog.Builder(this)
                .setTitle("Oops! Something went wrong.")
                .setMessage("The app encountered an unexpected error. Error details:\n\n$crashReport")
                .setPositiveButton("Restart App") { _, _ -> restartApp() }
                .setCancelable(false)
                .show()
        } else {
            AlertDialog.Builder(this)
                    .setTitle("Omlouváme se, aplikace spadla")
                    .setMessage("Aplikace se stále vyvíjí, omlouváme se za způsobené potíže. Pokud se to bude opakovat kontaktujte naší podporu na našich stránkách (helpdesk.example)")
                    .setPositiveButton("Restartovat Aplikaci") { _, _ -> restartApp() }
                    .setCancelable(false)
                    .show()
        }
    }

    private fun restartApp() {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        // The process is ended right after the start request, so no in-memory state from the
        // crashed run carries over.
        Runtime.getRuntime().exit(0)
    }
}
