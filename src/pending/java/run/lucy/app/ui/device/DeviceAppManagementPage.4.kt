package run.lucy.app.ui.device

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun DeviceAppDetailPage(
    state: DeviceAppRecordState?,
    appId: String,
    deviceState: DeviceScreenState,
    onBack: () -> Unit,
    onRefreshDeviceApps: () -> Unit,
    onSetRemoteTerminalCapability: (Boolean) -> Unit,
    onSetHermesAllPermissions: (Boolean, String) -> Unit,
    onRunOperation: (DeviceAppRecordState, DeviceAppOperationState) -> Unit,
) {
    // The title falls back to a fixed label when there is no record.
    DevicePageScaffold(
        title = state?.effectiveDisplayName ?: "应用详情",
        testTag = "chatSettingsDeviceAppDetailPage",
        parentLabel = "应用中心",
        onParent = onBack,
    ) {
        // A null state means the device returned no record for appId, so appId is used only in
        // this message, and refreshing is the one action offered.
        if (state == null) {
            item {
                DeviceAppsMessagePanel(
                    title = "未找到该应用",
                    message = "设备端未返回 $appId 的应用记录，可能已卸载或尚未刷新。",
                    kind = DeviceIconKind.Info,
                    actionLabel = "刷新",
                    onAction = onRefreshDeviceApps,
                )
            }
        } else {
            item {
                // The card only reports an operation, so this lambda pairs it with the non-null
                // record captured here before passing it up.
                DeviceAppCard(
                    app = state,
                    hasRemoteTerminalCapability = deviceState.hasRemoteTerminalCapability,
                    lifecycleState = deviceState.deviceAppLifecycleState,
                    capabilityState = deviceState.deviceTerminalCapabilityState,
                    privilegeState = deviceState.hermesPrivilegeActionState,
                    canSetRemoteTerminalCapability = deviceState.canSetRemoteTerminalCapability,
                    remoteTerminalCapabilityUnavailableMessage =
                        deviceState.remoteTerminalCapabilityUnavailableMessage,
                    onSetRemoteTerminalCapability = onSetRemoteTerminalCapability,
                    onSetHermesAllPermissions = onSetHermesAllPermissions,
                    onRunOperation = { operation -> onRunOperation(state, operation) },
                )
            }
        }
    }
}

@Composable
private fun DeviceAppsSummaryPanel(
    state: DeviceScreenState,
    onRefreshDeviceApps: () -> Unit,
) {
    // Only horizontal padding is applied, so the panel's spacing above and below comes from its
    // container.
    DeviceGlassPanel(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = deviceHorizontalPadding, vertical = 0.dp),
        cornerRadius = 18.dp,
    ) {
        deviceAppsSummaryPanelLambda0(state, onRefreshDeviceApps)
    }
}
