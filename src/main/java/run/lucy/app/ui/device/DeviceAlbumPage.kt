/*
 * Renders the device media page as one lazy scaffold plus three dialogs, all driven by a
 * DeviceScreenState snapshot and a handful of remembered UI flags. The filter tab narrows
 * state.mediaAssets to the visible rows. Selection is tracked as a set of asset ids over all
 * assets, so picks made under one tab stay selected after switching tabs. Row taps, the selection
 * bar and the row menu never change the device themselves: they either call a host callback or set
 * pendingDelete, detailAsset or foldersOpen, which the dialogs at the end of the function read.
 * Private helpers draw one asset row, one sync switch and one caption line.
 */
package run.lucy.app.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Device media: the assets of one filter tab, each opened, saved, downloaded or deleted alone or
 * as a selection; the transfer queue; album auto-sync switches; the managed folders the device
 * indexes. Every action goes out through the host's callbacks.
 */
@Composable
fun DeviceAlbumPage(
    state: DeviceScreenState,
    onBack: () -> Unit,
    onRefreshMediaAssets: () -> Unit,
    onImportMediaAsset: (DeviceMediaFilter) -> Unit,
    onExportMediaAssets: (List<DeviceMediaAssetRowState>) -> Unit,
    onSaveMediaAssetsToPhotoLibrary: (List<DeviceMediaAssetRowState>) -> Unit,
    onDeleteMediaAssets: (List<DeviceMediaAssetRowState>) -> Unit,
    onToggleAutoSync: (Boolean) -> Unit,
    onToggleWifiOnly: (Boolean) -> Unit,
    onToggleLowPowerPause: (Boolean) -> Unit,
    onRequestPhotoPermission: () -> Unit,
    onRefreshManagedMediaFolders: () -> Unit,
    onAddManagedMediaFolder: (String) -> Unit,
    onRemoveManagedMediaFolder: (String) -> Unit,
    onRefreshManagedMediaIndex: () -> Unit,
    onPauseMediaTransfer: () -> Unit,
    onResumeMediaTransfer: () -> Unit,
    onCancelMediaTransfer: () -> Unit,
    onOpenMediaAsset: (DeviceMediaAssetRowState) -> Unit,
) {
    // The tab, pending deletion, open detail and folder dialog are not keyed, so they survive a
    // device change; only the two selection values below reset when currentDeviceId changes.
    var filter by remember { mutableStateOf(DeviceMediaFilter.Photos) }
    // Keyed on the device id: switching devices leaves selection mode and drops the selected ids,
    // so ids picked for the old device are not carried to the new one.
    var selecting by remember(state.currentDeviceId) { mutableStateOf(false) }
    var selectedIds by remember(state.currentDeviceId) { mutableStateOf(emptySet<String>()) }
    // Non-null means the delete confirmation dialog is showing for exactly these assets; it is set
    // either from the selection bar or from a single row's menu.
    var pendingDelete by remember { mutableStateOf<List<DeviceMediaAssetRowState>?>(null) }
    // Non-null opens the read-only detail dialog for this asset.
    var detailAsset by remember { mutableStateOf<DeviceMediaAssetRowState?>(null) }
    var foldersOpen by remember { mutableStateOf(false) }

    // Runs on first composition and again whenever the device id changes; an unbound device gets
    // no refresh request, so the list shows whatever state already holds.
    LaunchedEffect(state.currentDeviceId) {
        if (state.hasBoundDevice) onRefreshMediaAssets()
    }

    // Both lists are recomputed on every recomposition. selectedAssets draws from all assets, not
    // only the visible tab, and keeps state order; ids that no longer match any asset after a
    // refresh simply drop out of the count and the actions.
    val visibleAssets = state.mediaAssets.filter { filter.contains(it) }
    val selectedAssets = state.mediaAssets.filter { it.id in selectedIds }

    DevicePageScaffold("设备相册", "chatSettingsDeviceAlbumPage", backTitle = "返回", onBack = onBack) {
        item {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = deviceHorizontalPadding),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One equal-width chip per DeviceMediaFilter entry, in declaration order; tapping
                // only changes the local filter and does not request a refresh.
                DeviceMediaFilter.entries.forEach { option ->
                    val isSelected = option == filter
                    Box(
                        Modifier
                            .weight(1f)
                            .height(scaledDeviceLayoutSize(deviceTokens.mediaChipHeight))
                            .clip(RoundedCornerShape(deviceTokens.mediaChipCorner))
                            .background(if (isSelected) devicePrimaryText() else deviceSecondaryControlFill())
                            .clickable { filter = option }
                            .testTag(option.testTag)
                            .semantics {
                                // Marked as tabs with a selected flag so accessibility services
                                // and UI tests can tell which filter is active.
                                role = Role.Tab
                                selected = isSelected
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(option.title, color = if (isSelected) deviceCardFill() else devicePrimaryText(), fontSize = deviceTokens.listCaptionSize, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
        item {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = deviceHorizontalPadding),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                DeviceCompactAction("刷新", DeviceIconKind.Refresh, "deviceMediaRefreshButton", Modifier.weight(1f), onRefreshMediaAssets)
                // Import receives the current filter, so the host learns which tab the user was
                // on.
                DeviceCompactAction("导入", DeviceIconKind.Upload, "deviceMediaImportButton", Modifier.weight(1f)) { onImportMediaAsset(filter) }
                // Toggles selection mode; leaving it clears the selected ids, so entering it again
                // starts with nothing selected.
                DeviceCompactAction(if (selecting) "完成" else "选择", DeviceIconKind.Checkmark, "deviceMediaSelectButton", Modifier.weight(1f)) {
                    selecting = !selecting
                    if (!selecting) selectedIds = emptySet()
                }
            }
        }
        // The selection bar appears only in selection mode. Download and save-to-album are
        // disabled while an export runs or nothing is selected; delete ignores the export flag and
        // only opens the confirmation dialog.
        if (selecting) {
            item {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = deviceHorizontalPadding),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("已选择 ${selectedAssets.size} 项", Modifier.weight(1f), color = deviceSecondaryText(), fontSize = deviceTokens.listCaptionSize)
                    TextButton(enabled = selectedAssets.isNotEmpty() && !state.mediaExporting, onClick = { onExportMediaAssets(selectedAssets) }) { Text("下载") }
                    TextButton(enabled = selectedAssets.isNotEmpty() && !state.mediaExporting, onClick = { onSaveMediaAssetsToPhotoLibrary(selectedAssets) }) { Text("存相册") }
                    TextButton(
                        enabled = selectedAssets.isNotEmpty(),
                        onClick = { pendingDelete = selectedAssets },
                        modifier = Modifier.testTag("deviceMediaDeleteSelectionButton"),
                    ) { Text("删除", color = deviceDestructive()) }
                }
            }
        }
        // Each non-null status gets its own caption in this order: import, export, open, then the
        // list error; only the text equal to mediaAssetsError is drawn in the destructive colour.
        listOfNotNull(state.mediaImportStatus, state.mediaExportStatus, state.mediaOpenStatus, state.mediaAssetsError).forEach { message ->
            item { DeviceAlbumCaption(message, isError = message == state.mediaAssetsError) }
        }
        item {
            DeviceGlassPanel(Modifier.fillMaxWidth().padding(horizontal = deviceHorizontalPadding)) {
                Column {
                    when {
                        // The loading caption replaces the list only while the tab has no rows;
                        // existing rows stay visible during a refresh. With no loading and no
                        // rows, the tab's own empty title is shown.
                        state.mediaAssetsLoading && visibleAssets.isEmpty() -> DeviceAlbumCaption("正在读取设备媒体", isError = false)
                        visibleAssets.isEmpty() -> Column(Modifier.padding(scaledDeviceCardPadding()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(filter.emptyTitle, color = devicePrimaryText(), fontSize = deviceTokens.listTextSize, fontWeight = FontWeight.SemiBold)
                            Text(DeviceMediaEmptyStateMessage, color = deviceSecondaryText(), fontSize = deviceTokens.listCaptionSize)
                        }
                        else -> visibleAssets.forEachIndexed { index, asset ->
                            if (index > 0) DeviceDivider(startPadding = deviceTokens.listRowHorizontalPadding)
                            // In selection mode a row tap toggles membership, otherwise it opens
                            // the asset; the overflow menu actions always act on this one asset,
                            // whether or not selection mode is on.
                            DeviceMediaAssetRow(
                                asset = asset,
                                selecting = selecting,
                                isSelected = asset.id in selectedIds,
                                onClick = {
                                    if (selecting) {
                                        // An id already in the set is removed, otherwise added:
                                        // with {a}, tapping b gives {a, b}, and tapping a then
                                        // gives {b}.
                                        selectedIds = if (asset.id in selectedIds) selectedIds - asset.id else selectedIds + asset.id
                                    } else {
                                        onOpenMediaAsset(asset)
                                    }
                                },
                                onOpen = { onOpenMediaAsset(asset) },
                                onSave = { onSaveMediaAssetsToPhotoLibrary(listOf(asset)) },
                                onExport = { onExportMediaAssets(listOf(asset)) },
                                onDetail = { detailAsset = asset },
                                onDelete = { pendingDelete = listOf(asset) },
                            )
                        }
                    }
                }
            }
        }
        // The transfer section exists only while there are tasks. A task's error text replaces its
        // detail and turns destructive, and only active tasks get a progress bar.
        if (state.mediaTransferTasks.isNotEmpty()) {
            item { SectionTitle("传输任务", Modifier.padding(horizontal = deviceHorizontalPadding)) }
            item {
                DeviceGlassPanel(Modifier.fillMaxWidth().padding(horizontal = deviceHorizontalPadding)) {
                    Column(Modifier.padding(scaledDeviceCardPadding()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        state.mediaTransferTasks.forEach { task ->
                            Text(task.filename, color = devicePrimaryText(), fontSize = deviceTokens.listTextSize, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(task.errorMessage ?: task.detail, color = if (task.errorMessage != null) deviceDestructive() else deviceSecondaryText(), fontSize = deviceTokens.listCaptionSize)
                            if (task.isActive) LinearProgressIndicator(progress = { task.normalizedProgress }, modifier = Modifier.fillMaxWidth())
                        }
                        // Pause or resume plus cancel are offered only while at least one task is
                        // active; mediaTransferPaused decides which of pause and resume is shown,
                        // never both.
                        if (state.mediaTransferTasks.any { it.isActive }) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                if (state.mediaTransferPaused) {
                                    TextButton(onClick = onResumeMediaTransfer) { Text("继续") }
                                } else {
                                    TextButton(onClick = onPauseMediaTransfer) { Text("暂停") }
                                }
                                TextButton(onClick = onCancelMediaTransfer) { Text("取消", color = deviceDestructive()) }
                            }
                        }
                    }
                }
            }
        }
        item { SectionTitle("相册同步", Modifier.padding(horizontal = deviceHorizontalPadding)) }
        item {
            DeviceGlassPanel(Modifier.fillMaxWidth().padding(horizontal = deviceHorizontalPadding)) {
                Column {
                    // Each switch shows the state's value and hands the new value to the host;
                    // nothing here changes until state comes back with it.
                    DeviceAlbumSwitchRow("自动同步手机相册", state.albumAutoSync, "deviceAlbumAutoSyncSwitch", onToggleAutoSync)
                    DeviceDivider(startPadding = deviceTokens.listRowHorizontalPadding)
                    DeviceAlbumSwitchRow("仅在 Wi‑Fi 下同步", state.albumWifiOnly, "deviceAlbumWifiOnlySwitch", onToggleWifiOnly)
                    DeviceDivider(startPadding = deviceTokens.listRowHorizontalPadding)
                    DeviceAlbumSwitchRow("低电量时暂停", state.albumLowPowerPause, "deviceAlbumLowPowerSwitch", onToggleLowPowerPause)
                    // The permission row appears for any authorization other than Authorized and
                    // only calls onRequestPhotoPermission.
                    if (state.albumPhotoAuthorization != DeviceAlbumPhotoAuthorization.Authorized) {
                        DeviceDivider(startPadding = deviceTokens.listRowHorizontalPadding)
                        DeviceActionRow(DeviceIconKind.Lock, "允许访问手机相册", deviceAccent(), testTag = "deviceAlbumPhotoPermissionRow", onClick = onRequestPhotoPermission)
                    }
                    // The sync block shows only when state holds a status; errorMessage only sets
                    // the colour, while the text always comes from displayDetail.
                    state.albumSyncStatus?.let { sync ->
                        DeviceDivider(startPadding = deviceTokens.listRowHorizontalPadding)
                        Column(Modifier.padding(scaledDeviceCardPadding()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(sync.title, color = devicePrimaryText(), fontSize = deviceTokens.listTextSize)
                            Text(sync.displayDetail, color = if (sync.errorMessage != null) deviceDestructive() else deviceSecondaryText(), fontSize = deviceTokens.listCaptionSize)
                            // Progress is clamped to 0..1 before drawing, so 1.4 shows as a full
                            // bar and -0.2 as an empty one.
                            if (sync.showsProgress) LinearProgressIndicator(progress = { sync.progress.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
                        }
                    }
                }
            }
        }
        item {
            DeviceGlassPanel(Modifier.fillMaxWidth().padding(horizontal = deviceHorizontalPadding)) {
                // The value is the folder count from the last load; opening the dialog also asks
                // the host to reload the list, so count and dialog follow state once it updates.
                DeviceMenuRow(
                    icon = DeviceIconKind.Folder,
                    title = "管理目录",
                    value = "${state.managedMediaFolders.size}",
                    onClick = {
                        foldersOpen = true
                        onRefreshManagedMediaFolders()
                    },
                    testTag = "deviceMediaManagedFoldersRow",
                )
            }
        }
    }

    // Confirm clears the dialog, the selection and selection mode before calling the host, even
    // when the delete came from one row's menu; dismissing leaves the selection as it was. The
    // count in the text is the size of the list captured when the dialog opened.
    pendingDelete?.let { assets ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = ComposableSingletonsDeviceAlbumPage.`lambda$1606513990`,
            text = { Text("将从设备删除 ${assets.size} 个文件，删除后无法恢复。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingDelete = null
                        selectedIds = emptySet()
                        selecting = false
                        onDeleteMediaAssets(assets)
                    },
                    modifier = Modifier.testTag("deviceMediaDeleteConfirmButton"),
                    content = ComposableSingletonsDeviceAlbumPage.`lambda$1175669229`,
                )
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }, content = ComposableSingletonsDeviceAlbumPage.`lambda$-960213973`)
            },
        )
    }

    // The text joins title, subtitle, detail and mime type with line breaks, skipping blank ones:
    // title "a.jpg", empty subtitle, detail "2 MB" and no mime type give the two lines "a.jpg" and
    // "2 MB".
    detailAsset?.let { asset ->
        AlertDialog(
            onDismissRequest = { detailAsset = null },
            title = ComposableSingletonsDeviceAlbumPage.`lambda$-45628662`,
            text = {
                Text(listOf(asset.title, asset.subtitle, asset.detail, asset.mimeType.orEmpty()).filter { it.isNotBlank() }.joinToString("\n"))
            },
            confirmButton = {
                TextButton(onClick = { detailAsset = null }, content = ComposableSingletonsDeviceAlbumPage.`lambda$1106493123`)
            },
        )
    }

    if (foldersOpen) {
        // Remembered inside the if, so the typed path is dropped when the dialog closes and starts
        // empty on every open.
        var newFolder by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { foldersOpen = false },
            title = ComposableSingletonsDeviceAlbumPage.`lambda$-1688509198`,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Loading text, error and folder rows can all show at once; the rows are
                    // whatever state currently holds.
                    if (state.managedMediaFoldersLoading) Text("正在读取目录", color = deviceSecondaryText())
                    state.managedMediaFoldersError?.let { Text(it, color = deviceDestructive()) }
                    state.managedMediaFolders.forEach { folder ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Shows the relative path, or the full path when that is blank, with a
                            // default marker appended for the default folder.
                            Text(
                                folder.relativePath.ifBlank { folder.path } + if (folder.isDefault) "（默认）" else "",
                                Modifier.weight(1f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // Only removable folders get a remove button, and it passes the full
                            // path, not the relative one shown.
                            if (folder.canRemove) {
                                TextButton(onClick = { onRemoveManagedMediaFolder(folder.path) }) { Text("移除", color = deviceDestructive()) }
                            }
                        }
                    }
                    CustomModelField(title = "添加目录", placeholder = "设备上的目录路径", value = newFolder, onValueChange = { newFolder = it })
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Add is disabled for blank input, sends the trimmed path and clears the
                        // field at once, without waiting for the host's result.
                        TextButton(enabled = newFolder.isNotBlank(), onClick = {
                            onAddManagedMediaFolder(newFolder.trim())
                            newFolder = ""
                        }) { Text("添加") }
                        // Disabled while state reports an index refresh; the outcome appears as
                        // managedMediaIndexNotice just below.
                        TextButton(enabled = !state.managedMediaIndexRefreshing, onClick = onRefreshManagedMediaIndex) { Text("刷新索引") }
                    }
                    state.managedMediaIndexNotice?.let { Text(it, color = deviceSecondaryText()) }
                }
            },
            confirmButton = {
                TextButton(onClick = { foldersOpen = false }, content = ComposableSingletonsDeviceAlbumPage.`lambda$2093303449`)
            },
        )
    }
}

