/*
 * Builds the pieces of the chat chrome, each driven only by the arguments it is given. These are
 * the device status chip and top bar, the daily-reward celebration dialog and its label
 * formatting, and the prompt suggestion rail. The rest are the composer's Add and Skills bottom
 * sheets, the full-screen image viewer, and the empty-thread greeting. None of them keeps app
 * data. The celebration's counting balance is the only local state. Every choice is passed back
 * through a callback. In the sheets, the sheet is closed through `onSheetChange(null)` first, and
 * only then is the choice's own callback called.
 */
package run.lucy.app.ui.chat

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddComment
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material.icons.outlined.Redeem
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.delay

/** Dot colour of the device chip for each status. */
internal fun chatDeviceStatusColor(kind: ChatDeviceStatusKind): Color = when (kind) {
    // This `when` has no `else`, so adding a status kind requires adding a colour here. Pending
    // and MissingRuntime use the same value.
    ChatDeviceStatusKind.Ready -> Color(0xFF34C759)
    ChatDeviceStatusKind.Pending -> Color(0xFFFF9F0A)
    ChatDeviceStatusKind.Offline -> Color(0xFFFF3B30)
    ChatDeviceStatusKind.MissingRuntime -> Color(0xFFFF9F0A)
    ChatDeviceStatusKind.Unbound -> Color(0xFF8E8E93)
}

/** The device status chip of the chat chrome; a tap opens the device sheet. */
@Composable
internal fun ChatDeviceStatusChip(
    deviceState: ChatDeviceChromeState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Padding comes after `clickable`, so the padded area is also tappable. The semantics
    // description uses `openDescription`, while the visible text uses `statusDescription`.
    Row(
        modifier = modifier
            .background(LucySurfaceColors.ButtonSoftBackground, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .semantics { contentDescription = deviceState.openDescription }
            .testTag("chatDeviceStatusChip")
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // An 8 dp dot whose colour comes from `chatDeviceStatusColor` for the current kind.
        Box(Modifier.size(8.dp).background(chatDeviceStatusColor(deviceState.kind), CircleShape))
        Text(
            text = deviceState.statusDescription,
            color = LucySurfaceColors.PrimaryText,
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Top bar: drawer button, title, device chip, daily-reward button and new-thread button. */
@Composable
internal fun ChatTopBar(
    title: String,
    deviceState: ChatDeviceChromeState,
    showDailyReward: Boolean,
    isClaimingDailyReward: Boolean,
    newThreadContentDescription: String,
    onOpenDrawer: () -> Unit,
    onOpenDevice: () -> Unit,
    onClaimDailyReward: () -> Unit,
    onNewThread: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onOpenDrawer, modifier = Modifier.testTag("chatDrawerButton")) {
            Icon(Icons.Outlined.Menu, contentDescription = "对话列表", tint = LucySurfaceColors.InputIcon)
        }
        // The title and the chip share what the fixed buttons leave; the rest stays to the right.
        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            // The title and the chip both have weight 1 without fill. When both are long they
            // split the space evenly and ellipsize. When short, each keeps its own width.
            Text(
                text = title,
                color = LucySurfaceColors.PrimaryText,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false).padding(end = 8.dp),
            )
            ChatDeviceStatusChip(deviceState = deviceState, onClick = onOpenDevice, modifier = Modifier.weight(1f, fill = false))
        }
        // The reward button is left out entirely when `showDailyReward` is false, which leaves the
        // new-thread button at the right edge.
        if (showDailyReward) {
            // Disabled while a claim is in flight, so repeated taps cannot start a second claim.
            IconButton(
                onClick = onClaimDailyReward,
                enabled = !isClaimingDailyReward,
                modifier = Modifier.testTag("chatDailyRewardButton"),
            ) {
                // While claiming, a small spinner replaces the icon inside the same button, so the
                // bar keeps its layout.
                if (isClaimingDailyReward) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Outlined.Redeem, contentDescription = "领取每日奖励", tint = Color(0xFFFF9F0A))
                }
            }
        }
        IconButton(onClick = onNewThread, modifier = Modifier.testTag("chatNewThreadButton")) {
            Icon(Icons.Outlined.AddComment, contentDescription = newThreadContentDescription, tint = LucySurfaceColors.InputIcon)
        }
    }
}

/** Labels of the celebration: the balance counts up from the previous to the final amount. */
internal fun chatDailyRewardCelebrationLabels(
    state: ChatDailyRewardCelebrationState,
    visibleBalance: Long,
): ChatDailyRewardCelebrationLabels {
    // Integer formatting with China locale grouping. For example, 1234567 becomes "1,234,567". The
    // same formatter is used for all three labels.
    val format = NumberFormat.getIntegerInstance(Locale.CHINA)
    return ChatDailyRewardCelebrationLabels(
        visibleBalanceLabel = format.format(visibleBalance),
        rewardLabel = "+" + format.format(state.rewardAmount),
        finalBalanceLabel = format.format(state.finalBalance),
    )
}

