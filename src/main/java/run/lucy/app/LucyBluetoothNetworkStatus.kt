/*
 * Holds an immutable network status snapshot: an overall string, optional primary, ethernet and
 * wifi entries, and the full interface list.
 */
package run.lucy.app

data class LucyBluetoothNetworkStatus(
    val updatedAtMs: Long?,
    val overall: String,
    val primary: LucyBluetoothNetworkInterface?,
    val ethernet: LucyBluetoothNetworkInterface?,
    val wifi: LucyBluetoothNetworkInterface?,
    val interfaces: List<LucyBluetoothNetworkInterface>,
    val lastWiFiConfig: LucyBluetoothWiFiConfigStatus?
)
