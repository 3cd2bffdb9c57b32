/*
 * Builds the device hub screen from one DeviceScreenState snapshot and a set of callbacks, and
 * keeps only dialog and unbind-progress state locally. On entry, and whenever the account or
 * current device id changes, it asks the caller to refresh the device list and, when a device is
 * bound, the device apps. The screen shows the current device card, then the account's devices
 * with a refresh control and an add row, then any list error or unbind result, then a panel of
 * settings rows. Each row either calls its callback directly or passes a reason string to
 * onUnavailableAction. Renaming and unbinding go through confirmation dialogs whose state lives
 * here, and unbinding reports back through callbacks handed to onUnbindDevice.
 */
package run.lucy.app.ui.device

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The device hub: the current device, the account's devices with their presence, and a row for
 * each device settings page. Pages that need a bound device report why they are unavailable
 * through onUnavailableAction instead of opening.
 */
@Composable
fun DeviceHomePage(
    state: DeviceScreenState,
    onClose: () -> Unit,
    onRefreshDevices: () -> Unit,
    onRefreshDeviceApps: () -> Unit,
    onClaimDevice: () -> Unit,
    onAlbum: () -> Unit,
    onDetail: () -> Unit,
    onApps: () -> Unit,
    onConversation: () -> Unit,
    onImService: () -> Unit,
    onConnectivity: () -> Unit,
    onRemoteTerminal: () -> Unit,
    onBluetoothTerminal: () -> Unit,
    onSaveDeviceName: (String) -> Unit,
    onDeviceSelected: (DeviceAccountRowState) -> Unit,
    onUnbindDevice: (DeviceAccountRowState, (Boolean) -> Unit, (String, Boolean) -> Unit, () -> Unit) -> Unit,
    onUnavailableAction: (String) -> Unit,
) {
    // A non-null target shows the unbind dialog at the end of this page, and setting it back to
    // null closes it. It has no key, so it is kept across a change of account.
    var unbindTarget by remember { mutableStateOf<DeviceAccountRowState?>(null) }
    // A non-null draft shows the rename dialog and holds the text being edited; null means there
    // is no dialog.
    var renameDraft by remember { mutableStateOf<String?>(null) }
    // Keyed on accountId, so switching account resets the busy flag to false and discards the
    // unbind result of the previous account.
    var unbindBusy by remember(state.accountId) { mutableStateOf(false) }
    // Holds the message and whether it is an error, as posted by the caller through the second
    // onUnbindDevice callback. It is shown as its own list entry until it is replaced or the
    // account changes.
    var unbindStatus by remember(state.accountId) { mutableStateOf<Pair<String, Boolean>?>(null) }

    // The list and the terminal capability are read again whenever the hub opens for a device.
    LaunchedEffect(state.accountId, state.currentDeviceId) {
        // The effect reads state as it was when it started, so a login or bind that changes
        // neither key does not trigger a refresh here.
        if (state.isLoggedIn) onRefreshDevices()
        // Device apps are requested only for a bound device; an unbound hub refreshes the list
        // alone.
        if (state.hasBoundDevice) onRefreshDeviceApps()
    }

    // Runs the action when a device is bound, else reports why the page can't open.
    fun requireBound(action: () -> Unit): () -> Unit = {
        when {
            // Login is checked before binding, so a logged-out state gives the login prompt even
            // when hasBoundDevice is true. The check runs at tap time, against the state this
            // composition captured.
            !state.isLoggedIn -> onUnavailableAction("请先登录 Lucy 账户。")
            !state.hasBoundDevice -> onUnavailableAction("请先绑定 Lucy 设备。")
            else -> action()
        }
    }

    // Each item block below adds one entry to the scaffold's content, in order; the error and
    // unbind-status entries are added only when they have a value.
    DevicePageScaffold(
        title = "设备与网络",
        testTag = "chatSettingsDeviceHomePage",
        onClose = onClose,
    ) {
        // Tapping the card seeds the rename dialog with the current title, but only for a bound
        // device; for an unbound one the tap does nothing.
        item { DeviceHomeCurrentDeviceCard(state) { if (state.hasBoundDevice) renameDraft = state.deviceTitle } }
        item {
            SectionTitleRow("我的设备") {
                // The refresh control calls onRefreshDevices directly, with no login check of its
                // own.
                Box(
                    Modifier
                        .padding(end = deviceHorizontalPadding)
                        .size(DeviceAccountActionsMenuButtonSize)
                        .clip(CircleShape)
                        .clickable(onClick = onRefreshDevices)
                        .testTag("chatSettingsDeviceRefreshButton")
                        .semantics {
                            contentDescription = "刷新设备列表"
                            role = Role.Button
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // While the list loads, a spinner of the same slot replaces the refresh icon.
                    if (state.accountDevicesLoading) {
                        CircularProgressIndicator(Modifier.size(16.dp), color = deviceSecondaryText(), strokeWidth = 2.dp)
                    } else {
                        DeviceIcon(DeviceIconKind.Refresh, deviceSecondaryText(), scaledDeviceIconSize(18.dp), 2.dp)
                    }
                }
            }
        }
        item {
            DeviceGlassPanel(Modifier.fillMaxWidth().padding(horizontal = deviceHorizontalPadding)) {
                Column {
                    // A divider goes before every row except the first, so three devices get two
                    // dividers between them.
                    state.accountDevices.forEachIndexed { index, device ->
                        if (index > 0) DeviceDivider(startPadding = scaledDeviceAccountDividerStart())
                        // Selecting is left to the caller. Unbinding here only records the target,
                        // which opens the confirmation dialog; nothing is removed until that
                        // dialog is confirmed.
                        DeviceAccountRow(
                            device = device,
                            onSelect = { onDeviceSelected(device) },
                            onUnbind = { unbindTarget = device },
                        )
                    }
                    if (state.accountDevices.isEmpty()) {
                        Text(
                            text = when {
                                // Loading is checked before login, so a logged-out hub that is
                                // still loading shows the loading text rather than the login hint.
                                state.accountDevicesLoading -> "正在读取设备列表"
                                !state.isLoggedIn -> "登录后显示账户下的设备。"
                                else -> "账户下还没有设备。"
                            },
                            modifier = Modifier.padding(deviceTokens.listRowHorizontalPadding),
                            color = deviceSecondaryText(),
                            fontSize = deviceTokens.listCaptionSize,
                        )
                    }
                    // The add row gets a divider only when device rows precede it; after the
                    // empty-list text it follows with no divider.
                    if (state.accountDevices.isNotEmpty()) DeviceDivider(startPadding = scaledDeviceAccountDividerStart())
                    DeviceActionRow(
                        icon = DeviceIconKind.AddCircle,
                        title = "添加设备",
                        tint = deviceAccent(),
                        testTag = "chatSettingsDeviceClaimButton",
                        onClick = onClaimDevice,
                    )
                }
            }
        }
        // A list error and an unbind result can both appear at once, with the error first.
        state.accountDevicesError?.let { error -> item { DeviceHomeMessage(error, isError = true) } }
        unbindStatus?.let { (message, isError) -> item { DeviceHomeMessage(message, isError) } }
        item {
            DeviceGlassPanel(Modifier.fillMaxWidth().padding(horizontal = deviceHorizontalPadding)) {
                Column {
                    // Every settings row in this panel except remote terminal and connectivity is
                    // wrapped in requireBound, so it opens only with both a login and a bound
                    // device.
                    DeviceMenuRow(DeviceIconKind.Info, "设备信息", state.deviceStatusText, requireBound(onDetail), "chatSettingsDeviceDetailRow")
                    DeviceDivider(startPadding = scaledDevicePolishMenuDividerStart())
                    DeviceMenuRow(DeviceIconKind.GridView, "应用中心", "", requireBound(onApps), "chatSettingsDeviceAppsRow")
                    DeviceDivider(startPadding = scaledDevicePolishMenuDividerStart())
                    DeviceMenuRow(DeviceIconKind.ChatBubble, "对话设置", state.selectedModelTitle, requireBound(onConversation), "chatSettingsDeviceConversationRow")
                    DeviceDivider(startPadding = scaledDevicePolishMenuDividerStart())
                    DeviceMenuRow(DeviceIconKind.FaComment, "IM 服务", state.selectedHermesPlatform.displayName, requireBound(onImService), "chatSettingsDeviceImServiceRow")
                    DeviceDivider(startPadding = scaledDevicePolishMenuDividerStart())
                    DeviceMenuRow(DeviceIconKind.PhotoStack, "设备相册", "", requireBound(onAlbum), "chatSettingsDeviceAlbumRow")
                    DeviceDivider(startPadding = scaledDevicePolishMenuDividerStart())
                    // The remote terminal row does not use requireBound and decides from
                    // remoteTerminalAvailability instead, which also covers an offline or
                    // still-checking device.
                    DeviceMenuRow(
                        DeviceIconKind.Terminal,
                        "远程终端",
                        state.remoteTerminalLabel,
                        {
                            // Only a ready terminal opens; every other availability names its reason.
                            when (state.remoteTerminalAvailability) {
                                RemoteTerminalAvailability.Ready -> onRemoteTerminal()
                                RemoteTerminalAvailability.NeedsLogin -> onUnavailableAction("请先登录 Lucy 账户。")
                                RemoteTerminalAvailability.NeedsDevice -> onUnavailableAction("请先绑定 Lucy 设备。")
                                RemoteTerminalAvailability.DeviceOffline -> onUnavailableAction("当前设备离线，无法打开远程终端。")
                                RemoteTerminalAvailability.Checking -> onUnavailableAction("正在检查设备连接，请稍后再试。")
                                // When the capability check supplied no message, a generic
                                // unavailable text is shown instead.
                                RemoteTerminalAvailability.Unavailable -> onUnavailableAction(
                                    state.remoteTerminalCapabilityUnavailableMessage ?: "远程终端暂时不可用。",
                                )
                            }
                        },
                        "chatSettingsDeviceRemoteTerminalRow",
                    )
                    DeviceDivider(startPadding = scaledDevicePolishMenuDividerStart())
                    // Connectivity opens without any login or binding check.
                    DeviceMenuRow(DeviceIconKind.Wifi, "连接设置", state.transportPathLabel, onConnectivity, "chatSettingsDeviceConnectivityRow")
                    DeviceDivider(startPadding = scaledDevicePolishMenuDividerStart())
                    DeviceMenuRow(DeviceIconKind.Bluetooth, "蓝牙终端", "", requireBound(onBluetoothTerminal), "chatSettingsDeviceBluetoothTerminalRow")
                }
            }
        }
    }

    // The text field writes each edit back into renameDraft, which recomposes this block with the
    // new draft. Save hands that draft to onSaveDeviceName exactly as typed and then closes the
    // dialog; cancel or dismiss drops it.
    renameDraft?.let { draft ->
        AlertDialog(
            onDismissRequest = { renameDraft = null },
            title = { Text("设备名称", fontWeight = FontWeight.SemiBold) },
            text = { OutlinedTextField(draft, { renameDraft = it }, Modifier.testTag("chatSettingsDeviceNameField"), singleLine = true) },
            confirmButton = { TextButton(onClick = { onSaveDeviceName(draft); renameDraft = null }) { Text("保存") } },
            dismissButton = { TextButton(onClick = { renameDraft = null }) { Text("取消") } },
        )
    }

    // onUnbindDevice gets the device and three callbacks: one sets the busy flag, one posts a
    // message with its error flag, and one closes this dialog. The dialog stays open until the
    // caller invokes the close callback. While busy, both buttons are disabled and a tap outside
    // is ignored, so the target cannot be cleared mid-request.
    unbindTarget?.let { device ->
        AlertDialog(
            onDismissRequest = { if (!unbindBusy) unbindTarget = null },
            title = { Text("解绑设备", fontWeight = FontWeight.SemiBold) },
            text = { Text("解绑后，${device.title} 将从当前账户移除。") },
            confirmButton = {
                TextButton(
                    enabled = !unbindBusy,
                    onClick = {
                        onUnbindDevice(
                            device,
                            { busy -> unbindBusy = busy },
                            { message, isError -> unbindStatus = message to isError },
                            { unbindTarget = null },
                        )
                    },
                ) { Text(if (unbindBusy) "正在解绑" else "解绑", color = deviceDestructive()) }
            },
            dismissButton = {
                TextButton(enabled = !unbindBusy, onClick = { unbindTarget = null }) { Text("取消") }
            },
        )
    }
}

/**
 * Shows the artwork, the title and a status line coloured by connectionKind. The detail line is
 * added only when it is not blank, and the claimed-at line only when it is present. The whole row
 * is the tap target that asks to rename.
 */
@Composable
private fun DeviceHomeCurrentDeviceCard(state: DeviceScreenState, onRename: () -> Unit) {
    DeviceGlassPanel(Modifier.fillMaxWidth().padding(horizontal = deviceHorizontalPadding)) {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onRename)
                .testTag("chatSettingsDeviceCurrentCard")
                .padding(scaledDeviceCardPadding()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DeviceRoundArtwork(state.currentDeviceArtwork, scaledDeviceArtworkSize(56.dp))
            Spacer(Modifier.width(DeviceAccountArtworkTextGap))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(state.deviceTitle, color = devicePrimaryText(), fontSize = deviceTokens.listTextSize, fontWeight = FontWeight.Bold)
                Text(state.deviceStatusText, color = deviceStatusColor(state.connectionKind), fontSize = deviceTokens.listCaptionSize, fontWeight = FontWeight.SemiBold)
                if (state.deviceStatusDetail.isNotBlank()) {
                    Text(state.deviceStatusDetail, color = deviceSecondaryText(), fontSize = deviceTokens.listCaptionSize)
                }
                state.claimedAtLabel?.let { Text(it, color = deviceSecondaryText(), fontSize = deviceTokens.listCaptionSize) }
            }
        }
    }
}

