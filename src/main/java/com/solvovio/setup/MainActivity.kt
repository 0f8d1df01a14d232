/*
 * MainActivity hosts every screen as a fragment in R.id.fragment_container. At start it shows
 * either the login fragment or, when a session is stored, checks that session's token against the
 * server's /auth path; on success it keeps the returned devices_info and shows the scanned-devices
 * fragment. Bluetooth scanning goes through restartScanning, which checks permissions, then
 * whether Bluetooth is on, then scans; both result launchers call back into it when the user
 * agrees. The top-level helpers send JSON POST requests with OkHttp, run their callbacks on the
 * main thread, and build the OK, link and three-field input dialogs.
 */
package com.solvovio.setup

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import timber.log.Timber

class MainActivity : AppCompatActivity() {
    /**
     * Only the first non-null handler is stored; any later assignment, null included, is ignored,
     * so the activity keeps one handler for its lifetime.
     */
    var bluetoothHandler: BluetoothHandler? = null
        set(newBluetoothHandler) {
            if (field == null) {
                field = newBluetoothHandler
            }
        }

    /**
     * Stops a second permission prompt from launching while one is on screen; the result callback
     * clears it.
     */
    private var permissionRequestInProgress = false

    private var progressView: View? = null
    private var scanView: View? = null
    private var scannedDevicesView: View? = null

    /**
     * Holds the last layout passed through the setContentView override below.
     */
    private var currentViewId: Int = R.layout.welcome

    /**
     * Filled by setPropertiesFromAuthResult after a successful /auth; it stays null until then.
     */
    private var devicesInfoJson: JsonObject? = null

