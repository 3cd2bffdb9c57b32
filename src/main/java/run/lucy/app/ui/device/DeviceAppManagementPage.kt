/*
 * Shows the apps reported by the bound device as a list grouped by source, and a detail page for
 * one app with its health, grant review, index summary, lifecycle operation buttons and, for two
 * specific apps, a remote terminal switch or a Hermes privilege panel. DeviceAppManagementPage
 * holds only two pieces of UI state, both keyed on the current device id: the selected app id and
 * a pending destructive-operation confirmation. All other data comes from DeviceScreenState, and
 * every user action goes back out through the callbacks it is given. On first composition and on
 * each device switch it asks for a refresh if a device is bound. A row tap swaps the list for the
 * detail page, and back clears the selection. Destructive operations pass through an AlertDialog
 * before reaching onApplyDeviceAppLifecycle. Small helpers near the end map state, health and
 * operation strings to titles, colours and icons, and most of them match the trimmed value
 * lower-cased in Locale.US.
 */
package run.lucy.app.ui.device

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.listOfNotNull

/**
 * Entry composable. It draws the detail page when an app id is selected and the list page
 * otherwise, then draws the confirmation dialog on top whenever one is pending. The only state it
 * owns is the selected id and the pending confirmation; lists, loading phases and messages all
 * come from state.
 */
@Composable
fun DeviceAppManagementPage(
  state: DeviceScreenState,
  onBack: () -> Unit,
  onRefreshDeviceApps: () -> Unit,
  onApplyDeviceAppLifecycle: (packageId: String, operationId: String) -> Unit,
  onSetRemoteTerminalCapability: (Boolean) -> Unit,
  onSetHermesAllPermissions: (Boolean, String) -> Unit,
) {
  // Holds the id rather than the record, so the detail page follows the record through refreshes.
  // The remember key drops the selection when currentDeviceId changes, which sends the user back
  // to the list of the new device.
  var selectedAppId by remember(state.currentDeviceId) { mutableStateOf<String?>(null) }
  // Keyed on the device id, so a pending confirmation is dropped when the device switches.
  var confirmation by remember(state.currentDeviceId) { mutableStateOf<DeviceAppOperationConfirmationState?>(null) }

  // Runs on first composition and again each time the device id changes, not on every
  // recomposition. With no bound device it does nothing, and the list stays in whatever phase the
  // state reports.
  LaunchedEffect(state.currentDeviceId) {
    if (state.hasBoundDevice) {
      onRefreshDeviceApps()
    }
  }

  // Active only while an app is open, where it returns to the list. With no selection the handler
  // is disabled and system back is left to other handlers.
  BackHandler(enabled = selectedAppId != null) {
    selectedAppId = null
  }

  // Looked up in the current list on every composition, so a refresh shows at once. It is null
  // when the selected id is no longer in the list, for example after the app disappears on
  // refresh.
  val selectedApp = selectedAppId?.let { id ->
    state.deviceAppListState.apps.firstOrNull { app -> app.appId == id }
  }
  // The branch tests the id and not the looked-up record. An app that vanishes from the list
  // therefore still gets its detail page, which then shows a not-found panel instead of jumping
  // back to the list.
  if (selectedAppId != null) {
    // selectedAppId is a delegated var, which Kotlin cannot smart-cast, so orEmpty only turns its
    // type non-null here; inside this branch it is never null.
    DeviceAppDetailPage(
      state = selectedApp,
      appId = selectedAppId.orEmpty(),
      deviceState = state,
      onBack = { selectedAppId = null },
      onRefreshDeviceApps = onRefreshDeviceApps,
      onSetRemoteTerminalCapability = onSetRemoteTerminalCapability,
      onSetHermesAllPermissions = onSetHermesAllPermissions,
      onRunOperation = { app, operation ->
        // Destructive operations ask for confirmation first.
        if (operation.destructive) {
          // Captures the app id, name, operation id, title and reason at tap time. Setting it
          // makes the dialog below appear on the next recomposition, and the operation runs only
          // if the user confirms.
          confirmation = DeviceAppOperationConfirmationState(
            appId = app.appId,
            appName = app.effectiveDisplayName,
            operation = operation.operation,
            operationTitle = operation.displayTitle,
            reason = operation.reason,
          )
        } else {
          // Non-destructive operations run immediately. The app id is passed as the first argument
          // of the lifecycle callback.
          onApplyDeviceAppLifecycle(app.appId, operation.operation)
        }
      },
    )
  } else {
    // The list page's back action leaves the whole page through the outer onBack, because no app
    // is selected here.
    DeviceAppListPage(
      state = state,
      onBack = onBack,
      onRefreshDeviceApps = onRefreshDeviceApps,
      onOpenApp = { app -> selectedAppId = app.appId },
    )
  }

  // The dialog body has one line for the app id and, when the reason is not blank, a second line
  // for the reason. A reason of "  " is dropped by takeIf, leaving only the id. The title is the
  // operation title followed by a fixed suffix. Confirm clears the pending state before calling
  // the lifecycle callback, so the dialog closes whatever the callback does. Cancel and outside
  // dismissal only clear it.
  confirmation?.let { confirm ->
    AlertDialog(
      onDismissRequest = { confirmation = null },
      title = { Text("${confirm.operationTitle}应用") },
      text = {
        Text(
          listOfNotNull(confirm.appId, confirm.reason?.takeIf { it.isNotBlank() })
            .joinToString(separator = "\n"),
        )
      },
      confirmButton = {
        TextButton(
          onClick = {
            confirmation = null
            onApplyDeviceAppLifecycle(confirm.appId, confirm.operation)
          },
        ) {
          // The confirm label uses the destructive colour, because only destructive operations
          // reach this dialog.
          Text(confirm.operationTitle, color = deviceDestructive())
        }
      },
      dismissButton = {
        TextButton(onClick = { confirmation = null }) { Text("取消") }
      },
    )
  }
}

/**
 * The list page always starts with the summary panel item, followed by content chosen by the list
 * phase. Each item call adds one entry to the scaffold's content.
 */