/** The daily-reward celebration: reward amount and the balance counting up; a tap dismisses it. */
@Composable
internal fun ChatDailyRewardCelebration(
    state: ChatDailyRewardCelebrationState,
    onDismiss: () -> Unit,
) {
    // Keyed on `state`, so a new celebration restarts the count from its own previous balance.
    var visibleBalance by remember(state) { mutableStateOf(state.previousBalance) }
    LaunchedEffect(state) {
        // 20 steps at 40 ms each run the count-up for about 800 ms.
        val steps = 20
        for (step in 1..steps) {
            delay(40)
            // Multiplying before dividing keeps precision in integer math. From 1000 to 1100, step
            // 1 gives 1000 + 100 × 1 / 20 = 1005, and step 20 lands exactly on 1100. A final
            // balance below the previous one counts down.
            visibleBalance = state.previousBalance + (state.finalBalance - state.previousBalance) * step / steps
        }
    }
    val labels = chatDailyRewardCelebrationLabels(state, visibleBalance)
    // The dialog's own dismiss and a tap on the card both call `onDismiss`. Hiding the dialog is
    // up to the caller, which stops passing `state`.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .background(composerMainSurfaceFill(), RoundedCornerShape(24.dp))
                .clickable(onClick = onDismiss)
                .testTag("chatDailyRewardCelebration")
                .padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(Icons.Outlined.Redeem, contentDescription = null, tint = Color(0xFFFF9F0A), modifier = Modifier.size(40.dp))
            Text(text = labels.rewardLabel, color = Color(0xFFFF9F0A), fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text(text = labels.visibleBalanceLabel, color = LucySurfaceColors.PrimaryText, fontSize = 20.sp)
            // The fixed final balance stays below the animated figure for the whole count.
            Text(text = "余额 ${labels.finalBalanceLabel}", color = LucySurfaceColors.TertiaryText, fontSize = 13.sp)
        }
    }
}

