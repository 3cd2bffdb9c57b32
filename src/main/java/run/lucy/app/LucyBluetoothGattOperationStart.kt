/*
 * Outcomes of starting a GATT operation: awaiting a callback, already completed, or failed.
 */
package run.lucy.app

internal enum class LucyBluetoothGattOperationStart {
    AwaitingCallback,
    Completed,
    Failed,
}
