/*
 * Holds one scanned network's SSID, security flag, strength and RSSI.
 */
package com.solvovio.setup

data class ScannedNetworksItem(
    var ssid: String,
    var security: Boolean,
    var strength: Int,
    var rssi: Int
)
