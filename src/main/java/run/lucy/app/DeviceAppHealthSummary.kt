/*
 * Combines an overall status and message with per-check results and an optional check time.
 */
package run.lucy.app

data class DeviceAppHealthSummary(
    val status: String,
    val message: String,
    val checks: List<DeviceAppHealthCheckResult>,
    val checkedAtMilliseconds: Long?,
)
