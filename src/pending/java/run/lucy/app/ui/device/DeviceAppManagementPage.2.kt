package run.lucy.app.ui.device

import androidx.compose.runtime.Composable
import java.util.Locale

@Composable
private fun DeviceAppListPage(
    state: DeviceScreenState,
    onBack: () -> Unit,
    onRefreshDeviceApps: () -> Unit,
    onOpenApp: (DeviceAppRecordState) -> Unit
) {
    DevicePageScaffold("应用中心", "chatSettingsDeviceAppsPage", backLabel = "返回", onBack = onBack) {
        item { DeviceAppsSummaryPanel(state = state, onRefresh = onRefreshDeviceApps) }
        when (state.deviceAppListState.phase) {
            // Idle has no view of its own and shows the loading row until a fetch settles.
            DeviceAppListPhase.Idle, DeviceAppListPhase.Loading -> item { DevicePageLoadingRow("正在读取设备应用列表") }
            DeviceAppListPhase.Failed -> item {
                DeviceAppsMessagePanel(
                    title = "应用列表不可用",
                    message = state.deviceAppListState.errorMessage ?: "设备应用列表暂时不可用，请稍后重试。",
                    kind = DeviceIconKind.Warning,
                    actionLabel = "重新加载",
                    onAction = onRefreshDeviceApps
                )
            }

            DeviceAppListPhase.Loaded -> {
                // Needed because deviceAppSections returns an empty list here, which would
                // otherwise leave only the summary panel.
                if (state.deviceAppListState.apps.isEmpty()) {
                    item {
                        DeviceAppsMessagePanel(
                            title = "没有发现应用",
                            message = "设备端未返回任何已安装或可管理的应用记录。",
                            kind = DeviceIconKind.Tray,
                            actionLabel = "刷新",
                            onAction = onRefreshDeviceApps
                        )
                    }
                } else {
                    for (section in deviceAppSections(state.deviceAppListState.apps)) {
                        // Each section is one lazy item, not one item per app.
                        item {
                            DeviceAppSectionList(state = section, onOpenApp = onOpenApp)
                        }
                    }
                }
            }
        }
    }
}

// Groups apps by source in enum order, each group sorted by display name, then app id; empty groups are dropped.
fun deviceAppSections(apps: List<DeviceAppRecordState>): List<DeviceAppSectionState> {
    // Names compare case-insensitively under the device's default locale, so order can differ
    // between locales; appId breaks ties between equal names.
    val ordering = compareBy<DeviceAppRecordState> { it.effectiveDisplayName.lowercase(Locale.getDefault()) }.thenBy { it.appId }
    return DeviceAppSource.entries.mapNotNull { source ->
        val sectionApps = apps.filter { app -> app.source == source }.sortedWith(ordering)
        if (sectionApps.isEmpty()) {
            null
        } else {
            DeviceAppSectionState(
                source = source,
                title = sectionApps.first().sectionTitle,
                apps = sectionApps
            )
        }
    }
}
