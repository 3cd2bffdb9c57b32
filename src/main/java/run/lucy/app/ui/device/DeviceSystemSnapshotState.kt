package run.lucy.app.ui.device

/**
 * Operating system facts the device reported; each field is null when the device left it out.
 */
data class DeviceSystemSnapshotState(
    val displayVersion: String? = null,
    val osName: String? = null,
    val osVersion: String? = null,
    val kernelName: String? = null,
    val kernelRelease: String? = null,
    val kernelVersion: String? = null,
    val hostName: String? = null,
    val architecture: String? = null,
)
