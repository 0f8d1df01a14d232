/*
 * Lets code outside the class start the next queued task.
 */
package com.solvovio.setup

suspend fun BluetoothHandler.characteristicUpdate() {
    nextTaskQueue()
}
