package run.lucy.app.ui.device

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier

@Composable
fun DeviceDetailPage(
    state: DeviceScreenState,
    onBack: () -> Unit,
    onRefreshDeviceInfo: () -> Unit,
    onCheckDeviceUpdate: () -> Unit,
    onApplyDeviceUpdate: () -> Unit,
    onRunSpeedTest: () -> Unit
) {
    // Reload the device info whenever the selected device changes.
    LaunchedEffect(state.currentDeviceId) {
        // Keyed only on currentDeviceId, so a change in hasBoundDevice alone does not rerun this;
        // it also runs on first composition, and skips the fetch when no device is bound.
        if (state.hasBoundDevice) {
            onRefreshDeviceInfo()
        }
    }
    DevicePageScaffold(
        title = "设备详情",
        testTag = "chatSettingsDeviceDetailPage",
        primaryLabel = "返回",
        onPrimary = onBack
    ) {
        item {
            // The panel gets a no-op callback here, so any action it raises does nothing on this
            // page.
            DeviceResourceMonitorPanel(state, {}, Modifier.padding(horizontal = deviceHorizontalPadding), false)
        }
        item { DeviceDetailSummarySection(state) }
        item { DeviceDetailSystemSection(state) }
        item { DeviceDetailResourceSection(state) }
        item { DeviceDetailThermalSection(state) }
        item { DeviceDetailRuntimeNetworkSection(state) }
        item { DeviceDetailUpdateSection(state, onCheckDeviceUpdate, onApplyDeviceUpdate) }
        item { DeviceDetailNetworkSection(state, onRunSpeedTest) }
        item { DeviceDetailMetadataSection(state) }
    }
}

@Composable
private fun DeviceDetailSummarySection(state: DeviceScreenState) {
    DeviceDetailGroup(title = "设备详情") {
        DeviceDetailSummaryContent(state)
    }
}
