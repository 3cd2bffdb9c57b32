/*
 * Carries one emergency terminal response as a flat record in which every field except ok is
 * nullable.
 */
package run.lucy.app

data class LucyBluetoothEmergencyTerminalResult(
    val ok: Boolean,
    val requestID: String?,
    val command: String?,
    val startedAtMs: Long?,
    val completedAtMs: Long?,
    val durationMs: Int?,
    val exitCode: Int?,
    val stdout: String?,
    val stderr: String?,
    val message: String?,
    val ownerConfigured: Boolean?,
    val ownerID: String?,
    val challenge: String?,
    val shellCommand: String?,
)
