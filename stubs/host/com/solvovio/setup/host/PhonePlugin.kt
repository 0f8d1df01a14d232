// Host side: what a phone has before the app's process starts and Robolectric lacks. Runs in the
// sandbox before the Application is created (Robolectric's TestEnvironmentLifecyclePlugin).
package com.solvovio.setup.host

import android.provider.Settings
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class PhonePlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        AndroidKeyStore.install()
        // A phone always has an ANDROID_ID; this is the developers' debug phone, which SolvoVioApp recognises
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, Phone.DEBUG_ANDROID_ID)
    }
}
