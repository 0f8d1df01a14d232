// The start: runs the app in Robolectric as the manifest declares it (SolvoVioApp, then the
// launcher activity) on the host's phone, against the account server stand-in on 127.0.0.1, which
// the phone's saved test settings point at. It logs in with the README's account, and prints the
// texts of each screen and writes a picture of it to target/screen-<step>.png.
// Run it with `mvn -q test -Dtest=Start`.
package com.solvovio.setup.host

import android.widget.EditText
import com.solvovio.setup.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val server = AccountServer(AccountServer.Account("demo", "demo@solvovio.example", "demo1234", 3)).start()
        Phone.useTestServers(server)
        val activity = Phone.launch()
        show("start")

        activity.findViewById<EditText>(R.id.inputUserEmailOrUsername).setText("demo")
        activity.findViewById<EditText>(R.id.inputUserPassword).setText("demo1234")
        activity.findViewById<android.view.View>(R.id.loginButton).performClick()
        Phone.await { activity.findViewById<android.view.View>(R.id.recyclerView) != null }
        Phone.idle(2000)
        show("devices")
        server.shutdown()
    }

    private fun show(name: String) {
        println("=== screen: $name")
        Phone.screenTexts().forEach { println("  $it") }
        val file = File("target/screen-$name.png")
        Phone.screenshot(file)
        println("  picture: ${file.absolutePath}")
    }
}
