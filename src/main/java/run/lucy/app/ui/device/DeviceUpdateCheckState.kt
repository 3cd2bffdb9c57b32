/*
 * Immutable state of a device update check; every field defaults to false or null, so an empty
 * instance needs no arguments.
 */
package run.lucy.app.ui.device

data class DeviceUpdateCheckState(
    val loading: Boolean = false,
    val errorMessage: String? = null,
    val softwareVersion: String? = null,
    val softwareBuildNumber: String? = null,
    val releasePath: String? = null,
    val versionFormat: String? = null,
    val updater: DeviceUpdaterSnapshotState? = null,
    val checkedAtMilliseconds: Long? = null
)