@Composable
private fun DeviceAppListPage(
    state: DeviceScreenState,
    onBack: () -> Unit,
    onRefreshDeviceApps: () -> Unit,
    onOpenApp: (DeviceAppRecordState) -> Unit
) {
    DevicePageScaffold("应用中心", "chatSettingsDeviceAppsPage", backTitle = "返回", onBack = onBack) {
        item { DeviceAppsSummaryPanel(state = state, onRefresh = onRefreshDeviceApps) }
        // Idle and Loading share the spinner row, so the list reads as loading even before the
        // first refresh starts.
        when (state.deviceAppListState.phase) {
            DeviceAppListPhase.Idle, DeviceAppListPhase.Loading -> item { DevicePageLoadingRow("正在读取设备应用列表") }
            // When errorMessage is null a fixed fallback text is shown. The panel's action retries
            // through the same refresh callback.
            DeviceAppListPhase.Failed -> item {
                DeviceAppsMessagePanel(
                    title = "应用列表不可用",
                    message = state.deviceAppListState.errorMessage ?: "设备应用列表暂时不可用，请稍后重试。",
                    icon = DeviceIconKind.Warning,
                    actionTitle = "重新加载",
                    onAction = onRefreshDeviceApps
                )
            }

            DeviceAppListPhase.Loaded -> {
                // A successful load with zero apps gets its own panel, distinct from the Failed
                // one, and that panel also offers a refresh.
                if (state.deviceAppListState.apps.isEmpty()) {
                    item {
                        DeviceAppsMessagePanel(
                            title = "没有发现应用",
                            message = "设备端未返回任何已安装或可管理的应用记录。",
                            icon = DeviceIconKind.Tray,
                            actionTitle = "刷新",
                            onAction = onRefreshDeviceApps
                        )
                    }
                } else {
                    // Each section becomes a single scaffold item holding all of its rows, not one
                    // item per app.
                    for (section in deviceAppSections(state.deviceAppListState.apps)) {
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
    // Primary key is the display name lower-cased in the default locale, and the app id breaks
    // ties. For example, "beta" and "Alpha" sort as Alpha, beta, and two apps both named "Media"
    // with ids app.b and app.a sort app.a first.
    val ordering = compareBy<DeviceAppRecordState> { it.effectiveDisplayName.lowercase(Locale.getDefault()) }.thenBy { it.appId }
    // Iterating the enum entries fixes the section order to the order DeviceAppSource declares its
    // values, not the order in which apps arrive. Each app falls into exactly the one section
    // matching its source.
    return DeviceAppSource.entries.mapNotNull { source ->
        val sectionApps = apps.filter { app -> app.source == source }.sortedWith(ordering)
        // A source with no apps yields null, and mapNotNull removes it, so no empty headers
        // appear.
        if (sectionApps.isEmpty()) {
            null
        } else {
            // The section title is read from the first app after sorting. If apps of one source
            // carry different sectionTitle values, the title of the app that sorts first is the
            // one shown.
            DeviceAppSectionState(
                source = source,
                title = sectionApps.first().sectionTitle,
                apps = sectionApps
            )
        }
    }
}

// One source's apps under their section title, one navigation row each, in one panel.
@Composable
private fun DeviceAppSectionList(
    state: DeviceAppSectionState,
    onOpenApp: (DeviceAppRecordState) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(8.dp, 6.dp, 8.dp))) {
        SectionTitle(state.title)
        DeviceGlassPanel(Modifier.fillMaxWidth().padding(horizontal = deviceHorizontalPadding), 18.dp) {
            Column(Modifier.fillMaxWidth()) {
                // A divider is drawn before every row except the first, so n apps get n - 1
                // dividers.
                state.apps.forEachIndexed { index, app ->
                    if (index > 0) DeviceDivider()
                    DeviceAppNavigationRow(state = app, onClick = { onOpenApp(app) })
                }
            }
        }
    }
}

// A spinner beside a one-line label, for a page still waiting on its data.
@Composable
private fun DevicePageLoadingRow(text: String) {
    // Spinner and label in one row. The label is kept to a single line and cut with an ellipsis on
    // narrow screens.
    Row(
        modifier = Modifier.fillMaxWidth().padding(scaledDeviceLayoutSize(16.dp, 14.dp, 16.dp)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(12.dp, 10.dp, 12.dp)),
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(scaledDeviceIconSize(18.dp, 16.dp, 20.dp)),
            strokeWidth = 2.dp,
            color = deviceAccent(),
        )
        Text(text, color = deviceSecondaryText(), fontSize = deviceTokens.listTextSize, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * The label shown by DeviceAppsLoadingPanel.
 */
private const val DeviceAppsLoadingText = "正在加载设备应用"

// The row that opens an app's settings, with its icon, name, status text, state pill and chevron.
@Composable
private fun DeviceAppNavigationRow(
    state: DeviceAppRecordState,
    onClick: () -> Unit,
) {
    // Computed once so the pill text and its tinted background share the same colour.
    val stateColor = deviceAppStateColor(state.state)
    // clickable comes before padding, so the padded area is part of the tap target. The test tag
    // embeds the app id so a test can find one specific row. The semantics block gives
    // accessibility a single label and the button role.
    val rowModifier = Modifier
        .fillMaxWidth()
        .clickable(onClick = onClick)
        .testTag("chatSettingsDeviceAppRow.${state.appId}")
        .semantics {
            // The spoken label is the name and the localized state title joined by a full-width
            // comma.
            contentDescription = "${state.effectiveDisplayName}，${state.state.deviceAppStateTitle()}"
            this.role = Role.Button
        }
        .padding(
            horizontal = scaledDeviceLayoutSize(14.dp, 12.dp, 14.dp),
            vertical = scaledDeviceLayoutSize(11.dp, 10.dp, 12.dp),
        )

    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(12.dp, 10.dp, 12.dp)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(scaledDeviceIconSize(36.dp, 34.dp, 42.dp))
                .clip(RoundedCornerShape(11.dp))
                .background(deviceSecondaryControlFill()),
            contentAlignment = Alignment.Center,
        ) {
            DeviceIcon(
                kind = state.deviceAppIconKind(),
                tint = devicePrimaryText(),
                size = scaledDeviceIconSize(18.dp, 16.dp, 21.dp),
                strokeWidth = 2.1.dp,
            )
        }
        // weight(1f) gives the text column whatever width is left after the icon, pill and
        // chevron, so a long name is cut with an ellipsis rather than pushing them off screen.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(3.dp, 2.dp, 3.dp)),
        ) {
            Text(
                text = state.effectiveDisplayName,
                color = devicePrimaryText(),
                fontSize = deviceTokens.listTextSize,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Prefer a non-blank health message, otherwise show the state title.
            val status = state.health
                ?.message
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: state.state.deviceAppStateTitle()
            // When the health message is missing or blank, this status line repeats the state
            // title that the pill beside it also shows.
            Text(
                text = status,
                color = deviceSecondaryText(),
                fontSize = deviceTokens.listCaptionSize,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // State pill: the text is drawn in the state colour over the same colour at 12% alpha,
        // clipped to a capsule.
        Text(
            text = state.state.deviceAppStateTitle(),
            modifier = Modifier
                .clip(CircleShape)
                .background(stateColor.copy(alpha = 0.12f))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            color = stateColor,
            fontSize = deviceTokens.listCaption2Size,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        DeviceIcon(
            kind = DeviceIconKind.ChevronRight,
            tint = deviceSecondaryText().copy(alpha = 0.62f),
            size = scaledDeviceIconSize(16.dp, 15.dp, 18.dp),
            strokeWidth = 2.2.dp,
        )
    }
}

/**
 * state is null when the selected id is missing from the current list. The page title then falls
 * back to a generic heading, and appId is used only in the not-found message.
 */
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
    DevicePageScaffold(
        title = state?.effectiveDisplayName ?: "应用详情",
        testTag = "chatSettingsDeviceAppDetailPage",
        backTitle = "应用中心",
        onBack = onBack,
    ) {
        // A missing record produces a panel naming the id, with a refresh action that reloads the
        // whole list.
        if (state == null) {
            item {
                DeviceAppsMessagePanel(
                    title = "未找到该应用",
                    message = "设备端未返回 $appId 的应用记录，可能已卸载或尚未刷新。",
                    icon = DeviceIconKind.Info,
                    actionTitle = "刷新",
                    onAction = onRefreshDeviceApps,
                )
            }
        } else {
            // The card receives the device-wide lifecycle, terminal and Hermes states. It is the
            // card that narrows shared messages down to this app. The lambda binds the record, so
            // the page-level handler gets both the app and the operation.
            item {
                DeviceAppCard(
                    app = state,
                    remoteTerminalEnabled = deviceState.hasRemoteTerminalCapability,
                    lifecycleState = deviceState.deviceAppLifecycleState,
                    terminalCapabilityState = deviceState.deviceTerminalCapabilityState,
                    hermesPrivilegeState = deviceState.hermesPrivilegeActionState,
                    canSetRemoteTerminalCapability = deviceState.canSetRemoteTerminalCapability,
                    terminalCapabilityUnavailableMessage =
                        deviceState.remoteTerminalCapabilityUnavailableMessage,
                    onSetRemoteTerminalCapability = onSetRemoteTerminalCapability,
                    onSetHermesAllPermissions = onSetHermesAllPermissions,
                    onRunOperation = { operation -> onRunOperation(state, operation) },
                )
            }
        }
    }
}

/**
 * Header of the list page: an icon, a title, a one- or two-line summary from
 * deviceAppsSummaryText, and a refresh button.
 */
@Composable
private fun DeviceAppsSummaryPanel(
    state: DeviceScreenState,
    onRefresh: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(scaledDeviceLayoutSize(14.dp, 12.dp, 14.dp)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(12.dp, 10.dp, 12.dp))
    ) {
        Box(
            modifier = Modifier
                .size(scaledDeviceIconSize(42.dp, 38.dp, 46.dp))
                .clip(RoundedCornerShape(12.dp))
                .background(deviceSecondaryControlFill()),
            contentAlignment = Alignment.Center
        ) {
            DeviceIcon(
                DeviceIconKind.Tray,
                devicePrimaryText(),
                scaledDeviceIconSize(22.dp, 20.dp, 24.dp),
                2.2f.dp
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(4.dp, 3.dp, 4.dp)),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "设备应用",
                color = devicePrimaryText(),
                fontSize = deviceTokens.listTextSize,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // Only the Failed phase colours the summary red. Every other phase uses secondary
            // text.
            Text(
                text = deviceAppsSummaryText(state),
                color = if (state.deviceAppListState.phase == DeviceAppListPhase.Failed) {
                    deviceDestructive()
                } else {
                    deviceSecondaryText()
                },
                fontSize = deviceTokens.listCaptionSize,
                lineHeight = 17.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
        // While the list is loading, both clickable and semantics report the button as disabled,
        // so a tap during a load does nothing. The refresh icon is also replaced by a spinner at
        // the same size.
        Box(
            modifier = Modifier
                .size(scaledDeviceIconSize(34.dp, 30.dp, 38.dp))
                .clip(CircleShape)
                .clickable(
                    enabled = !state.deviceAppListState.isLoading,
                    onClick = onRefresh
                )
                .testTag("chatSettingsDeviceAppsRefreshButton")
                .semantics {
                    contentDescription = "刷新应用"
                    role = Role.Button
                    if (state.deviceAppListState.isLoading) disabled()
                },
            contentAlignment = Alignment.Center
        ) {
            if (state.deviceAppListState.isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(scaledDeviceIconSize(16.dp, 15.dp, 18.dp)),
                    color = deviceAccent(),
                    strokeWidth = 2.dp
                )
            } else {
                DeviceIcon(
                    DeviceIconKind.Refresh,
                    deviceAccent(),
                    scaledDeviceIconSize(16.dp, 15.dp, 18.dp),
                    2.2f.dp
                )
            }
        }
    }
}

/**
 * A glass panel with a default-size spinner and the fixed loading label.
 */
@Composable
private fun DeviceAppsLoadingPanel() {
    DeviceGlassPanel(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = deviceHorizontalPadding),
        18.dp,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(scaledDeviceLayoutSize(16.dp, 14.dp, 16.dp)),
            horizontalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(12.dp, 10.dp, 12.dp)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(color = deviceAccent())
            Text(
                text = DeviceAppsLoadingText,
                color = devicePrimaryText(),
                fontSize = deviceTokens.listTextSize,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Shared by the failed, empty and not-found states. Each of them shows an icon, a title, a message
 * and one action button.
 */
@Composable
private fun DeviceAppsMessagePanel(
    title: String,
    message: String,
    icon: DeviceIconKind,
    actionTitle: String,
    onAction: () -> Unit,
) {
    DeviceGlassPanel(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = deviceHorizontalPadding),
        18.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(scaledDeviceLayoutSize(16.dp, 14.dp, 16.dp)),
            verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(12.dp, 10.dp, 12.dp)),
            horizontalAlignment = Alignment.Start,
        ) {
            DeviceIcon(
                kind = icon,
                tint = devicePrimaryText(),
                size = scaledDeviceIconSize(24.dp, 22.dp, 26.dp),
                strokeWidth = 2.1.dp,
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(4.dp, 3.dp, 4.dp)),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = title,
                    color = devicePrimaryText(),
                    fontSize = deviceTokens.listTextSize,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = message,
                    color = deviceSecondaryText(),
                    fontSize = deviceTokens.listCaptionSize,
                    lineHeight = 17.sp,
                )
            }
            // The action is always offered as an enabled refresh-style button.
            DeviceAppOperationButton(
                actionTitle,
                DeviceIconKind.Refresh,
                false,
                false,
                false,
                true,
                Modifier.widthIn(min = 112.dp),
                onAction,
            )
        }
    }
}

/**
 * Draws the detail sections in a fixed order: header, info rows, health, grant review, index
 * summary, the app-specific controls, operation buttons, and finally this app's lifecycle
 * messages. Each optional section is omitted when its data is absent.
 */
@Composable
private fun DeviceAppCard(
    app: DeviceAppRecordState,
    remoteTerminalEnabled: Boolean,
    lifecycleState: DeviceAppLifecycleActionState,
    terminalCapabilityState: DeviceTerminalCapabilityActionState,
    hermesPrivilegeState: HermesPrivilegeActionState,
    canSetRemoteTerminalCapability: Boolean,
    terminalCapabilityUnavailableMessage: String?,
    onSetRemoteTerminalCapability: (Boolean) -> Unit,
    onSetHermesAllPermissions: (Boolean, String) -> Unit,
    onRunOperation: (DeviceAppOperationState) -> Unit,
) {
    DeviceGlassPanel(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = deviceHorizontalPadding),
        18.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(scaledDeviceLayoutSize(16.dp, 14.dp, 16.dp)),
            verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(12.dp, 10.dp, 12.dp)),
        ) {
            DeviceAppHeader(app)
            DeviceAppInfoRows(app)
            // The health panel appears only when the record carries health data.
            app.health?.let { DeviceAppHealthPanel(it) }
            // Always called. The panel itself returns without drawing anything when no grants are
            // required.
            DeviceAppGrantReviewPanel(app)
            // fromApp decides whether the app has an index summary. A null result hides the panel.
            DeviceAssetIndexSummary.fromApp(app)?.let { DeviceAssetIndexSummaryPanel(it) }
            // The remote terminal switch is shown only for the app that isTerminalHelperApp
            // selects. The Hermes panel below is likewise shown only when isHermesApp is true.
            if (app.isTerminalHelperApp()) {
                DeviceTerminalHelperSwitchRow(
                    app = app,
                    remoteTerminalEnabled = remoteTerminalEnabled,
                    actionState = terminalCapabilityState,
                    enabled = canSetRemoteTerminalCapability,
                    unavailableMessage = terminalCapabilityUnavailableMessage,
                    onSetRemoteTerminalCapability = onSetRemoteTerminalCapability,
                )
            }
            if (app.isHermesApp()) {
                DeviceHermesPrivilegePanel(app, hermesPrivilegeState, onSetHermesAllPermissions)
            }
            // One button per operation the device offers; all wait while any lifecycle request runs.
            for (operation in app.availableOperations) {
                // The spinner appears only on the button whose app id and operation both match the
                // running request, while every button is disabled as long as isApplying is true.
                DeviceAppOperationButton(
                    title = operation.displayTitle,
                    icon = operation.deviceIconKind(),
                    prominent = false,
                    destructive = operation.destructive,
                    loading = lifecycleState.isApplying(app.appId, operation.operation),
                    enabled = !lifecycleState.isApplying,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { onRunOperation(operation) },
                )
            }
            // Lifecycle messages are held once for the whole device, so each is shown only on the
            // card whose app id matches the one stored with the message. A failure on one app
            // never appears on another app's page.
            lifecycleState.errorMessage?.takeIf { lifecycleState.errorAppId == app.appId }?.let { DeviceAppErrorText(it) }
            lifecycleState.successMessage?.takeIf { lifecycleState.successAppId == app.appId }?.let { DeviceAppSuccessText(it) }
        }
    }
}

