package com.solvovio.setup

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import timber.log.Timber

/**
 * Starts a fresh MainActivity in a new task, then ends the whole process right away, so the
 * activity comes up in a new process with all in-memory state reset.
 */
fun restartApp(context: Activity) {
    val intent = Intent(context, MainActivity::class.java)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
    Runtime.getRuntime().exit(0)
}

fun sendPostRequest(
    context: Context,
    path: String,
    postJson: JsonObject,
    accessToken: String?,
    errorCallback: () -> Unit,
    responseCallback: (Response, String) -> Unit,
) {
    val client = OkHttpClient()
    val app = context.applicationContext as SolvoVioApp
    val url = app.apiServerUrl + path
    val jsonString = postJson.toString()
    // The JsonObject is serialized as is and sent as UTF-8 JSON.
    val body = jsonString.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

    val request = Request.Builder()
        .url(url)
        .post(body) // Use .post() for POST requests
        .apply {
            // Without a token the request goes out with no Authorization header.
            if (accessToken != null) {
                header("Authorization", "Bearer $accessToken")
            }
        }
        .build()

    client.newCall(request).enqueue(object: Callback {
        override fun onFailure(call: Call, e: IOException) {
            Timber.e(e, "post error")
            // OkHttp runs callbacks on a background thread, so both callbacks are posted to the
            // main looper to let them touch views.
            Handler(Looper.getMainLooper()).post {
                errorCallback()
            }
        }

        override fun onResponse(call: Call, response: Response) {
            // The body is read here, off the main thread, because string() blocks and can be read
            // only once. Non-2xx responses also arrive here, so callers must check the response
            // code.
            val responseBody = response.body!!.string()
            Handler(Looper.getMainLooper()).post {
                responseCallback(response, responseBody)
            }
        }
    })
}


fun createOkDialog(context: Context, title: String, message: CharSequence) {
    AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton("OK") { _, _ -> }
        .setCancelable(false)
        .show()
}

fun createOkDialogWithLink(context: Context, title: String, message: String, linkText: String, linkUrl: String) {
    val builder = AlertDialog.Builder(context)
    builder.setTitle(title)

    // Make the link clickable
    val spannableMessage = SpannableString("$message\n\n$linkText")
    val clickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl))
            context.startActivity(intent)
        }
    }
    // The span starts after the two newlines, so only linkText is clickable. For example, message
    // "Hi" (length 2) gives a span from 4 to the end.
    spannableMessage.setSpan(clickableSpan, message.length + 2, spannableMessage.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

    // Set the message in a TextView
    val textView = TextView(context)
    textView.text = spannableMessage
    // ClickableSpan gets no taps unless the TextView has LinkMovementMethod.
    textView.movementMethod = LinkMovementMethod.getInstance()
    textView.setPadding(32, 32, 32, 32)
    builder.setView(textView)

    // Add the OK button
    builder.setPositiveButton("OK") { dialog, _ ->
        dialog.dismiss()
    }

    val dialog = builder.create()
    dialog.show()
}

fun createInputDialog(context: Context, title: String, labels: List<String>, defaultValues: List<String>, callback: (List<String>) -> Unit) {
    // The dialog is built for exactly three fields. Any other count throws before anything is
    // shown.
    if (labels.size != 3 || defaultValues.size != 3) {
        throw IllegalArgumentException("Must provide exactly 3 labels and 3 default values")
    }

    val layout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(50, 30, 50, 30)
    }

    // Each label is added to the layout just before its field. The list keeps only the EditTexts,
    // in label order.
    val inputs = List(3) { i ->
        TextView(context).apply { text = labels[i] }.also { layout.addView(it) }
        EditText(context).apply { setText(defaultValues[i]) }.also { layout.addView(it) }
    }

    // The callback runs only on OK. Dismissing the dialog any other way returns nothing.
    AlertDialog.Builder(context)
        .setTitle(title)
        .setView(layout)
        .setPositiveButton("OK") { _, _ ->
            val results = inputs.map { it.text.toString() }
            callback(results)
        }
        .show()
}
