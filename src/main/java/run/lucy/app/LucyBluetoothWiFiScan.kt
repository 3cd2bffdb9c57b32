/*
 * Holds one page of scanned Wi-Fi networks; cursor, nextCursor, hasMore and total describe its
 * paging.
 */
package run.lucy.app

data class LucyBluetoothWiFiScan(
    val scanID: String? = null,
    val updatedAtMs: Long?,
    val source: String? = null,
    val cursor: Int = 0,
    val nextCursor: Int = 0,
    val hasMore: Boolean = false,
    val total: Int = 0,
    val networks: List<LucyBluetoothWiFiScanNetwork>
)
