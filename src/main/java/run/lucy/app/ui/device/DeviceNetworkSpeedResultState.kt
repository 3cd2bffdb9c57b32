/*
 * Holds one speed-test result: a path label, latency, upload and download rates.
 */
package run.lucy.app.ui.device

data class DeviceNetworkSpeedResultState(
    val pathLabel: String,
    val latencyMilliseconds: Double,
    val uploadMegabitsPerSecond: Double,
    val downloadMegabitsPerSecond: Double,
)
