/*
 * Plain JVM tests, with no Android runtime, of Wi-Fi scan parsing, RSSI-to-strength bands and the
 * device type derived from the advertised name.
 */
package com.solvovio.setup

import org.junit.Assert.assertEquals
import org.junit.Test

class RulesTest {
    @Test
    fun `a Wi-Fi scan keeps the strongest signal per SSID, skips Shelly networks and tells secured ones`() {
        // Domov appears three times and only its -55 entry may remain; the -30 device network is
        // dropped however strong it is; auth 0 gives an open network and 3 a secured one; -55 and
        // -80 give strengths 4 and 2.
        val scan = """{"id":1,"result":{"results":[
            {"ssid":"Domov","bssid":"a","auth":3,"channel":1,"rssi":-70},
            {"ssid":"ShellyPlus1-AB","bssid":"b","auth":0,"channel":1,"rssi":-30},
            {"ssid":"Kavarna","bssid":"c","auth":0,"channel":6,"rssi":-80},
            {"ssid":"Domov","bssid":"d","auth":3,"channel":11,"rssi":-55},
            {"ssid":"Domov","bssid":"e","auth":3,"channel":11,"rssi":-90}]}}"""
        assertEquals(
            listOf(ScannedNetworksItem("Domov", true, 4, -55), ScannedNetworksItem("Kavarna", false, 2, -80)),
            parseWifiScanJsonString(scan)
        )
    }

    @Test
    fun `signal strength bands for Bluetooth and Wi-Fi`() {
        // BLE -70 is still 5 and -71 drops to 4; anything below -85 is 1.
        assertEquals(listOf(5, 5, 4, 3, 2, 1), listOf(-40, -70, -71, -80, -85, -86).map { bleRssiToStrength(it) })
        // Wi-Fi -50 is 5 and -51 already drops to 4.
        assertEquals(listOf(5, 4, 4, 3, 2, 1), listOf(-50, -51, -65, -75, -85, -86).map { wifiRssiToStrength(it) })
    }

    @Test
    fun `the device type comes from the advertised name`() {
        // A name that matches none of the known models gives ShellyUnknown.
        assertEquals(
            listOf(DeviceType.ShellyPlug, DeviceType.ShellyDin, DeviceType.ShellyRelay, DeviceType.ShellyUnknown),
            listOf("ShellyPlusPlugS-A1", "ShellyPro1-B2", "ShellyPlus1-C3", "ShellyPlus2PM-D4").map { getDeviceType(it) }
        )
    }
}
