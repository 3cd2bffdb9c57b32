/*
 * Holds hardware details, each nullable, so any one of them may be unknown.
 */
package run.lucy.app

data class DeviceHardwareSnapshot(
    val modelName: String?,
    val cpuBrand: String?,
    val cpuCores: Int?,
    val totalMemoryBytes: Long?,
)
