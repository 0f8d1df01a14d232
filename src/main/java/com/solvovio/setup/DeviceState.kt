/*
 * Closed set of device states covering setup progress, connection outcome and a device-side error;
 * being sealed lets when-expressions over it be exhaustive.
 */
package com.solvovio.setup

sealed class DeviceState {
    data object ReadyForSetup: DeviceState()
    data object SetupFinishedUpToDate: DeviceState()
    data object SetupFinishedUpdateAvailable: DeviceState()

    data object Connected: DeviceState()
    data object NotConnected: DeviceState()
    data object ConnectFailed: DeviceState()

    data object OnDeviceError: DeviceState()
}
