package run.lucy.app.ui.device

/**
 * What the device reported about its runtime; every part is null until the device has sent it.
 */
data class DeviceRuntimeSnapshotState(
    val system: DeviceSystemSnapshotState? = null,
    val hardware: DeviceHardwareSnapshotState? = null,
    val resources: DeviceResourceSnapshotState? = null,
    val thermal: DeviceThermalSnapshotState? = null,
    val network: DeviceNetworkSnapshotState? = null,
    val updater: DeviceUpdaterSnapshotState? = null,
    val distributionName: String? = null,
    val imageManaged: Boolean? = null,
    val distributionImage: String? = null,
    val distributionImageTag: String? = null,
    val distributionPlatform: String? = null,
)