    /**
     * Result launchers are registered as field initializers because registerForActivityResult must
     * be called before the activity reaches STARTED.
     */
    private val blePermissionRequest: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions: Map<String, Boolean> ->
            permissionRequestInProgress = false
            for (entry in permissions.entries) {
                Timber.d("${entry.key} = ${entry.value}")
            }
            // Scanning is retried only when everything was granted; a denial, which a permanent
            // one gives at once, is explained instead of asked again.
            if (permissions.values.all { it }) {
                restartScanning()
            } else {
                createOkDialog(this, "Chyba", "Bez oprávnění k Bluetooth nelze vyhledat zařízení. Povolte je prosím v nastavení telefonu.")
            }
        }

    /**
     * Only RESULT_OK retries scanning; if the user declines to turn Bluetooth on, scanning stays
     * stopped until restartScanning is called again.
     */
    private val enableBleRequest: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == RESULT_OK) {
                restartScanning()
            }
        }

    private lateinit var app: SolvoVioApp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar!!.setDisplayShowHomeEnabled(true) //show icon in app bar
        supportActionBar!!.setIcon(R.drawable.solvovio_icon)
        supportActionBar!!.setTitle("  Nastavení Zařízení")
        // Registers a callback to be invoked when the user presses the back button.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back first unwinds the fragment back stack and asks to exit only when that stack
                // is empty.
                if(supportFragmentManager.backStackEntryCount > 0) {
                    supportFragmentManager.popBackStack()
                } else {
                    showExitConfirmationDialog()
                }
            }
        })

        app = (applicationContext as SolvoVioApp)
        if(app.testInfo.isTest) {
            //Show test message toast
            Toast.makeText(applicationContext, "Testovací režim je zapnutý!", Toast.LENGTH_SHORT).show()
        }

        // A null first element means no stored session, so login is shown; otherwise
        // verifyUserSession uses the second element as the bearer token and requires it to be
        // non-null.
        val userSession = app.getUserSession()
        if (userSession.first == null) {
            val loginView = LoginFragment.newInstance()
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, loginView)
                .commit()
        } else {
            verifyUserSession(userSession)
        }
    }

    private fun showExitConfirmationDialog() {
        AlertDialog.Builder(this)
            .setMessage("Určitě chcete opustit aplikaci?")
            .setPositiveButton("Ano") { _, _ ->
                finish()
            }
            .setNegativeButton("Ne", null)
            .show()
    }

    @SuppressLint("SetTextI18n")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            // Logout clears the stored session and replaces whatever fragment is showing with
            // login.
            R.id.logout -> {
                app.removeUserSession()
                val loginView = LoginFragment.newInstance()
                supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, loginView)
                    .commit()
                true
            }
            R.id.toggle_test_mode -> {
                // Turning test mode on saves nothing until OK is pressed in the dialog, which is
                // prefilled with the current test URLs. Turning it off keeps those URLs so they
                // prefill the dialog next time. Either change takes effect only after a restart.
                if(!app.testInfo.isTest) {
                    createInputDialog(
                        this,
                        "Zadejte URL test serveru:",
                        listOf("Fleet Manager", "API", "Dashboard"),
                        listOf(app.testInfo.wsServerUrl, app.testInfo.apiServerUrl, app.testInfo.dashboardServerUrl),
                    ) { results ->
                        app.changeTestInfo(TestInfo(true, results[0], results[1], results[2]))
                        item.title = "Vypnout testovací režim"
                        Toast.makeText(applicationContext, "Testovací režim zapnut. Restartujte aplikaci.", Toast.LENGTH_LONG).show()
                    }
                }else{
                    app.changeTestInfo(TestInfo(false, app.testInfo.wsServerUrl, app.testInfo.apiServerUrl, app.testInfo.dashboardServerUrl))
                    item.title = "Zapnout testovací režim"
                    Toast.makeText(applicationContext, "Testovací režim vypnut. Restartujte aplikaci.", Toast.LENGTH_LONG).show()
                }
                true
            }
            R.id.open_my_solvovio -> {
                val uri = Uri.parse(app.dashboardServerUrl)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Runs each time before the menu is shown, so the toggle is hidden unless app.debugMode is
     * set, and its label matches the current test state.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)

        val testModeButton = menu.findItem(R.id.toggle_test_mode)
        testModeButton.isVisible = app.debugMode
        testModeButton.title = ((if(!app.testInfo.isTest) "Zapnout" else "Vypnout") + " testovací režim")
        return true
    }

    fun setPropertiesFromAuthResult(responseJson: JsonObject) {
        // Throws if the auth response has no devices_info object.
        this.devicesInfoJson = responseJson.get("devices_info")!!.asJsonObject
    }

    fun getPropertiesFromAuthResult(): JsonObject {
        // Throws if called before a successful /auth has stored the devices info.
        return this.devicesInfoJson!!
    }

    override fun attachBaseContext(newBase: Context?) {
        // The override is applied before super.attachBaseContext so that resources are created
        // with fontScale 1.0 from the start.
        val newOverride = Configuration(newBase?.resources?.configuration)
        newOverride.fontScale = 1.0f //Ignore the font size the user selects in the settings
        applyOverrideConfiguration(newOverride)

        super.attachBaseContext(newBase)
    }

    /**
     * An empty JSON body is posted with the stored token. A "result" of "ok" leads to the device
     * list. Any other result, or a missing one (null never equals "ok"), means the session is
     * rejected, so it is cleared and login is shown. A non-2xx status only shows an error and
     * keeps the session. commitAllowingStateLoss is used because the reply arrives asynchronously,
     * possibly after the activity state has been saved.
     */
    private fun verifyUserSession(userSession: Pair<String?, String?>) {
        sendPostRequest(
            this,
            "/auth",
            JsonObject(),
            userSession.second!!,
            errorCallback = {
                createOkDialog(this, "Error", "Server se nepodařilo kontaktovat. Jste připojeni k internetu?")
            }) { response: Response, responseString: String ->
            if(response.isSuccessful) {
                val responseJson = JsonParser.parseString(responseString).asJsonObject
                if(responseJson.get("result")?.asString == "ok") {
                    setPropertiesFromAuthResult(responseJson)
                    val scannedDevicesView = ScannedDevicesFragment.newInstance()
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, scannedDevicesView)
                        .commitAllowingStateLoss()
                }else{
                    createOkDialog(this, "Info", "Prosím zkuste se znovu přihlásit.")
                    app.removeUserSession()
                    val loginView = LoginFragment.newInstance()
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, loginView)
                        .commitAllowingStateLoss()
                }
            }else {
                createOkDialog(this, "Error", "Server vrátil chybnou odpověď! Zkuste to znovu později.")
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    fun restartScanning() {
        // Does nothing until a BluetoothHandler has been set.
        if (bluetoothHandler == null) return
        // The order is permissions, then adapter state, then the scan. After a grant the callback
        // re-enters here, so the enabled check still runs before scanning.
        if (bluetoothHandler!!.centralManager.permissionsGranted()) {
            if (!bluetoothHandler!!.centralManager.isBluetoothEnabled) {
                enableBleRequest.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            } else {
                bluetoothHandler!!.startScanning()
            }
        } else {
            requestPermissions()
        }
    }

    private fun requestPermissions() {
        val missingPermissions = bluetoothHandler!!.centralManager.missingPermissions
        // With no missing permissions, or a prompt already open, nothing is launched.
        if (missingPermissions.isNotEmpty() && !permissionRequestInProgress) {
            permissionRequestInProgress = true
            blePermissionRequest.launch(missingPermissions)
        }
    }

    override fun setContentView(@LayoutRes layoutResID: Int) {
        Timber.i("Changing view to $layoutResID")
        currentViewId = layoutResID
        super.setContentView(layoutResID)
    }
}

