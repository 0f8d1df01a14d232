// Host side: what a phone has before the app's process starts and Robolectric lacks. Runs in the
// sandbox before the Application is created (Robolectric's TestEnvironmentLifecyclePlugin).
package com.solvovio.setup.host

import android.provider.Settings
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class PhonePlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        AndroidKeyStore.install()
        if (System.getSecurityManager() !is NoExit) System.setSecurityManager(NoExit())
        // A phone always has an ANDROID_ID; this is the developers' debug phone, which SolvoVioApp recognises
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, Phone.DEBUG_ANDROID_ID)
    }
}

/**
 * Refuses the app's own ends of the process (System.exit, Runtime.exit), which on a phone end only
 * the app, but here would end the whole test JVM; everything else is allowed.
 */
class NoExit : SecurityManager() {
    /**
     * Grants every permission, unlike SecurityManager's own checkPermission, which consults the
     * access policy.
     */
    override fun checkPermission(perm: java.security.Permission?) {}
    override fun checkPermission(perm: java.security.Permission?, context: Any?) {}
    override fun checkExit(status: Int) {
        if (Thread.currentThread().stackTrace.any { it.className.startsWith("com.solvovio.setup.") && !it.className.startsWith("com.solvovio.setup.host.") }) {
            throw SecurityException("the app ended its process ($status)")
        }
    }
}
