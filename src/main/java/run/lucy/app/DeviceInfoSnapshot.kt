/*
 * Holds nullable software version, release and runtime details plus a millisecond refresh
 * timestamp.
 */
package run.lucy.app

internal data class DeviceInfoSnapshot(
    val softwareVersion: String?,
    val softwareBuildNumber: String?,
    val releasePath: String?,
    val versionFormat: String?,
    val runtime: DeviceRuntimeSnapshot?,
    val refreshedAtMilliseconds: Long?
)