/**
 * Draws one asset line: an optional selection circle, a type icon, title and subtitle, and a
 * trailing overflow menu. The whole row calls onClick, while the trailing circle is its own click
 * target that only opens the menu.
 */
@Composable
private fun DeviceMediaAssetRow(
    asset: DeviceMediaAssetRowState,
    selecting: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
    onOpen: () -> Unit,
    onSave: () -> Unit,
    onExport: () -> Unit,
    onDetail: () -> Unit,
    onDelete: () -> Unit,
) {
    // Each row remembers its own menu flag; rows are not keyed, so the flag belongs to the row's
    // position in the list.
    var menuOpen by remember { mutableStateOf(false) }
    // The asset title becomes the row's content description, and the test tag embeds the asset id
    // so tests can find a given asset.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .testTag("deviceMediaAssetRow_${asset.id}")
            .semantics { contentDescription = asset.title }
            .padding(horizontal = deviceTokens.listRowHorizontalPadding, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (selecting) {
            // A filled check in the accent colour when selected, an empty circle otherwise; drawn
            // only in selection mode.
            DeviceIcon(if (isSelected) DeviceIconKind.CheckCircle else DeviceIconKind.EmptyCircle, if (isSelected) deviceAccent() else deviceSecondaryText(), 20.dp, 2.dp)
            Spacer(Modifier.width(10.dp))
        }
        // Checks run in the order video, image, audio, so an asset matching more than one gets the
        // first icon; anything matching none is shown as a document.
        DeviceIcon(
            when {
                asset.isVideoMedia() -> DeviceIconKind.PlayRectangle
                asset.isImageMedia() -> DeviceIconKind.FaImage
                asset.isAudioMedia() -> DeviceIconKind.Wave
                else -> DeviceIconKind.Document
            },
            deviceNeutralIcon(),
            20.dp,
            2.dp,
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(asset.title, color = devicePrimaryText(), fontSize = deviceTokens.listTextSize, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A thumbnail status, when present, replaces the subtitle.
            Text(asset.thumbnailStatusText ?: asset.subtitle, color = deviceSecondaryText(), fontSize = deviceTokens.listCaptionSize, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Box {
            Box(
                Modifier
                    .size(DeviceMediaTopActionSize)
                    .clip(CircleShape)
                    .clickable { menuOpen = true }
                    .semantics {
                        // Names the button after the asset so screen readers can tell each row's
                        // menu apart.
                        contentDescription = "${asset.title} 更多操作"
                        role = Role.Button
                    },
                contentAlignment = Alignment.Center,
            ) {
                DeviceIcon(DeviceIconKind.MoreVert, deviceSecondaryText(), 18.dp, 2.dp)
            }
            // Anchored to the enclosing Box, so the menu opens at the trailing button. Every entry
            // sets menuOpen to false first and then runs one action; delete only asks the parent
            // for confirmation.
            DropdownMenu(
                expanded = menuOpen,
                onDismissRequest = { menuOpen = false },
                modifier = Modifier.background(deviceTokens.mediaSurface),
            ) {
                // Entries call onOpen, onSave, onExport, onDetail and onDelete, in that order.
                DropdownMenuItem(
                    text = ComposableSingletonsDeviceAlbumPage.`lambda$1480958545`,
                    leadingIcon = ComposableSingletonsDeviceAlbumPage.`lambda$-674414994`,
                    onClick = { menuOpen = false; onOpen() },
                )
                DropdownMenuItem(
                    text = ComposableSingletonsDeviceAlbumPage.`lambda$-656479942`,
                    leadingIcon = ComposableSingletonsDeviceAlbumPage.`lambda$-1796214249`,
                    onClick = { menuOpen = false; onSave() },
                )
                DropdownMenuItem(
                    text = ComposableSingletonsDeviceAlbumPage.`lambda$525940684`,
                    leadingIcon = ComposableSingletonsDeviceAlbumPage.`lambda$-890051543`,
                    onClick = { menuOpen = false; onExport() },
                )
                DropdownMenuItem(
                    text = ComposableSingletonsDeviceAlbumPage.`lambda$694356981`,
                    leadingIcon = ComposableSingletonsDeviceAlbumPage.`lambda$1430459666`,
                    onClick = { menuOpen = false; onDetail() },
                )
                DropdownMenuItem(
                    text = ComposableSingletonsDeviceAlbumPage.`lambda$2032849236`,
                    leadingIcon = ComposableSingletonsDeviceAlbumPage.`lambda$-1526015375`,
                    onClick = { menuOpen = false; onDelete() },
                )
            }
        }
    }
}

/**
 * A full-width labelled switch; the test tag sits on the row rather than on the switch, and the
 * checked value comes only from the caller.
 */
@Composable
private fun DeviceAlbumSwitchRow(title: String, checked: Boolean, testTag: String, onCheckedChange: (Boolean) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .testTag(testTag)
            .padding(horizontal = deviceTokens.listRowHorizontalPadding, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), color = devicePrimaryText(), fontSize = deviceTokens.listTextSize)
        DeviceCompactSwitch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            width = DeviceSettingsSwitchWidth,
            height = DeviceSettingsSwitchHeight,
            thumbSize = DeviceSettingsSwitchThumbSize,
        )
    }
}

/**
 * A caption indented 4dp beyond the page padding, destructive for errors and secondary otherwise.
 */
@Composable
private fun DeviceAlbumCaption(message: String, isError: Boolean) {
    Text(
        message,
        modifier = Modifier.padding(horizontal = deviceHorizontalPadding + 4.dp, vertical = 4.dp),
        color = if (isError) deviceDestructive() else deviceSecondaryText(),
        fontSize = deviceTokens.listCaptionSize,
    )
}
