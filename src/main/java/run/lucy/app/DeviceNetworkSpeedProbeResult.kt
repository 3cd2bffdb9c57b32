/*
 * Holds one probe's transport path, millisecond latency, megabit-per-second upload and download
 * rates, and byte counts.
 */
package run.lucy.app

data class DeviceNetworkSpeedProbeResult(
    val transportPath: AndroidRealtimePath,
    val latencyMilliseconds: Double,
    val uploadMegabitsPerSecond: Double,
    val downloadMegabitsPerSecond: Double,
    val uploadBytes: Int,
    val downloadBytes: Int
)
