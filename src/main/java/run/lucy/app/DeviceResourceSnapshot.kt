package run.lucy.app

/**
 * Resource readings reported by a device; every field is null when not reported.
 */
data class DeviceResourceSnapshot(
    val cpuUsagePercent: Double?,
    val loadAverage1m: Double?,
    val loadAverage5m: Double?,
    val memoryTotalBytes: Long?,
    val memoryAvailableBytes: Long?,
    val diskTotalBytes: Long?,
    val diskAvailableBytes: Long?,
    val uptimeSeconds: Long?,
)
