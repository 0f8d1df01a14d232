package com.solvovio.setup

import kotlinx.coroutines.CompletableDeferred

/**
 * Each subtype describes one queued request aimed at a device address and carries a
 * CompletableDeferred that a requester can await for its String result; because the class is
 * sealed, a when over these subtypes can be exhaustive without an else branch.
 */
sealed class TaskQueueState {
    abstract val address: String
    /**
     * Whoever handles the task must complete this deferred, with a value or exceptionally, or a
     * caller awaiting it stays suspended.
     */
    abstract val continuation : CompletableDeferred<String>

    /**
     * As data classes, equals and hashCode include the continuation too, so two requests for the
     * same address with different deferreds are not equal.
     */
    data class GetDeviceInfo(
        override val address: String,
        override val continuation: CompletableDeferred<String>
    ) : TaskQueueState()

    data class SendReboot(
        override val address: String,
        override val continuation: CompletableDeferred<String>
    ) : TaskQueueState()

    data class ScanWifi(
        override val address: String,
        override val continuation: CompletableDeferred<String>
    ) : TaskQueueState()

    data class GetWifiInfo(
        override val address: String,
        override val continuation: CompletableDeferred<String>
    ) : TaskQueueState()

    data class GetWifiStatus(
        override val address: String,
        override val continuation: CompletableDeferred<String>
    ) : TaskQueueState()

    data class GetEthernetStatus(
        override val address: String,
        override val continuation: CompletableDeferred<String>
    ) : TaskQueueState()

    /**
     * pass is nullable while ssid is not, so any handler must cover the null case.
     */
    data class SetupWifi(
        override val address: String,
        val ssid: String,
        val pass: String?,
        override val continuation: CompletableDeferred<String>
    ) : TaskQueueState()

    data class SetKVS(
        override val address: String,
        val key: String,
        val value: String,
        override val continuation: CompletableDeferred<String>
    ) : TaskQueueState()

    data class SetOutboundWebsocket(
        override val address: String,
        override val continuation: CompletableDeferred<String>
    ) : TaskQueueState()

    data class GetSetupInfo(
        override val address: String,
        override val continuation: CompletableDeferred<String>
    ) : TaskQueueState()

    data class SwitchToggle(
        override val address: String,
        override val continuation: CompletableDeferred<String>
    ) : TaskQueueState()

    data class FactoryReset(
        override val address: String,
        override val continuation: CompletableDeferred<String>
    ) : TaskQueueState()

    /**
     * The type puts no range on the three Ints, so any bounds check falls to the handler.
     */
    data class SetColor(
        override val address: String,
        val color: Triple<Int, Int, Int>,
        override val continuation: CompletableDeferred<String>
    ) : TaskQueueState()
}