/**
 * Switch row for the device's remote terminal capability. The caption reports, in priority order,
 * a pending change, the last error, the last success, or a description built from the capability
 * state and whether the helper app is running.
 */
@Composable
private fun DeviceTerminalHelperSwitchRow(
    app: DeviceAppRecordState,
    remoteTerminalEnabled: Boolean,
    actionState: DeviceTerminalCapabilityActionState,
    enabled: Boolean,
    unavailableMessage: String?,
    onSetRemoteTerminalCapability: (Boolean) -> Unit,
) {
    val isLoading = actionState.loading
    // The row and the switch both stop accepting input while a change is in flight or when the
    // device cannot change the capability.
    val rowEnabled = enabled && !isLoading
    // Tapping the row requests the opposite of the current capability state.
    val targetEnabled = !remoteTerminalEnabled
    // This text is only non-null during a request. A target of true gives the "turning on" text,
    // and false or null gives the "turning off" text.
    val pendingMessage = when {
        !isLoading -> null
        actionState.targetEnabled == true -> "正在开启远程终端能力"
        else -> "正在关闭远程终端能力"
    }
    // Elvis chain priority: pending, then error, then success, then the derived text. For example,
    // when nothing is pending, no message is stored, the row is enabled, the helper is not running
    // and the capability is on, the caption says the capability is on but the helper must be
    // started before connecting.
    val statusText = pendingMessage
        ?: actionState.errorMessage
        ?: actionState.successMessage
        ?: when {
            // Unavailability is checked first, so it overrides every running-state description. A
            // null unavailable message falls back to a fixed text.
            !enabled -> unavailableMessage ?: "当前设备暂时无法修改远程终端能力。"
            !app.isTerminalHelperRunning() && remoteTerminalEnabled -> "能力已开启，但 Terminal Helper 未启动；启动应用后才可连接。"
            !app.isTerminalHelperRunning() -> "已关闭。开启后还需启动 Terminal Helper 才可连接。"
            remoteTerminalEnabled -> "已开启。关闭后远程终端会保持不可连接。"
            else -> "已关闭。开启后远程终端才可连接。"
        }
    // The caption is red while an error is stored or the row is disabled, even if the text shown
    // comes earlier in the chain.
    val statusColor = if (actionState.errorMessage != null || !enabled) {
        deviceDestructive()
    } else {
        deviceSecondaryText()
    }
    // Tapping anywhere on the row requests the negated current value. The Switch role and the
    // disabled flag make assistive tools describe the row the same way as the switch it contains.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(deviceSecondaryControlFill())
            .clickable(enabled = rowEnabled, onClick = { onSetRemoteTerminalCapability(targetEnabled) })
            .testTag("chatSettingsTerminalHelperToggleRow")
            .semantics {
                val accessibilityLabel = "远程终端能力"
                contentDescription = accessibilityLabel
                role = Role.Switch
                if (!rowEnabled) {
                    disabled()
                }
            }
            .padding(
                horizontal = deviceTokens.listRowHorizontalPadding,
                vertical = scaledDeviceLayoutSize(12.dp, 10.dp, 12.dp),
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(12.dp, 10.dp, 12.dp)),
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(3.dp, 2.dp, 3.dp)),
        ) {
            Text(
                text = "远程终端能力",
                color = devicePrimaryText(),
                fontSize = deviceTokens.listTextSize,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = statusText,
                color = statusColor,
                fontSize = deviceTokens.listCaptionSize,
                lineHeight = 17.sp,
            )
        }
        // While loading, a spinner takes the switch's place, so nothing on the row can start a
        // second request.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(scaledDeviceIconSize(18.dp, 16.dp, 20.dp)),
                color = deviceAccent(),
                strokeWidth = 2.dp,
            )
        } else {
            // The switch sends its new checked value, which is the same negated value a row tap
            // sends, so both paths request the same change.
            DeviceCompactSwitch(
                checked = remoteTerminalEnabled,
                onCheckedChange = { onSetRemoteTerminalCapability(it) },
                enabled = rowEnabled,
                width = DeviceAdvancedSwitchWidth,
                height = DeviceAdvancedSwitchHeight,
                thumbSize = DeviceAdvancedSwitchThumbSize,
            )
        }
    }
}

