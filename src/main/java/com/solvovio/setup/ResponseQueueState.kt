/*
 * Holds a deferred value that is completed with a String response.
 */
package com.solvovio.setup

import kotlinx.coroutines.CompletableDeferred

data class ResponseQueueState(
    val continuation: CompletableDeferred<String>,
)
