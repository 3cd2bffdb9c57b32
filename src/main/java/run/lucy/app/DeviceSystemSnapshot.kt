package run.lucy.app

/**
 * Operating system details reported by a device; every field may be missing.
 */
data class DeviceSystemSnapshot(
    val displayVersion: String?,
    val osName: String?,
    val osVersion: String?,
    val kernelName: String?,
    val kernelRelease: String?,
    val kernelVersion: String?,
    val hostName: String?,
    val architecture: String?,
)
