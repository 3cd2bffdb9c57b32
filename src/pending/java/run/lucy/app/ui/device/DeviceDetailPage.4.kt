package run.lucy.app.ui.device

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A null updater still renders every row, using the fallback values.
 */
@Composable
internal fun DeviceDetailUpdateSectionContent(
    updater: DeviceUpdaterSnapshotState?,
    state: DeviceScreenState,
    onCheckUpdate: () -> Unit,
    applyEnabled: Boolean,
    onApplyUpdate: () -> Unit,
) {
    DeviceDetailIconHeader(
        kind = DeviceIconKind.Upload,
        title = "设备更新",
        status = updaterStatusText(updater),
        tag = "deviceDetailUpdateStatusRow",
    )
    DeviceDetailDivider()
    // The current version falls back from the updater snapshot to the device info's software
    // version, and shows the placeholder only when both are null.
    DeviceDetailValueRow(
        label = "当前版本",
        value = updater?.currentVersion ?: state.deviceInfo?.softwareVersion ?: "待检查",
        tag = "deviceDetailUpdateCurrentVersionRow",
    )
    DeviceDetailDivider()
    DeviceDetailValueRow(
        label = "可用版本",
        value = updater?.availableVersion ?: "暂无",
        tag = "deviceDetailUpdateAvailableVersionRow",
    )
    // Each optional row brings its own divider, so a null value leaves no stray divider behind.
    updater?.detail?.let { detail ->
        DeviceDetailDivider()
        DeviceDetailValueRow(
            label = "说明",
            value = detail,
            tag = "deviceDetailUpdateDetailRow",
        )
    }
    // The check error and the apply error are separate rows, so both can show at once.
    state.deviceUpdateCheckState.errorMessage?.let { error ->
        DeviceDetailDivider()
        DeviceDetailErrorRow(error)
    }
    state.deviceUpdateApplyState.errorMessage?.let { error ->
        DeviceDetailDivider()
        DeviceDetailErrorRow(error)
    }
    state.deviceUpdateApplyState.message?.let { message ->
        DeviceDetailDivider()
        DeviceDetailValueRow(
            label = "更新请求",
            value = message,
            tag = "deviceDetailUpdateApplyMessageRow",
        )
    }
    DeviceDetailDivider()
    // Both buttons take weight 1f, so they split the row width equally.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = deviceTokens.listRowHorizontalPadding,
                vertical = scaledDeviceLayoutSize(12.dp, 10.dp, 12.dp),
            ),
        horizontalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(10.dp, 8.dp, 10.dp)),
        verticalAlignment = Alignment.Top,
    ) {
        // Checking is blocked while either a check or an update is running.
        DeviceDetailActionButton(
            label = if (state.deviceUpdateCheckState.loading) "检查中" else "检查更新",
            iconKind = DeviceIconKind.Refresh,
            primary = false,
            enabled = !state.deviceUpdateCheckState.loading && !state.deviceUpdateApplyState.loading,
            loading = state.deviceUpdateCheckState.loading,
            tag = "deviceDetailCheckUpdateButton",
            modifier = Modifier.weight(1f),
            onClick = onCheckUpdate,
        )
        // Unlike the check button, this one does not look at either loading flag here; whether it
        // can be pressed rests only on the caller's applyEnabled.
        DeviceDetailActionButton(
            label = if (state.deviceUpdateApplyState.loading) "更新中" else "更新设备",
            iconKind = DeviceIconKind.Upload,
            primary = true,
            enabled = applyEnabled,
            loading = state.deviceUpdateApplyState.loading,
            tag = "deviceDetailApplyUpdateButton",
            modifier = Modifier.weight(1f),
            onClick = onApplyUpdate,
        )
    }
}

@Composable
private fun DeviceDetailNetworkSection(
    state: DeviceScreenState,
    onRunSpeedTest: () -> Unit,
) {
    DeviceDetailCard {
        DeviceDetailNetworkSectionContent(
            state = state,
            onRunSpeedTest = onRunSpeedTest,
        )
    }
}
