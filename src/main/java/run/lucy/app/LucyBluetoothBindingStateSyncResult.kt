/*
 * Result of a binding-state sync: Synced carries nothing, and Failed carries a message.
 */
package run.lucy.app

sealed class LucyBluetoothBindingStateSyncResult {
    data object Synced : LucyBluetoothBindingStateSyncResult()
    data class Failed(val message: String) : LucyBluetoothBindingStateSyncResult()
}
