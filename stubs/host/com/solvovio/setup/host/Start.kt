// The start: runs the app in Robolectric as the manifest declares it (SolvoVioApp, then the
// launcher activity) on the host's phone, against the account server stand-in on 127.0.0.1, which
// the phone's saved test settings point at, with two Shelly stand-ins in range: a plug on Wi-Fi
// that the account owns and a Pro1 on Ethernet. It logs in with the README's account, allows the
// Bluetooth permissions and turns Bluetooth on as a user would, sets up the plug, and prints the texts of each screen and writes a picture of it to target/screen-<step>.png.
// Run it with `mvn -q test -Dtest=Start`.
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
        val server = AccountServer(AccountServer.Account("demo", "demo@solvovio.example", "demo1234", 3)).start()
        server.own("demo", "shellyplusplugs-a8032ab11111", "Obývák", "PlusPlugS")
        Phone.useTestServers(server)
        val home = ShellyDevice.Network("Domácí WiFi", "heslo1234", -55)
        val networks = listOf(home, ShellyDevice.Network("Kavárna", null, -70), ShellyDevice.Network("Soused", "tajne", -84))
        ShellyDevice("ShellyPlusPlugS-A8032AB11111", "A8:03:2A:B1:11:11", -66, networks).apply { joinWifi(home.ssid) }.placeInRange()
        ShellyDevice("ShellyPro1-A8032AB22222", "A8:03:2A:B2:22:22", -78, networks, ethernet = true, cableIp = "192.0.2.20").placeInRange()
        val activity = Phone.launch()
        show("start")

        Phone.openDeviceList("demo", "demo1234", activity)
        Phone.await { Phone.screenTexts().count { it == "Nastavit Zařízení" } == 2 && Phone.screenTexts().count { it.contains("dBm") } == 2 }
        show("devices")

        Phone.tap("Nastavit Zařízení", row = "Obývák")
        Phone.await(stepMillis = 20) { "Zařízení úspěšně připojeno k SolvoVio cloudu!" in Phone.screenTexts() }
        Phone.await { Phone.screenTexts().any { it.startsWith("(toast) Připojeno") } }
        show("setup")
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
