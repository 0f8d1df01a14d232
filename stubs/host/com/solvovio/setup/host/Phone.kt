// Host side: the phone that the start and the tests run the app on, in Robolectric. It does what a
// phone does around the app (process start, the launcher's tap, going to the home screen and back,
// time passing, a restart) and reads back what the screen shows.
package com.solvovio.setup.host

import android.app.Activity
import android.app.Application
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.solvovio.setup.R
import com.solvovio.setup.SolvoVioApp
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import timber.log.Timber

object Phone {
    const val DEBUG_ANDROID_ID = "062e51a8d120bf61"

    val app: SolvoVioApp get() = RuntimeEnvironment.getApplication() as SolvoVioApp

    private var started: Application? = null

    /**
     * A start of the app's process, as a phone does it: FirebaseInitProvider, declared in the
     * manifest, runs first (the phone binds the declared SessionLifecycleService when asked to),
     * then the Application starts, on the data that it stored before.
     */
    @Suppress("UNCHECKED_CAST")
    fun restart() {
        FirebaseApp.clearInstancesForTest()
        val sessions = ComponentName(app, "com.google.firebase.sessions.SessionLifecycleService")
        val service = Robolectric.buildService(Class.forName(sessions.className) as Class<Service>).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(sessions, service.onBind(Intent().setComponent(sessions)))
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.solvovio.setup.firebaseinitprovider")
        Timber.uprootAll()
        // Unlike a real process start, onCreate runs again on the same Application object in the
        // same JVM, so static state outside FirebaseApp survives.
        app.onCreate()
        started = app
    }

    /** The developers' test settings saved on the phone, as the test mode dialog saves them, then a restart. */
    fun useTestServers(server: AccountServer, apiUrl: String = server.apiUrl, wsUrl: String = server.wsUrl) {
        app.getSharedPreferences("SolvoVioAppPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("is_test", true)
            .putString("ws_server_url", wsUrl)
            .putString("api_server_url", apiUrl)
            .putString("dashboard_server_url", server.dashboardUrl)
            .commit()
        restart()
    }

    /** The launcher's tap: the activity that the manifest declares as launcher, started and shown. */
    @Suppress("UNCHECKED_CAST")
    fun launch(): Activity {
        if (started !== app) restart()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        idle()
        return activity
    }

    /** The user fills in the login form and taps its button. */
    fun logIn(activity: Activity, user: String, password: String) {
        activity.findViewById<EditText>(R.id.inputUserEmailOrUsername).setText(user)
        activity.findViewById<EditText>(R.id.inputUserPassword).setText(password)
        activity.findViewById<View>(R.id.loginButton).performClick()
    }

    /** The user starts the app, logs in, allows the Bluetooth permissions and turns Bluetooth on. */
    fun openDeviceList(user: String, password: String, activity: Activity = launch()): Activity {
        logIn(activity, user, password)
        await { activity.findViewById<View>(R.id.recyclerView) != null }
        allowPermissions(activity)
        turnOnBluetooth(activity)
        return activity
    }

    /** The message of the dialog on top, if one shows. */
    fun dialogMessage(): String? = windows().drop(1).lastOrNull()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** The user allows what the app's permission dialog asks for. */
    fun allowPermissions(activity: Activity) {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        idle()
    }

    /** The user agrees to the app's request to turn Bluetooth on, and the phone turns it on. */
    fun turnOnBluetooth(activity: Activity) {
        val request = shadowOf(activity).nextStartedActivityForResult ?: return
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        idle()
    }

    /** The user leaves the app for the home screen until the condition holds, then comes back to it. */
    fun awayUntil(activity: Activity, condition: () -> Boolean): Boolean {
        val phone = InstrumentationRegistry.getInstrumentation()
        phone.callActivityOnPause(activity)
        phone.callActivityOnStop(activity)
        val held = await(condition = condition)
        idle(1000)
        phone.callActivityOnRestart(activity)
        phone.callActivityOnStart(activity)
        phone.callActivityOnResume(activity)
        return held
    }

    /** Lets the main thread run what is due, and time pass by the given milliseconds. */
    fun idle(millis: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /**
     * Lets time pass until the condition holds, stepMillis of the phone's time per 20 ms on the host
     * (20 keeps the phone at the pace of the devices and servers, whose threads run meanwhile).
     */
    fun await(seconds: Long = 20, stepMillis: Long = 100, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            idle(stepMillis)
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }

    /** The windows on screen, the activity's first, dialogs after it. */
    fun windows(): List<View> =
        ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").filter { it.isShown }

    /** The texts that the screen shows, window by window, with the latest toast. */
    fun screenTexts(): List<String> = windows().flatMap { views(it) }.filterIsInstance<TextView>()
        .filter { it.text.isNotEmpty() || it.hint != null }.map { if (it.text.isNotEmpty()) it.text.toString() else "[${it.hint}]" } +
        listOfNotNull(ShadowToast.getTextOfLatestToast()?.let { "(toast) $it" })

    /** The texts of each row of the list on screen. */
    fun rows(): List<List<String>> = windows().flatMap { window -> views(window).filterIsInstance<RecyclerView>() }
        .flatMap { list -> (0 until list.childCount).map { i -> views(list.getChildAt(i)).texts() } }

    /** The user taps the view that shows the text, in the list row that shows `row` when given. */
    fun tap(text: String, row: String? = null) {
        val scope = if (row == null) windows().reversed() else
            windows().flatMap { views(it).filterIsInstance<RecyclerView>() }.flatMap { list -> (0 until list.childCount).map { list.getChildAt(it) } }
                .filter { row in views(it).texts() }
        val view = scope.flatMap { views(it) }.first { it is TextView && it.text.toString().equals(text, ignoreCase = true) }
        generateSequence(view) { it.parent as? View }.first { it.isClickable }.performClick()
        idle()
    }

    private fun views(root: View): List<View> =
        if (!root.isShown) emptyList() else listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun List<View>.texts() = filterIsInstance<TextView>().filter { it.text.isNotEmpty() }.map { it.text.toString() }

    /** Draws the screen, dialogs centred over the activity, into a PNG file. */
    fun screenshot(file: File) {
        val views = windows()
        val base = views.first()
        val bitmap = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        base.draw(canvas)
        for (view in views.drop(1)) {
            canvas.drawColor(0x66000000)
            canvas.save()
            canvas.translate((base.width - view.width) / 2f, (base.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
