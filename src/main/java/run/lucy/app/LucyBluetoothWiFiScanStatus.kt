/*
 * Holds one reported scan status snapshot, with a scanning flag derived only from the status
 * string.
 */
package run.lucy.app

data class LucyBluetoothWiFiScanStatus(
    val status: String,
    val scanID: String?,
    val updatedAtMs: Long?,
    val startedAtMs: Long?,
    val source: String?,
    val total: Int,
    val nextRefreshAllowedAtMs: Long?,
    val error: String?,
) {
    /**
     * Matching ignores case, so "Running" counts as scanning, while any other status, including
     * empty, does not.
     */
    val isScanning: Boolean
        get() = status.equals("scanning", ignoreCase = true) ||
            status.equals("refreshing", ignoreCase = true) ||
            status.equals("running", ignoreCase = true)
}
