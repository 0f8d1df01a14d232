/*
 * Closed set of a device's network connection kinds, including disconnected and unknown.
 */
package com.solvovio.setup

sealed class DeviceNetworkState {
    data object WiFi: DeviceNetworkState()
    data object Ethernet: DeviceNetworkState()
    data object Disconnected: DeviceNetworkState()
    data object Unknown: DeviceNetworkState()
}
