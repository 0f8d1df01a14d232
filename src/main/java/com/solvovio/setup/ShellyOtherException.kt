/*
 * Marks any other failed Shelly RPC, optionally naming the device and error text; as a
 * CancellationException it cancels the throwing coroutine.
 */
package com.solvovio.setup

import java.util.concurrent.CancellationException

class ShellyOtherException : CancellationException {
    constructor() : super("Shelly RPC failed")

    constructor(device: String, errorString: String) : super("Shelly $device RPC failed: $errorString")
}
