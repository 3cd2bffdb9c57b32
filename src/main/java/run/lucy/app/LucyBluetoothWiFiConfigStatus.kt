/*
 * Holds a Wi-Fi configuration state with optional SSID, timestamps, password flag and message.
 */
package run.lucy.app

data class LucyBluetoothWiFiConfigStatus(
    val state: String,
    val ssid: String?,
    val startedAtMs: Long?,
    val updatedAtMs: Long?,
    val completedAtMs: Long?,
    val passwordProvided: Boolean?,
    val message: String?
)