// Hermes privilege panel: grant counts, status line, sudo password field and
// the permission switch.
@Composable
private fun DeviceHermesPrivilegePanel(
    app: DeviceAppRecordState,
    actionState: HermesPrivilegeActionState,
    onSetHermesAllPermissions: (Boolean, String) -> Unit,
) {
    // The password and the error are kept as MutableState objects rather than only through
    // delegates, so hermesPrivilegeSubmit can read and write them directly. remember has no key,
    // so both values survive recomposition for as long as the panel stays in composition.
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState
    // Each count takes the larger of the record's grant review and the live status. For example, a
    // record with 3 required and 1 approved against a status with 4 required and 4 approved gives
    // 4 required and 4 approved.
    val requiredCount = maxOf(
        app.grantReview.requiredGrants.size,
        actionState.status?.requiredGrants?.size ?: 0,
    )
    val approvedCount = maxOf(
        app.grantReview.approvedGrants.size,
        actionState.status?.approvedGrants?.size ?: 0,
    )
    // At least one approval is needed even when nothing is required. For example, 0 required with
    // 0 approved is off, 0 required with 1 approved is on, and 3 required with 2 approved is off.
    val storedEnabled = approvedCount >= maxOf(requiredCount, 1)
    // A pending target wins over the live status, and the live status wins over the value computed
    // from counts, so the switch shows the requested position while a change is in flight.
    val enabled = actionState.targetEnabled ?: actionState.status?.enabled ?: storedEnabled
    val isApplying = actionState.isApplying
    val statusText = hermesPrivilegeStatusText(actionState, enabled)
    // Panel layout: a header row with icon, title, status and switch, then the password field,
    // then a row with the approval counter and any local error.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(deviceSecondaryControlFill())
            .testTag("chatSettingsHermesPrivilegePanel")
            .padding(
                horizontal = deviceTokens.listRowHorizontalPadding,
                vertical = scaledDeviceLayoutSize(12.dp, 10.dp, 12.dp),
            ),
        verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(10.dp, 8.dp, 10.dp)),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(12.dp, 10.dp, 12.dp)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(scaledDeviceIconSize(30.dp, 28.dp, 34.dp))
                    .clip(RoundedCornerShape(10.dp))
                    .background(deviceGroupedBackground()),
                contentAlignment = Alignment.Center,
            ) {
                DeviceIcon(
                    kind = DeviceIconKind.Shield,
                    tint = if (enabled) deviceSuccess() else deviceSecondaryText(),
                    size = scaledDeviceIconSize(16.dp, 15.dp, 18.dp),
                    strokeWidth = 2.1.dp,
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(3.dp, 2.dp, 3.dp)),
            ) {
                Text(
                    text = "Hermes 全权限",
                    color = devicePrimaryText(),
                    fontSize = deviceTokens.listTextSize,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = statusText,
                    color = when {
                        actionState.phase == HermesPrivilegeActionPhase.Failed -> deviceDestructive()
                        enabled && !isApplying -> deviceSuccess()
                        else -> deviceSecondaryText()
                    },
                    fontSize = deviceTokens.listCaptionSize,
                    lineHeight = 17.sp,
                )
            }
            // While a change is applying, a spinner replaces the switch, so the user cannot submit
            // again until it finishes.
            if (isApplying) {
                CircularProgressIndicator(
                    modifier = Modifier.size(scaledDeviceIconSize(18.dp, 16.dp, 20.dp)),
                    color = deviceAccent(),
                    strokeWidth = 2.dp,
                )
            } else {
                // The remembered handler captures the two MutableState objects, which stay the
                // same across recompositions, so it is rebuilt only when the callback changes. The
                // checked value it receives is the requested on or off state.
                DeviceCompactSwitch(
                    checked = enabled,
                    onCheckedChange = remember(onSetHermesAllPermissions) {
                        { checked ->
                            hermesPrivilegeSubmit(onSetHermesAllPermissions, passwordState, errorMessageState, checked)
                        }
                    },
                    enabled = true,
                    width = DeviceAdvancedSwitchWidth,
                    height = DeviceAdvancedSwitchHeight,
                    thumbSize = DeviceAdvancedSwitchThumbSize,
                )
            }
        }
        // Typing replaces the password and clears any earlier validation error. The field is
        // always editable and masks its input.
        CustomModelField(
            title = "sudo 密码",
            value = password,
            placeholder = "输入设备 sudo 密码",
            onValueChange = remember {
                { text ->
                    password = text
                    errorMessage = null
                }
            },
            enabled = true,
            isSecure = true,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The counter's denominator is at least the approved count, so it never reads like
            // 5/3. For example, 5 approved and 3 required shows "5/5".
            Text(
                text = "$approvedCount/${maxOf(requiredCount, approvedCount)}",
                color = deviceSecondaryText(),
                fontSize = deviceTokens.listCaption2Size,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            // This error is set only by local password validation in hermesPrivilegeSubmit.
            // Request failures appear in the status line instead.
            errorMessage?.let { error ->
                Text(
                    text = error,
                    modifier = Modifier.weight(1f),
                    color = deviceDestructive(),
                    fontSize = deviceTokens.listCaption2Size,
                    lineHeight = 15.sp,
                )
            }
        }
    }
}

