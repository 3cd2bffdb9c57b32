/*
 * Holds software version details, a nested runtime snapshot and a refresh time, all nullable and
 * null by default.
 */
package run.lucy.app.ui.device

data class DeviceInfoSnapshotState(
    val softwareVersion: String? = null,
    val softwareBuildNumber: String? = null,
    val releasePath: String? = null,
    val versionFormat: String? = null,
    val runtime: DeviceRuntimeSnapshotState? = null,
    val refreshedAtMilliseconds: Long? = null,
)
