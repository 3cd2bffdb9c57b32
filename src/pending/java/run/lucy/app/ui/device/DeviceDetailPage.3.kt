package run.lucy.app.ui.device

import androidx.compose.runtime.Composable
import java.util.Locale

// Rows of the resource group: memory, disk, load average and uptime.
@Composable
internal fun DeviceDetailResourceSectionContent(
    resource: DeviceResourceSnapshotState?,
    state: DeviceScreenState,
) {
    DeviceDetailValueRow(
        label = "内存",
        value = formatUsedTotal(resource?.memoryTotalBytes, resource?.memoryAvailableBytes),
        tag = "deviceDetailMemoryRow",
    )
    DeviceDetailDivider()
    DeviceDetailValueRow(
        label = "存储",
        value = formatUsedTotal(resource?.diskTotalBytes, resource?.diskAvailableBytes),
        tag = "deviceDetailDiskRow",
    )
    DeviceDetailDivider()
    DeviceDetailValueRow(
        label = "1 分钟负载",
        value = resource?.loadAverage1m?.let { "%.2f".format(Locale.US, it) }
            ?: resourceFallbackValue(state),
        tag = "deviceDetailLoadAverageRow",
    )
    DeviceDetailDivider()
    DeviceDetailValueRow(
        label = "运行时间",
        value = resource?.uptimeSeconds?.let { formatUptime(it) } ?: resourceFallbackValue(state),
        tag = "deviceDetailUptimeRow",
    )
}

@Composable
private fun DeviceDetailThermalSection(state: DeviceScreenState) {
    val thermal = state.deviceInfo?.runtime?.thermal
    DeviceDetailGroup(title = "设备温度") {
        DeviceDetailValueRow(
            label = "设备温度",
            value = deviceTemperatureText(thermal, state),
            tag = "deviceDetailTemperatureRow",
        )
        DeviceDetailDivider()
        DeviceDetailValueRow(
            label = "温度状态",
            value = deviceThermalStatusText(thermal, state),
            tag = "deviceDetailThermalStatusRow",
        )
        DeviceDetailDivider()
        DeviceDetailValueRow(
            label = "温度来源",
            value = deviceThermalSourceText(thermal, state),
            tag = "deviceDetailThermalSourceRow",
        )
    }
}

@Composable
private fun DeviceDetailRuntimeNetworkSection(state: DeviceScreenState) {
    val network = state.deviceInfo?.runtime?.network
    DeviceDetailGroup(title = "数据面") {
        DeviceDetailValueRow(
            label = "数据面",
            value = deviceRealtimePathText(state.transportPathLabel),
            tag = "deviceDetailRealtimePathRow",
        )
        DeviceDetailDivider()
        DeviceDetailValueRow(
            label = "局域网 IP",
            value = deviceLanAddressText(network, state),
            tag = "deviceDetailLanAddressRow",
        )
        DeviceDetailDivider()
        DeviceDetailValueRow(
            label = "默认网卡",
            value = deviceDefaultInterfaceText(network, state),
            tag = "deviceDetailDefaultInterfaceRow",
        )
        DeviceDetailDivider()
        DeviceDetailValueRow(
            label = "接口地址",
            value = deviceInterfaceAddressText(network, state),
            tag = "deviceDetailInterfaceAddressRow",
        )
        DeviceDetailDivider()
        DeviceDetailValueRow(
            label = "Relay 配置",
            value = state.relayConfigurationLabel,
            tag = "deviceDetailRelayConfigurationRow",
        )
    }
}

@Composable
private fun DeviceDetailUpdateSection(
    state: DeviceScreenState,
    onCheckDeviceUpdate: () -> Unit,
    onApplyDeviceUpdate: () -> Unit,
) {
    // A fresh check result takes precedence over the updater reported in the device's runtime
    // info.
    val updater = state.deviceUpdateCheckState.updater ?: state.deviceInfo?.runtime?.updater
    // Either signal marks the image as managed; a null updater gives a null status, which never
    // equals "image_managed".
    val imageManaged = state.deviceInfo?.runtime?.imageManaged == true ||
        updater?.status.equals("image_managed", ignoreCase = true)
    if (imageManaged) {
        DeviceDetailCard {
            DeviceDetailIconHeader(
                icon = DeviceIconKind.Tray,
                title = "镜像更新",
                subtitle = "外部更新",
                tag = "deviceDetailImageManagedUpdateRow",
            )
            DeviceDetailDivider()
            DeviceDetailValueRow(
                label = "更新方式",
                value = imageManagedUpdateText(state.deviceInfo?.runtime),
                tag = "deviceDetailImageManagedUpdateTextRow",
            )
        }
        // Image-managed devices get only the explanation card and no check or apply controls.
        return
    }
    // Apply is enabled only from a fresh check's updater, never from the runtime fallback, so it
    // stays disabled until a check has returned an updater that allows it.
    val canApply = state.deviceUpdateCheckState.updater?.canApplyUpdate == true
    // Both buttons lock while a check or apply request is running or device info is reloading, so
    // a second request cannot start over one in flight.
    val controlsEnabled = canApply &&
        !state.deviceUpdateCheckState.loading &&
        !state.deviceUpdateApplyState.loading &&
        state.deviceInfoPhase != DeviceInfoLoadPhase.Loading
    DeviceDetailCard {
        deviceDetailUpdateSectionContent(updater, state, onCheckDeviceUpdate, controlsEnabled, onApplyDeviceUpdate)
    }
}
