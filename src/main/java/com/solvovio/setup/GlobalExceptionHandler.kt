/*
 * Process-wide handler for uncaught exceptions: initialize installs it as the default, remembering
 * whichever handler was set before. On a crash it records the throwable to Crashlytics, writes its
 * stack trace to crash_report.txt in the app's files directory, and starts ErrorActivity to show
 * that file. If any of those steps throws, the previous handler gets the crash instead; either way
 * the process is then killed.
 */
package com.solvovio.setup

import android.app.Application
import android.content.Intent
import android.os.Process

import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics

import java.io.File
import java.io.FileWriter
import java.io.PrintWriter

import timber.log.Timber

class GlobalExceptionHandler private constructor(private val application: Application) : Thread.UncaughtExceptionHandler {
    /**
     * Captured at construction, so this is the handler that was installed before initialize
     * replaced it, or null if there was none.
     */
    private val defaultExceptionHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            try {
                Timber.i("LOGGING EXCEPTION")
                // Log exception to Crashlytics
                Firebase.crashlytics.recordException(throwable)
                // Send Crashlytics report
                Firebase.crashlytics.sendUnsentReports()

                // Wait for Crashlytics to send the report
                Thread.sleep(1000)
                // SENT only means the one-second wait ended, not that the upload was confirmed.
                Timber.i("SENT")

                // Save crash report locally
                saveCrashReport(throwable)

                // Launch a new activity to display the error message
                launchErrorActivity()

            } catch (exception: Exception) {
                // Any Exception above, for example from writing the file, hands the crash to the
                // previous handler, and the report file may then be missing or stale.
                defaultExceptionHandler?.uncaughtException(thread, throwable)
            }
        } catch (_: Throwable) {
        }
        // Reached on every path, so the crashed process never continues past this handler.
        Process.killProcess(Process.myPid())
        System.exit(0)
    }

    private fun saveCrashReport(e: Throwable) {
        val crashReportFile = File(application.filesDir, CRASH_REPORT_FILE)
        // FileWriter truncates any earlier report, so the file holds only the latest crash.
        val pw = PrintWriter(FileWriter(crashReportFile))
        e.printStackTrace(pw)
        pw.close()
    }

    private fun launchErrorActivity() {
        val intent = Intent(application, ErrorActivity::class.java)
        // NEW_TASK is needed when starting from an Application context, and CLEAR_TASK drops the
        // crashed task's activities.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        application.startActivity(intent)
    }

    companion object {
        const val CRASH_REPORT_FILE = "crash_report.txt"

        /**
         * Each call wraps whatever handler is current, so a second call chains a new instance in
         * front of the first.
         */
        fun initialize(application: Application) {
            val exceptionHandler = GlobalExceptionHandler(application)
            Thread.setDefaultUncaughtExceptionHandler(exceptionHandler)
        }
    }
}
