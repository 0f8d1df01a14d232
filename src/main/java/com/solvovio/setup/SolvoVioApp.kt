/*
 * Sets up app-wide state at startup: logging, the global exception handler, an encrypted
 * preferences store for the login session, and the server URLs. onCreate opens the encrypted store
 * first, then sets debugMode from the device ID. Only in debug mode are test settings read from
 * plain preferences, and applyTestMode copies either those or fixed production URLs into the
 * public lateinit fields. The session methods read and write the encrypted store, so they rely on
 * one of the creation attempts in onCreate having succeeded.
 */
package com.solvovio.setup

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import timber.log.Timber

class SolvoVioApp : Application() {
    // dynamically configured urls
    lateinit var apiServerUrl: String
    /**
     * Like the other URL fields, this is assigned only in applyTestMode, so reading it before
     * onCreate has run throws UninitializedPropertyAccessException.
     */
    lateinit var dashboardServerUrl: String
    lateinit var wsServerUrl: String
    // User session encryption data
    private lateinit var masterKeyAlias: String
    private lateinit var userSessionSharedPreferences: SharedPreferences
    // debug mode
    var debugMode: Boolean = false
    /**
     * Holds either the stored test settings or a default with isTest false; changeTestInfo
     * replaces it.
     */
    lateinit var testInfo: TestInfo

    override fun onCreate() {
        super.onCreate()

        // initialize debug tree
        Timber.plant(Timber.DebugTree())

        // Initialize the global exception handler
        GlobalExceptionHandler.initialize(this)

        // initialize Shared Preferences encryption
        var sharedPreferencesFileOk = false
        // create master key
        masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        // setup shared preferences for user session, trying a new file name on each failure
        for (i in 0 until 20) {
            // Each attempt uses a new file name, SolvoVioUserSession0 through
            // SolvoVioUserSession19, so a file that fails to open is skipped rather than retried.
            try {
                userSessionSharedPreferences = EncryptedSharedPreferences.create(
                    "SolvoVioUserSession$i",
                    masterKeyAlias,
                    applicationContext,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
                // The loop stops at the first file that opens, and later attempts never run.
                sharedPreferencesFileOk = true
                break
            } catch (e: Exception) {
                Timber.e(e, "Error creating EncryptedSharedPreferences for session $i")

                // The when only chooses the warning text; every exception type moves on to the
                // next index.
                e.let {
                    when (it) {
                        is InvalidProtocolBufferException -> {
                            Timber.w("InvalidProtocolBufferException: ${it.message}")
                        }

                        is SecurityException -> {
                            Timber.w("SecurityException: ${it.message}")
                        }

                        else -> {
                            Timber.w("Unexpected exception: ${it.message}")
                        }
                    }
                }
            }
        }
        // Startup continues even after all 20 attempts fail, leaving userSessionSharedPreferences
        // uninitialized.
        if (!sharedPreferencesFileOk) {
            Timber.e("Failed to create EncryptedSharedPreferences after 20 attempts")
        }

        // set debug mode if testing
        val androidID = Settings.Secure.getString(
            applicationContext.contentResolver,
            Settings.Secure.ANDROID_ID
        ).toString()
        // Debug mode is on only when the device ID equals this one fixed value.
        debugMode = (androidID == "062e51a8d120bf61")
        testInfo = if (debugMode) {
            loadTestInfo()
        } else {
            // These empty URLs are never used, because isTest is false and applyTestMode takes the
            // production branch.
            TestInfo(false, "", "", "")
        }
        // Must run after testInfo is assigned, since it reads testInfo.isTest.
        applyTestMode()
    }

    // Function to save user session
    fun saveUserSession(username: String, securityToken: String) {
        // Each key gets its own editor and apply() call, so these are two separate asynchronous
        // writes, though the in-memory values update at once.
        userSessionSharedPreferences.edit().putString("username", username).apply()
        userSessionSharedPreferences.edit().putString("security_token", securityToken).apply()
    }
    // Function to get user session
    fun getUserSession(): Pair<String?, String?> {
        // A key that was never saved, or has been removed, comes back as null in the pair.
        val username = userSessionSharedPreferences.getString("username", null)
        val securityToken = userSessionSharedPreferences.getString("security_token", null)
        return Pair(username, securityToken)
    }
    // Function to remove user session
    fun removeUserSession() {
        // The token is removed only when a username is stored.
        if (userSessionSharedPreferences.contains("username")) {
            userSessionSharedPreferences.edit().remove("username").apply()
            userSessionSharedPreferences.edit().remove("security_token").apply()
        }
    }

    private fun loadTestInfo(): TestInfo {
        val sharedPref = applicationContext.getSharedPreferences("SolvoVioAppPreferences", Context.MODE_PRIVATE)
        // is_test defaults to false, so even in debug mode the production URLs are used until
        // changeTestInfo stores true.
        val isTest = sharedPref.getBoolean("is_test", false)
        val wsServerUrl = sharedPref.getString("ws_server_url", "ws://test.fleet.devicehub.example/shelly").toString()
        val apiServerUrl = sharedPref.getString("api_server_url", "https://test.api.devicehub.example").toString()
        val dashboardServerUrl = sharedPref.getString("dashboard_server_url", "https://test.dashboard.devicehub.example").toString()
        return TestInfo(isTest, wsServerUrl, apiServerUrl, dashboardServerUrl)
    }

    fun changeTestInfo(testInfo: TestInfo) {
        val sharedPref = applicationContext.getSharedPreferences("SolvoVioAppPreferences", Context.MODE_PRIVATE)
        with (sharedPref.edit()) {
            putBoolean("is_test", testInfo.isTest)
            putString("ws_server_url", testInfo.wsServerUrl)
            putString("api_server_url", testInfo.apiServerUrl)
            putString("dashboard_server_url", testInfo.dashboardServerUrl)
            apply()
        }
        // applyTestMode is not called here, so the URL fields keep their values until the next
        // onCreate.
        this.testInfo = testInfo
    }

    private fun applyTestMode() {
        if (testInfo.isTest) {
            apiServerUrl = testInfo.apiServerUrl
            // For websocket server in test mode:
            wsServerUrl = testInfo.wsServerUrl
            dashboardServerUrl = testInfo.dashboardServerUrl
        } else {
            apiServerUrl = "https://api.devicehub.example"
            // For websocket server in production mode:
            wsServerUrl = "wss://fleet.devicehub.example/shelly"
            dashboardServerUrl = "https://dashboard.devicehub.example"
        }
    }
}
