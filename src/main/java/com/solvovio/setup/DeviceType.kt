/*
 * Closed set of Shelly device kinds, including a ShellyUnknown case.
 */
package com.solvovio.setup

sealed class DeviceType {
    data object ShellyDin: DeviceType()
    data object ShellyRelay: DeviceType()
    data object ShellyPlug: DeviceType()
    data object ShellyUnknown: DeviceType()
}
