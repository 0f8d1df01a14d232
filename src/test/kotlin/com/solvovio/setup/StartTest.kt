/*
 * Launches the app fresh under Robolectric and checks that the action bar shows with its title,
 * the login fragment fills the fragment container and the login button is on screen.
 */
package com.solvovio.setup

import com.solvovio.setup.host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun `with no stored session the app starts on the login form under its action bar`() {
        val activity = Phone.launch() as MainActivity

        assertTrue(activity.supportActionBar!!.isShowing)
        // The title must match exactly, with its two leading spaces.
        assertEquals("  Nastavení Zařízení", activity.supportActionBar!!.title)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is LoginFragment)
        assertTrue(activity.findViewById<android.view.View>(R.id.loginButton).isShown)
    }
}
