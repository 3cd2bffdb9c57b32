package run.lucy.app

/**
 * Runtime details from a device's `device.info` reply; every part may be absent.
 */
internal data class DeviceRuntimeSnapshot(
    val system: DeviceSystemSnapshot?,
    val hardware: DeviceHardwareSnapshot?,
    val resources: DeviceResourceSnapshot?,
    val thermal: DeviceThermalSnapshot?,
    val network: DeviceNetworkSnapshot?,
    val updater: DeviceUpdaterSnapshot?,
    val distributionName: String?,
    val imageManaged: Boolean?,
    val distributionImage: String?,
    val distributionImageTag: String?,
    val distributionPlatform: String?,
)
