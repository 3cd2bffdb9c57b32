/*
 * Bundles version data from an update check with a nested updater snapshot; every field is
 * nullable.
 */
package run.lucy.app

internal data class DeviceUpdateCheckSnapshot(
    val softwareVersion: String?,
    val softwareBuildNumber: String?,
    val releasePath: String?,
    val versionFormat: String?,
    val updater: DeviceUpdaterSnapshot?,
    val checkedAtMilliseconds: Long?,
)