/**
 * Reads the current password text from its state holder.
 */
private fun hermesPrivilegeInput(value: MutableState<String>): String = value.value

/**
 * Reads the current validation error, or null.
 */
private fun hermesPrivilegeMessage(value: MutableState<String?>): String? = value.value

/**
 * Replaces the password text, which recomposes the field.
 */
private fun setHermesPrivilegeInput(value: MutableState<String>, text: String) {
    value.value = text
}

/**
 * Sets or clears the validation error that is shown under the panel.
 */
private fun setHermesPrivilegeMessage(value: MutableState<String?>, text: String?) {
    value.value = text
}

// Validates the sudo password, clears the input and forwards the request.
private fun hermesPrivilegeSubmit(
    onSubmit: (Boolean, String) -> Unit,
    input: MutableState<String>,
    message: MutableState<String?>,
    enabled: Boolean
) {
    // The input is trimmed before the empty check, so a whitespace-only entry counts as empty, and
    // the trimmed text is what gets sent. Any old error is cleared first, so only the outcome of
    // this attempt is shown.
    val password = hermesPrivilegeInput(input).trim()
    setHermesPrivilegeMessage(message, null)
    // With no password nothing is sent and the input is left as it was. The switch does not move,
    // because its position comes from state rather than from this tap.
    if (password.isEmpty()) {
        setHermesPrivilegeMessage(message, "请输入 sudo 密码")
        return
    }
    // The field is emptied before the callback runs, so the password is no longer displayed once
    // it has been submitted.
    setHermesPrivilegeInput(input, "")
    onSubmit(enabled, password)
}

/**
 * Maps the action phase to the status line. Idle uses the enabled value derived by the caller,
 * while Loaded reads status.enabled directly, so a Loaded phase with a null status reads as off.
 */
private fun hermesPrivilegeStatusText(state: HermesPrivilegeActionState, enabled: Boolean): String =
    when (state.phase) {
        HermesPrivilegeActionPhase.Idle -> if (enabled) "已开启" else "已关闭"
        HermesPrivilegeActionPhase.Loading -> "正在读取"
        HermesPrivilegeActionPhase.Enabling -> "正在开启"
        HermesPrivilegeActionPhase.Disabling -> "正在关闭"
        // Only an explicit false target gives the "turning off takes effect" wording. A null or
        // true target gives the "permission takes effect" wording.
        HermesPrivilegeActionPhase.Restarting -> if (state.targetEnabled == false) "正在重启 Hermes，关闭即将生效" else "正在重启 Hermes，权限即将生效"
        HermesPrivilegeActionPhase.Loaded -> if (state.status?.enabled == true) "已开启" else "已关闭"
        // A failure without a message falls back to a fixed "Hermes permission unavailable" text.
        HermesPrivilegeActionPhase.Failed -> state.errorMessage ?: "Hermes 权限不可用"
    }

