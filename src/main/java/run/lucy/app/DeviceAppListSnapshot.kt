/*
 * Holds a list of app records and the time they were refreshed.
 */
package run.lucy.app

data class DeviceAppListSnapshot(
    val apps: List<DeviceAppRecord>,
    val refreshedAtMilliseconds: Long,
)