/**
 * Starts a fresh MainActivity in a new task and then ends the current process at once, so the
 * activity comes up in a new process.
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
    // The path is appended as given with no separator added, so "/auth" must carry its own leading
    // slash.
    val url = app.apiServerUrl + path
    val jsonString = postJson.toString()
    val body = jsonString.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

    val request = Request.Builder()
        .url(url)
        .post(body) // Use .post() for POST requests
        .apply {
            // The Authorization header is added only when a token is given; /login-style calls can
            // pass null.
            if (accessToken != null) {
                header("Authorization", "Bearer $accessToken")
            }
        }
        .build()

    // enqueue runs the call on OkHttp's threads, and both outcomes are reposted to the main looper
    // so callbacks can touch views and show dialogs.
    client.newCall(request).enqueue(object: Callback {
        override fun onFailure(call: Call, e: IOException) {
            Timber.e(e, "post error")
            Handler(Looper.getMainLooper()).post {
                errorCallback()
            }
        }

        // onResponse fires for every HTTP status, so callers must check response.isSuccessful
        // themselves. The body is read here, off the main thread, because string() blocks and the
        // body can be read only once.
        override fun onResponse(call: Call, response: Response) {
            val responseBody = response.body!!.string()
            Handler(Looper.getMainLooper()).post {
                responseCallback(response, responseBody)
            }
        }
    })
}


/**
 * The OK handler does nothing but close the dialog, and with cancelable off the user must tap OK
 * to dismiss it.
 */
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
    // The span starts after the message and the two newlines, so only linkText is clickable; for a
    // message "Ahoj" (length 4) the span runs from 6 to the end.
    spannableMessage.setSpan(clickableSpan, message.length + 2, spannableMessage.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

    // Set the message in a TextView
    val textView = TextView(context)
    textView.text = spannableMessage
    // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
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
    // The dialog is fixed to three fields, and the callback receives the values in the same order
    // as the labels.
    if (labels.size != 3 || defaultValues.size != 3) {
        throw IllegalArgumentException("Must provide exactly 3 labels and 3 default values")
    }

    val layout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(50, 30, 50, 30)
    }

    // Each step adds a label and then its field to the layout, and the EditText, as the last
    // expression, is what the list keeps, so inputs holds only the three fields.
    val inputs = List(3) { i ->
        TextView(context).apply { text = labels[i] }.also { layout.addView(it) }
        EditText(context).apply { setText(defaultValues[i]) }.also { layout.addView(it) }
    }

    AlertDialog.Builder(context)
        .setTitle(title)
        .setView(layout)
        .setPositiveButton("OK") { _, _ ->
            val results = inputs.map { it.text.toString() }
            callback(results)
        }
        .show()
}
