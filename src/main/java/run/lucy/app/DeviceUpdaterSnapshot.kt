/*
 * Updater status and version strings, nested inside DeviceUpdateCheckSnapshot; all are nullable.
 */
package run.lucy.app

internal data class DeviceUpdaterSnapshot(
    val status: String?,
    val currentVersion: String?,
    val availableVersion: String?,
    val channel: String?,
    val detail: String?,
)