/**
 * Index summary card. The accessibility label packs every field as key=value pairs joined by
 * commas, writing "unknown" for nulls. The latest line prefers latestJob over revision and is
 * omitted when both are null.
 */
@Composable
private fun DeviceAssetIndexSummaryPanel(summary: DeviceAssetIndexSummary) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(deviceAccent().copy(alpha = 0.08f))
            .testTag("chatSettingsDeviceAssetIndexSummary")
            .semantics {
                contentDescription = listOf(
                    "索引状态",
                    "state=${summary.state}",
                    "assets=${summary.indexedAssets ?: "unknown"}",
                    "failed=${summary.failedAssets ?: "unknown"}",
                    "chunks=${summary.chunks ?: "unknown"}",
                    "latest=${summary.latestJob ?: summary.revision ?: "unknown"}"
                ).joinToString(",")
            }
            .padding(scaledDeviceLayoutSize(12.dp, 10.dp, 12.dp)),
        verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(10.dp, 8.dp, 10.dp))
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            DeviceIcon(
                DeviceIconKind.Search,
                deviceAccent(),
                scaledDeviceIconSize(15.dp, 14.dp, 17.dp),
                2.1.dp
            )
            Text(text = "索引状态", modifier = Modifier.weight(1f), color = devicePrimaryText(), fontSize = deviceTokens.listCaptionSize, fontWeight = FontWeight.SemiBold)
            Text(text = summary.state, color = deviceSecondaryText(), fontSize = deviceTokens.listCaptionSize, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(8.dp, 7.dp, 8.dp))
        ) {
            // A null metric is shown as a dash, and the metric box also maps blank values to a
            // dash.
            DeviceAssetIndexMetric("资产", summary.indexedAssets ?: "—", Modifier.weight(1f))
            DeviceAssetIndexMetric("失败", summary.failedAssets ?: "—", Modifier.weight(1f))
            DeviceAssetIndexMetric("片段", summary.chunks ?: "—", Modifier.weight(1f))
        }
        (summary.latestJob ?: summary.revision)?.let { latest ->
            Text(text = latest, color = deviceSecondaryText(), fontSize = deviceTokens.listCaption2Size, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
    }
}

/**
 * Small titled box holding one metric. Each of the three boxes has weight 1, so they share the
 * row's width equally.
 */
