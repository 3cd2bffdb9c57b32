/*
 * Pairs a changed app record with the time the action was requested.
 */
package run.lucy.app

data class DeviceAppLifecycleResult(
    val record: DeviceAppRecord,
    val requestedAtMilliseconds: Long,
)