/** A horizontal rail of prompt suggestions in either style. */
@Composable
internal fun PromptSuggestionRail(
    items: List<ChatPromptSuggestionItem>,
    style: PromptSuggestionRailStyle,
    onPromptSelected: (ChatPromptSuggestionItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered on the list, the style and the callback. A new lambda instance for
    // `onPromptSelected` rebuilds the item content.
    val content = remember(items, style, onPromptSelected) { PromptSuggestionRailItemContent(items, style, onPromptSelected) }
    LazyRow(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keys come from `item.id`, so ids must be unique within `items` for the lazy row.
        items(
            count = items.size,
            key = PromptSuggestionRailKey(items) { _, item -> item.id },
            contentType = PromptSuggestionRailContentType(items),
        ) { index -> content(this, index) }
    }
}

/**
 * A full-width sheet row. Because padding follows `clickable`, the whole padded row responds to
 * taps.
 */
@Composable
private fun SheetRow(icon: ImageVector, title: String, tag: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .testTag(tag)
            .padding(horizontal = ComposerSheetHorizontalPadding, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Icon(icon, contentDescription = null, tint = LucySurfaceColors.InputIcon)
        Text(text = title, color = LucySurfaceColors.PrimaryText, fontSize = 16.sp)
    }
}

/**
 * Several sheet icons share one vector: Waveform, Mic and Stop use the same one, and Grid and
 * ChevronRight use the same one.
 */
internal fun sheetIconVector(icon: SheetIcon): ImageVector = when (icon) {
    SheetIcon.Close -> Icons.Outlined.Close
    SheetIcon.Camera -> Icons.Outlined.CameraAlt
    SheetIcon.Document -> Icons.Outlined.Description
    SheetIcon.Waveform, SheetIcon.Mic, SheetIcon.Stop -> Icons.Outlined.GraphicEq
    SheetIcon.Grid, SheetIcon.ChevronRight -> Icons.Outlined.GridView
    SheetIcon.Photo -> Icons.Outlined.Photo
}

/**
 * The composer's bottom sheets: Add (photo, camera, file, audio, skills) and Skills (the skill
 * list). Each choice closes the sheet, then goes out through its callback.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChatComposerSheets(
    sheet: ComposerBottomSheet?,
    skillSuggestions: List<ChatPromptSuggestionItem>,
    onSheetChange: (ComposerBottomSheet?) -> Unit,
    onPickPhoto: () -> Unit,
    onCameraCapture: () -> Unit,
    onPickFile: () -> Unit,
    onPickAudio: () -> Unit,
    onSkillSelected: (ChatPromptSuggestionItem) -> Unit,
) {
    // A null sheet means none is open. Dismissing the sheet reports null back, so the caller's
    // state closes it.
    if (sheet == null) return
    ModalBottomSheet(onDismissRequest = { onSheetChange(null) }) {
        when (sheet) {
            ComposerBottomSheet.Add -> Column(modifier = Modifier.padding(bottom = 24.dp)) {
                // Each Add choice closes the sheet first and then starts its action, so the action
                // runs with no sheet open.
                SheetRow(sheetIconVector(SheetIcon.Photo), "照片", "chatSheetPhoto") { onSheetChange(null); onPickPhoto() }
                SheetRow(sheetIconVector(SheetIcon.Camera), "拍照", "chatSheetCamera") { onSheetChange(null); onCameraCapture() }
                SheetRow(sheetIconVector(SheetIcon.Document), "文件", "chatSheetFile") { onSheetChange(null); onPickFile() }
                SheetRow(sheetIconVector(SheetIcon.Waveform), "音频", "chatSheetAudio") { onSheetChange(null); onPickAudio() }
                if (skillSuggestions.isNotEmpty()) {
                    // This row appears only when there are skills. Instead of closing, it switches
                    // the same modal sheet over to the Skills content.
                    SheetRow(sheetIconVector(SheetIcon.Grid), "技能", "chatSheetSkills") { onSheetChange(ComposerBottomSheet.Skills) }
                }
            }
            ComposerBottomSheet.Skills -> {
                // The wrapper closes the sheet before passing the chosen skill on, which keeps the
                // close-then-act order of the Add rows.
                val content = remember(skillSuggestions, onSkillSelected) {
                    ComposerSkillSheetItem(skillSuggestions) { skill ->
                        onSheetChange(null)
                        onSkillSelected(skill)
                    }
                }
                LazyColumn(
                    contentPadding = PaddingValues(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The key lambda casts each item back to `ChatPromptSuggestionItem` to read
                    // its id.
                    val skillKey = ComposerSkillSheetKey({ (it as ChatPromptSuggestionItem).id }, skillSuggestions)
                    // When no key comes back for an index, the index itself is used as the key.
                    items(
                        count = skillSuggestions.size,
                        key = { index -> skillKey(index) ?: index },
                        contentType = ComposerSkillSheetContentType({ null }, skillSuggestions),
                    ) { index -> content(this, index) }
                }
            }
        }
    }
}

/** Full-screen viewer of the image attachment being opened; close goes out through onClose. */
@Composable
internal fun ChatImageAttachmentViewer(
    state: ChatImageAttachmentViewerState,
    onClose: () -> Unit,
) {
    // Bytes are tried before the local path. If the bytes do not decode to a bitmap, the elvis
    // falls through to the file. Any thrown exception becomes null through `runCatching`. Arrays
    // compare by identity, so a new byte array instance decodes again.
    val bitmap = remember(state.bytes, state.localPath) {
        runCatching {
            state.bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                ?: state.localPath?.let { BitmapFactory.decodeFile(it) }
        }.getOrNull()?.asImageBitmap()
    }
    // Without the platform default width, the dialog can fill the whole screen for the black
    // backdrop.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            // A decoded bitmap wins over loading and error. With no bitmap, not loading and no
            // error, only the black backdrop and the header are drawn.
            when {
                bitmap != null -> Image(
                    bitmap = bitmap,
                    contentDescription = state.title,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize(),
                )
                state.loading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                state.error != null -> Text(state.error, color = Color.White, modifier = Modifier.align(Alignment.Center).padding(24.dp))
            }
            // The title and the optional detail sit above the image at the top left. Blank detail
            // is skipped.
            Column(modifier = Modifier.align(Alignment.TopStart).padding(16.dp)) {
                Text(state.title, color = Color.White, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (state.detail.isNotBlank()) Text(state.detail, color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
            }
            // The close button is drawn after the image, so it stays on top of it at the top
            // right.
            IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)) {
                Icon(Icons.Outlined.Close, contentDescription = "关闭", tint = Color.White)
            }
        }
    }
}

/** The empty thread: a greeting above the suggestion rail. */
@Composable
internal fun ChatEmptyState(
    promptSuggestions: List<ChatPromptSuggestionItem>,
    onPromptSuggestionSelected: (ChatPromptSuggestionItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Content is packed toward the bottom, placing the greeting and the rail just above the
    // composer. The trailing 12 dp spacer keeps a gap below them.
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "有什么可以帮你？",
            color = LucySurfaceColors.PrimaryText,
            fontSize = 24.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(bottom = 20.dp),
        )
        // With no suggestions, only the greeting shows.
        if (promptSuggestions.isNotEmpty()) {
            PromptSuggestionRail(
                items = promptSuggestions,
                style = PromptSuggestionRailStyle.EmptyState,
                onPromptSelected = onPromptSuggestionSelected,
            )
        }
        Spacer(Modifier.height(12.dp))
    }
}