@Composable
private fun DeviceAssetIndexMetric(
    title: String,
    value: String,
    modifier: Modifier
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(deviceGroupedBackground())
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Text(
            title,
            color = deviceSecondaryText(),
            fontSize = deviceTokens.listCaption2Size,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The value is trimmed and shown as a dash when empty, so both "" and "  " display the
        // same way.
        Text(
            value.trim().ifEmpty { "—" },
            color = devicePrimaryText(),
            fontSize = deviceTokens.listCaptionSize,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Detail header: an app icon, the name and version lines, and a state pill coloured by
 * deviceAppStateColor.
 */
@Composable
private fun DeviceAppHeader(state: DeviceAppRecordState) {
    val tone = deviceAppStateColor(state.state)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(12.dp, 10.dp, 12.dp)),
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier = Modifier
                .size(scaledDeviceIconSize(50.dp, 46.dp, 56.dp))
                .clip(RoundedCornerShape(14.dp))
                .background(deviceSecondaryControlFill()),
            contentAlignment = Alignment.Center
        ) {
            DeviceIcon(
                state.deviceAppIconKind(),
                devicePrimaryText(),
                scaledDeviceIconSize(24.dp, 20.dp, 28.dp),
                2.2.dp
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(4.dp, 3.dp, 4.dp))
        ) {
            Text(
                state.effectiveDisplayName,
                color = devicePrimaryText(),
                fontSize = deviceTokens.listTextSize,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A blank version is turned into null by ifBlank, so the fixed "version not declared"
            // text is shown. Any other value gets a version prefix.
            Text(
                state.packageVersion.ifBlank { null }?.let { "版本 $it" } ?: "版本未声明",
                color = deviceSecondaryText(),
                fontSize = deviceTokens.listCaptionSize,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Text(
            state.state.deviceAppStateTitle(),
            color = tone,
            fontSize = deviceTokens.listCaptionSize,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .clip(CircleShape)
                .background(tone.copy(alpha = 0.12f))
                .padding(horizontal = 9.dp, vertical = 5.dp)
        )
    }
}

/**
 * Info rows on a tinted background. The two optional rows bring their own leading divider, so
 * dividers appear only between rows that are actually shown.
 */
@Composable
private fun DeviceAppInfoRows(state: DeviceAppRecordState) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(deviceSecondaryControlFill()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        DeviceAppInfoRow("应用 ID", state.appId)
        DeviceDivider(deviceTokens.listRowHorizontalPadding)
        DeviceAppInfoRow("应用包 ID", state.packageId)
        DeviceDivider(deviceTokens.listRowHorizontalPadding)
        DeviceAppInfoRow("来源", state.sourceLabel)
        state.lastOperation?.let { operation ->
            DeviceDivider(deviceTokens.listRowHorizontalPadding)
            DeviceAppInfoRow("最近操作", deviceAppOperationTitle(operation))
        }
        state.updatedAtMilliseconds?.let { timeMs ->
            DeviceDivider(deviceTokens.listRowHorizontalPadding)
            // Formatted with the device's default locale and time zone via
            // formatDeviceAppTimestamp.
            DeviceAppInfoRow("更新时间", formatDeviceAppTimestamp(timeMs))
        }
    }
}

@Composable
private fun DeviceAppInfoRow(title: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = deviceTokens.listRowHorizontalPadding,
                vertical = scaledDeviceLayoutSize(10.dp, 8.dp, 10.dp)
            ),
        horizontalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(10.dp, 8.dp, 10.dp)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 86dp label width keeps the values aligned across rows. The value takes the
        // remaining width and is right-aligned.
        Text(
            text = title,
            modifier = Modifier.width(86.dp),
            color = devicePrimaryText(),
            fontSize = deviceTokens.listCaptionSize,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = deviceSecondaryText(),
            fontSize = deviceTokens.listCaptionSize,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

// Lists the grants a device app requires, each marked as approved, denied or still open,
// with its declared reason and, when present, the capability it belongs to.
@Composable
private fun DeviceAppGrantReviewPanel(state: DeviceAppRecordState) {
    // Required grants drive the panel, and approved and denied grants are only looked up against
    // them.
    val requiredGrants = state.grantReview.requiredGrants
    // With no required grants the panel draws nothing at all, not even its title.
    if (requiredGrants.isEmpty()) return
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(deviceSecondaryControlFill())
                .testTag("chatSettingsDeviceAppGrantReviewPanel")
                .padding(horizontal = deviceTokens.listRowHorizontalPadding, vertical = scaledDeviceLayoutSize(12.dp, 10.dp, 12.dp)),
        verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(9.dp, 8.dp, 10.dp)),
    ) {
        Text(
            text = "权限审查",
            color = devicePrimaryText(),
            fontSize = deviceTokens.listTextSize,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        requiredGrants.forEach { requiredGrant ->
            // Grant names in the review lists are matched trimmed and case-insensitively.
            val approved = state.grantReview.approvedGrants.any { it.trim().equals(requiredGrant.grant, ignoreCase = true) }
            // Only the entries in the approved and denied lists are trimmed; the required grant
            // name is compared as given.
            val denied = state.grantReview.deniedGrants.any { it.trim().equals(requiredGrant.grant, ignoreCase = true) }
            // A grant that appears in both lists counts as approved, because approved is tested
            // first.
            val icon =
                    when {
                        approved -> DeviceIconKind.CheckCircle
                        denied -> DeviceIconKind.Warning
                        else -> DeviceIconKind.EmptyCircle
                    }
            val tint =
                    when {
                        approved -> deviceSuccess()
                        denied -> deviceDestructive()
                        else -> deviceSecondaryText()
                    }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(8.dp, 7.dp, 8.dp)),
            ) {
                DeviceIcon(
                    kind = icon,
                    tint = tint,
                    size = scaledDeviceIconSize(16.dp, 15.dp, 18.dp),
                    strokeWidth = 2.1.dp,
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        text = requiredGrant.grant,
                        color = devicePrimaryText(),
                        fontSize = deviceTokens.listCaptionSize,
                        fontWeight = FontWeight.Medium,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A blank reason is replaced by a fixed "purpose not declared by the device"
                    // text.
                    Text(
                        text = requiredGrant.reason.takeIf { it.isNotBlank() } ?: "设备端未声明用途。",
                        color = deviceSecondaryText(),
                        fontSize = deviceTokens.listCaption2Size,
                        lineHeight = 15.sp,
                    )
                    // The capability id line is shown only when the id is present and not blank.
                    requiredGrant.capabilityId?.takeIf { it.isNotBlank() }?.let {
                        Text(
                            text = it,
                            color = deviceSecondaryText().copy(alpha = 0.78f),
                            fontSize = deviceTokens.listCaption2Size,
                            fontFamily = FontFamily.Monospace,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Tinted card for a health report. Its colour and icon follow the status string, the title comes
 * from the message or a status title, and at most two check rows follow.
 */
@Composable
private fun DeviceAppHealthPanel(state: DeviceAppHealthState) {
    val color = deviceAppHealthColor(state.status)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(color.copy(alpha = 0.08f))
            .padding(horizontal = scaledDeviceLayoutSize(12.dp), vertical = scaledDeviceLayoutSize(10.dp)),
        verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(8.dp, 7.dp, 8.dp)),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DeviceIcon(
                kind = deviceAppHealthIcon(state.status),
                tint = color,
                size = scaledDeviceIconSize(15.dp, 14.dp, maximum = 17.dp),
                strokeWidth = 2.1.dp,
            )
            // A blank message falls back to the localized status title, which itself returns the
            // raw status when the status is not recognised.
            Text(
                text = state.message.takeIf { it.isNotBlank() } ?: deviceAppHealthTitle(state.status),
                color = devicePrimaryText(),
                fontSize = deviceTokens.listCaptionSize,
                lineHeight = 17.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f),
            )
        }
        // Only the first two checks are shown.
        state.checks.take(2).forEach { check ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Weights of 0.8 and 1.2 split the row 40/60 between the check id and its message.
                Text(
                    text = check.checkId,
                    color = deviceSecondaryText(),
                    fontSize = deviceTokens.listCaption2Size,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(0.8f),
                )
                Text(
                    text = check.message,
                    color = deviceSecondaryText(),
                    fontSize = deviceTokens.listCaption2Size,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.End,
                    modifier = Modifier.weight(1.2f),
                )
            }
        }
    }
}

// Status colours and icons for app states and health, the timestamp formatter and the first-value lookup.

@Composable
private fun deviceAppStateColor(value: String): Color = when (value.trim().lowercase(Locale.US)) {
    "installed", "discovered" -> deviceAccent()
    "running" -> deviceSuccess()
    "failed" -> deviceDestructive()
    else -> deviceSecondaryText()
}

/**
 * Recognised statuses are matched after trimming and lower-casing. Any other value is returned
 * exactly as received, untrimmed, so new statuses still show some text.
 */
internal fun deviceAppHealthTitle(value: String): String = when (value.trim().lowercase(Locale.US)) {
    "healthy" -> "健康"
    "degraded" -> "异常"
    "stopped" -> "已停止"
    "unavailable" -> "不可用"
    "unknown" -> "未知"
    else -> value
}

/**
 * Degraded and unavailable share the warning icon. Unknown or unrecognised statuses get the info
 * icon.
 */
private fun deviceAppHealthIcon(value: String): DeviceIconKind = when (value.trim().lowercase(Locale.US)) {
    "healthy" -> DeviceIconKind.CheckCircle
    "degraded" -> DeviceIconKind.Warning
    "unavailable" -> DeviceIconKind.Warning
    "stopped" -> DeviceIconKind.Pause
    else -> DeviceIconKind.Info
}

/**
 * Only healthy is green and only degraded or unavailable is red. Everything else, unknown
 * included, is neutral.
 */
@Composable
private fun deviceAppHealthColor(value: String): Color = when (value.trim().lowercase(Locale.US)) {
    "healthy" -> deviceSuccess()
    "degraded", "unavailable" -> deviceDestructive()
    else -> deviceSecondaryText()
}

/**
 * Matches the operation id exactly, without the trimming and lower-casing the other mappers apply.
 * Any unlisted id gets the settings icon.
 */
private fun DeviceAppOperationState.deviceIconKind(): DeviceIconKind = when (operation) {
    "discover" -> DeviceIconKind.Search
    "health_check" -> DeviceIconKind.CheckCircle
    "install" -> DeviceIconKind.Upload
    "upgrade" -> DeviceIconKind.Upload
    "uninstall" -> DeviceIconKind.Delete
    "start" -> DeviceIconKind.Play
    "stop" -> DeviceIconKind.Stop
    else -> DeviceIconKind.Settings
}

/**
 * A new SimpleDateFormat is built on each call rather than shared, because SimpleDateFormat
 * instances are not thread-safe. Output uses the default locale and time zone.
 */
private fun formatDeviceAppTimestamp(value: Long): String {
    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    return formatter.format(Date(value))
}

/**
 * Returns the trimmed value of the first listed key whose value is present and non-blank, checking
 * keys in argument order and stopping at the first hit. For example, with a map of "a" to " " and
 * "b" to " x ", the keys ("a", "b") give "x". With no keys or no usable value, the result is null.
 */
internal fun Map<String, String>.firstValue(vararg keys: String): String? = keys
    .asSequence()
    .mapNotNull { key -> this[key]?.trim()?.takeIf { value -> value.isNotEmpty() } }
    .firstOrNull()

/**
 * Shared pill button. prominent, destructive and enabled pick the colours, and loading swaps the
 * icon for a spinner.
 */
@Composable
private fun DeviceAppOperationButton(
    title: String,
    icon: DeviceIconKind,
    prominent: Boolean,
    destructive: Boolean,
    loading: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // A disabled button always gets the disabled fill, whatever prominent says.
    val background = when {
        !enabled -> deviceDisabledFill()
        prominent -> devicePrimaryText()
        else -> deviceSecondaryControlFill()
    }
    // Precedence runs from disabled to prominent to destructive, so a disabled destructive button
    // loses its red text.
    val foreground = when {
        !enabled -> deviceSecondaryText().copy(alpha = 0.55f)
        prominent -> deviceCardFill()
        destructive -> deviceDestructive()
        else -> devicePrimaryText()
    }
    val shape = RoundedCornerShape(10.dp)
    // Remembered on title and enabled, the only two values the block reads, so the semantics
    // lambda is rebuilt only when one of them changes.
    val semantics: SemanticsPropertyReceiver.() -> Unit = remember(title, enabled) {
        {
            contentDescription = title
            role = Role.Button
            if (!enabled) disabled()
        }
    }
    // The fixed height and clip shape set the button's outline. The clickable honours enabled,
    // while semantics is not merged so the title stays the button's own label.
    Row(
        modifier = modifier
            .height(scaledDeviceLayoutSize(36.dp, 34.dp, 38.dp))
            .clip(shape)
            .background(background)
            // Only enabled, non-prominent buttons get a visible stroke; otherwise the border blends with the fill.
            .border(1.dp, if (prominent || !enabled) background else deviceSoftStroke(), shape)
            .clickable(enabled = enabled, onClick = onClick)
            .semantics(mergeDescendants = false, properties = semantics)
            .padding(horizontal = scaledDeviceLayoutSize(10.dp, 8.dp, 10.dp)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // loading only changes the visuals. Whether the button responds to taps is decided by
        // enabled alone, so callers disable buttons themselves while a request runs.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(scaledDeviceIconSize(15.dp, 14.dp, 17.dp)),
                color = foreground,
                strokeWidth = 2.dp,
            )
        } else {
            DeviceIcon(icon, foreground, scaledDeviceIconSize(15.dp, 14.dp, 17.dp), 2.1f.dp)
        }
        Spacer(Modifier.width(scaledDeviceLayoutSize(6.dp, 5.dp, 6.dp)))
        Text(
            title,
            color = foreground,
            fontSize = deviceTokens.listCaptionSize,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Red caption for the lifecycle error of the current app.
 */
@Composable
private fun DeviceAppErrorText(message: String) {
    Text(
        text = message,
        color = deviceDestructive(),
        fontSize = deviceTokens.listCaptionSize,
        lineHeight = 17.sp,
    )
}

/**
 * Green caption for the lifecycle success message of the current app.
 */
@Composable
private fun DeviceAppSuccessText(message: String) {
    Text(
        text = message,
        color = deviceSuccess(),
        fontSize = deviceTokens.listCaptionSize,
        lineHeight = 17.sp,
    )
}

/**
 * Summary line under the list title. When the list is loaded it shows the app count, plus the
 * refresh time when one is known, joined by " · ". For example, 3 apps with no timestamp give just
 * the count text.
 */
private fun deviceAppsSummaryText(state: DeviceScreenState): String {
    val list = state.deviceAppListState
    return when (list.phase) {
        DeviceAppListPhase.Idle -> "等待加载"
        DeviceAppListPhase.Loading -> "正在读取设备端应用记录"
        DeviceAppListPhase.Failed -> list.errorMessage ?: "应用列表不可用"
        DeviceAppListPhase.Loaded -> listOfNotNull(
            "${list.apps.size} 个应用",
            list.refreshedAtMilliseconds?.let { "刷新于 ${formatDeviceAppTimestamp(it)}" },
        ).joinToString(" · ")
    }
}

/**
 * Known app ids, trimmed and lower-cased, get dedicated icons. Every other built-in app gets the
 * settings icon, and every other app gets the tray icon.
 */
private fun DeviceAppRecordState.deviceAppIconKind(): DeviceIconKind = when (appId.trim().lowercase(Locale.US)) {
    "app.terminal" -> DeviceIconKind.Terminal
    "app.media-indexer" -> DeviceIconKind.PhotoStack
    "app.provisioning" -> DeviceIconKind.Antenna
    "app.updater" -> DeviceIconKind.Refresh
    "app.edge" -> DeviceIconKind.Server
    "app.hermes" -> DeviceIconKind.ChatBubble
    else -> if (source == DeviceAppSource.BuiltIn) DeviceIconKind.Settings else DeviceIconKind.Tray
}

/**
 * Known states get localized titles. Any other value is returned unchanged, including its
 * surrounding whitespace.
 */
internal fun String.deviceAppStateTitle(): String = when (trim().lowercase(Locale.US)) {
    "running" -> "运行中"
    "stopped" -> "已停止"
    "installed" -> "已安装"
    "discovered" -> "已发现"
    "failed" -> "失败"
    "uninstalled" -> "已卸载"
    else -> this
}

/**
 * Maps state strings to icons. Running shows a check, failed shows a warning, stopped and
 * uninstalled show a pause, and anything else shows a tray.
 */
private fun String.deviceAppStateIcon(): DeviceIconKind = when (trim().lowercase(Locale.US)) {
    "running" -> DeviceIconKind.CheckCircle
    "failed" -> DeviceIconKind.Warning
    "stopped", "uninstalled" -> DeviceIconKind.Pause
    else -> DeviceIconKind.Tray
}

/**
 * Holds three fixed composable lambdas as values: a loading row, a cancel button label and the
 * apps loading panel.
 */
internal object ComposableSingletonsDeviceAppManagementPage {
    /**
     * Same layout as DevicePageLoadingRow, with the apps loading text written in directly.
     */
    internal val lambda303307379: @Composable () -> Unit = @Composable {
        Row(
            modifier = Modifier.fillMaxWidth().padding(
                scaledDeviceLayoutSize(
                    16.dp,
                    14.dp,
                    16.dp
                )
            ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(
                scaledDeviceLayoutSize(
                    12.dp,
                    10.dp,
                    12.dp
                )
            )
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(scaledDeviceIconSize(18.dp, 16.dp, 20.dp)),
                strokeWidth = 2.dp,
                color = deviceAccent()
            )
            Text(
                text = "正在加载设备应用",
                color = deviceSecondaryText(),
                fontSize = deviceTokens.listTextSize,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }

    /**
     * Button content lambda that shows the cancel label.
     */
    internal val lambda460725096: @Composable (RowScope.() -> Unit) = @Composable {
        Text("取消")
    }

    /**
     * Content lambda that draws DeviceAppsLoadingPanel.
     */
    internal val lambda2051370420: @Composable () -> Unit = @Composable {
        DeviceAppsLoadingPanel()
    }
}
