/*
 * Marks a Shelly RPC method that was not found, optionally naming the device and method; as a
 * CancellationException it cancels the throwing coroutine.
 */
package com.solvovio.setup

import java.util.concurrent.CancellationException

class ShellyNotExistsException : CancellationException {
    constructor() : super("Shelly method not found failed")

    constructor(device: String, method: String) : super("Shelly $device method '$method' not found failed")
}
