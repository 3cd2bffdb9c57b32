/*
 * Hardware details that all default to null, so a snapshot needs no arguments.
 */
package run.lucy.app.ui.device

data class DeviceHardwareSnapshotState(
    val modelName: String? = null,
    val cpuBrand: String? = null,
    val cpuCores: Int? = null,
    val totalMemoryBytes: Long? = null,
)
