// The start: runs the app in Robolectric as the manifest declares it (SolvoVioApp, then the
// launcher activity) on the host's phone, prints the texts that the screen shows and writes a
// picture of it to target/screen.png. Run it with `mvn -q test -Dtest=Start`.
package com.solvovio.setup.host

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
        Phone.launch()
        show("start")
    }

    private fun show(name: String) {
        println("=== screen: $name")
        Phone.screenTexts().forEach { println("  $it") }
        val file = File("target/screen-$name.png")
        Phone.screenshot(file)
        println("  picture: ${file.absolutePath}")
    }
}
