/*
 * Records whether a connection exists, plus an optional latest code, bind info, last sync request
 * ID and update time.
 */
package run.lucy.app

data class LucyBluetoothPairingState(
    val connected: Boolean,
    val latestOTP: LucyBluetoothPairingOTP?,
    val bindInfo: LucyBluetoothBindInfo?,
    val lastSyncRequestID: String?,
    val updatedAtMs: Long?
)