/**
 * One account device: tapping selects it, the menu offers unbinding. Presence is shown as its own
 * label beside the status line.
 */
@Composable
private fun DeviceAccountRow(
    device: DeviceAccountRowState,
    onSelect: () -> Unit,
    onUnbind: () -> Unit,
) {
    // Each row keeps its own menu state, so opening one row's menu leaves the others closed.
    var menuOpen by remember { mutableStateOf(false) }
    // Computed once and used both for the visible label and for the row's spoken description.
    val presence = if (device.isOnline) "在线" else "离线"
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onSelect)
            .testTag("chatSettingsDeviceAccountRow_${device.id}")
            .semantics { contentDescription = "${device.title}，$presence" }
            .padding(horizontal = deviceTokens.listRowHorizontalPadding, vertical = DeviceAdvancedRowVerticalPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DeviceAccountArtwork(device.artwork, DeviceAccountArtworkSize)
        Spacer(Modifier.width(DeviceAccountArtworkTextGap))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(DeviceAdvancedTitleDetailGap)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(device.title, color = devicePrimaryText(), fontSize = deviceTokens.listTextSize, fontWeight = FontWeight.SemiBold, maxLines = 1)
                // Only the current device gets the check mark after its title.
                if (device.isCurrent) {
                    Spacer(Modifier.width(6.dp))
                    DeviceIcon(DeviceIconKind.CheckCircle, deviceAccent(), 16.dp, 2.dp)
                }
            }
            // A blank subtitle adds no line, so such rows are shorter.
            if (device.subtitle.isNotBlank()) {
                Text(device.subtitle, color = deviceSecondaryText(), fontSize = deviceTokens.listCaptionSize, maxLines = 2)
            }
        }
        // Online takes the success colour, and offline the secondary text colour.
        Text(presence, color = if (device.isOnline) deviceSuccess() else deviceSecondaryText(), fontSize = deviceTokens.listCaptionSize, fontWeight = FontWeight.SemiBold)
        // The menu button is its own clickable inside the row, so tapping it opens the menu
        // without selecting the device. The DropdownMenu is placed in the same Box, which serves
        // as its anchor.
        Box {
            Box(
                Modifier
                    .size(DeviceAccountActionsMenuButtonSize)
                    .clip(CircleShape)
                    .clickable { menuOpen = true }
                    .testTag("chatSettingsDeviceAccountMenu_${device.id}")
                    .semantics {
                        contentDescription = "${device.title} 更多操作"
                        role = Role.Button
                    },
                contentAlignment = Alignment.Center,
            ) {
                DeviceIcon(DeviceIconKind.MoreVert, deviceSecondaryText(), 18.dp, 2.dp)
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // This entry calls the same onSelect as tapping the row. Both entries close the
                // menu before they run their action.
                DropdownMenuItem(
                    text = { Text("设为当前设备") },
                    onClick = {
                        menuOpen = false
                        onSelect()
                    },
                )
                // Unbind only hands the device to the page, which asks for confirmation before it
                // calls onUnbindDevice.
                DropdownMenuItem(
                    text = { Text("解绑", color = deviceDestructive()) },
                    onClick = {
                        menuOpen = false
                        onUnbind()
                    },
                )
            }
        }
    }
}

@Composable
private fun DeviceHomeMessage(message: String, isError: Boolean) {
    // Inset 4 dp beyond the page's horizontal padding. Errors take the destructive colour, and
    // other messages the secondary text colour.
    Text(
        message,
        modifier = Modifier.padding(horizontal = deviceHorizontalPadding + 4.dp),
        color = if (isError) deviceDestructive() else deviceSecondaryText(),
        fontSize = deviceTokens.listCaptionSize,
    )
}
