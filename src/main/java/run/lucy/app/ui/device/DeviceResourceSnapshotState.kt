/*
 * Holds optional device resource metrics and derives percentages clamped to 0–100, with memory and
 * disk usage computed as total minus available over total.
 */
package run.lucy.app.ui.device

data class DeviceResourceSnapshotState(
    val cpuUsagePercent: Double? = null,
    val loadAverage1m: Double? = null,
    val loadAverage5m: Double? = null,
    val memoryTotalBytes: Long? = null,
    val memoryAvailableBytes: Long? = null,
    val diskTotalBytes: Long? = null,
    val diskAvailableBytes: Long? = null,
    val uptimeSeconds: Long? = null,
) {
    /**
     * False only when every metric is null, as in a default-constructed snapshot.
     */
    val hasAnyValue: Boolean
        get() = cpuUsagePercent != null ||
            loadAverage1m != null ||
            loadAverage5m != null ||
            memoryTotalBytes != null ||
            memoryAvailableBytes != null ||
            diskTotalBytes != null ||
            diskAvailableBytes != null ||
            uptimeSeconds != null

    val normalizedCpuUsagePercent: Double?
        get() = cpuUsagePercent?.coerceIn(0.0, 100.0)

    val normalizedMemoryUsagePercent: Double?
        get() = usagePercent(memoryTotalBytes, memoryAvailableBytes)

    val normalizedDiskUsagePercent: Double?
        get() = usagePercent(diskTotalBytes, diskAvailableBytes)

    private fun usagePercent(total: Long?, available: Long?): Double? {
        // A missing, zero or negative total gives null, which avoids dividing by zero.
        val totalValue = total?.takeIf { it > 0 } ?: return null
        // Available is clamped into 0..total, so total 1000 and available 250 gives 750 / 1000 *
        // 100 = 75.0, and available 1500 gives 0.0.
        val availableValue = available?.coerceIn(0, totalValue) ?: return null
        return ((totalValue - availableValue).toDouble() / totalValue.toDouble() * 100.0)
            .coerceIn(0.0, 100.0)
    }
}
