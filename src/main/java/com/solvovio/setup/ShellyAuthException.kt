/*
 * Marks a failed Shelly authentication; as a CancellationException, a coroutine that throws it
 * ends as cancelled.
 */
package com.solvovio.setup

import java.util.concurrent.CancellationException

class ShellyAuthException : CancellationException {
    constructor() : super("Shelly authentication failed")

    constructor(device: String) : super("Shelly $device authentication failed")
}
