/*
 * Runs the first query after a connection and returns the result of sendGetSetupInfo unchanged. If
 * the reply cannot be parsed, the exception is recorded to Crashlytics and an error dialog with a
 * help link is shown. The link is made tappable by looking up the message view after show() and
 * setting LinkMovementMethod on it. The function then returns false. Other exceptions, such as
 * ShellyAuthException, propagate to the caller in onConnected.
 */
package com.solvovio.setup

import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import com.google.gson.JsonParseException

suspend fun BluetoothHandler.onConnectedSetup(address: String): Boolean {
    if (try {
            sendGetSetupInfo(address)
        } catch (e: JsonParseException) {
            crashlytics.setCustomKey("caught_and_shown_help", true)
            crashlytics.recordException(e)
            val spannedText = HtmlCompat.fromHtml("Zařízení poslalo nesmyslnou odpověď.<br/>Důvodem může být velmi stará verze firmwaru Shelly, pro řešení <a href=\"https://vendor.example/help/device_invalid_response\">klikněte zde</a>", 0);
            val alertDialog: AlertDialog = AlertDialog.Builder(context)
                .setPositiveButton(android.R.string.ok, null)
                .setTitle("Chyba").setMessage(spannedText)
                .create();
            alertDialog.show()
            val messageTextView =
                alertDialog.findViewById<View>(android.R.id.message) as? TextView
            messageTextView?.movementMethod = LinkMovementMethod.getInstance();
            return false
        }) {
        return true
    }
    return false
}
