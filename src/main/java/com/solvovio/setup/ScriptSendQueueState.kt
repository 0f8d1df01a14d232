/*
 * Three states of a script send queue: create by name, send a part, start sending.
 */
package com.solvovio.setup

sealed class ScriptSendQueueState {
    data class Create(val name: String) : ScriptSendQueueState()
    data class Part(val data: String) : ScriptSendQueueState()
    data class StartSending(val data: String) : ScriptSendQueueState()
}
