/*
 * Supplies parts of the chat composer in Jetpack Compose. Two predicates read a
 * ChatComposerChromeState: one decides when the fullscreen-input action appears, the other whether
 * the composer has nothing extra to show. Composables draw the fullscreen editor's minimize and
 * send row, one slash-command suggestion row, and a horizontally scrolling strip of uploads and
 * pending attachments. The strip wraps each item and its callback in a remembered action object
 * before handing both to a card composable. The colour helpers at the end switch between
 * translucent white and black on isLucyDarkTheme, and the rows and strip here use them for their
 * tints.
 */
package run.lucy.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.Locale
import run.lucy.app.ComposerAttachmentUploadUiState
import run.lucy.app.HermesChatAttachment
import run.lucy.app.ui.LucyTheme
import run.lucy.app.ui.isLucyDarkTheme

/**
 * Threshold compared against the larger of the explicit and the estimated line counts.
 */
private const val FULLSCREEN_INPUT_ACTION_MIN_LINES = 4

// Rough number of characters that fit on one visual line of the input field.
private const val FULLSCREEN_INPUT_ACTION_WRAP_COLUMNS = 28

/**
 * A blank draft or an active recording always hides the action. Otherwise the explicit line count
 * (newlines plus one) and a wrap estimate (length / 28 plus one) are both computed, and either
 * reaching 4 is enough. For example, 84 characters with no newlines give 1 + 3 = 4 and the action
 * shows, while 83 characters give 1 + 2 = 3 and it stays hidden. The untrimmed length is used, so
 * surrounding spaces and newlines count toward the estimate.
 */
internal fun shouldShowFullscreenInputAction(state: ChatComposerChromeState): Boolean {
    if (state.draftText.trim().isEmpty() || state.isRecordingAudio) return false
    val lineCount = 1 + state.draftText.count { it == '\n' }
    val estimatedVisualLines = 1 +
        maxOf(state.draftText.length / FULLSCREEN_INPUT_ACTION_WRAP_COLUMNS, 0)
    return maxOf(lineCount, estimatedVisualLines) >= FULLSCREEN_INPUT_ACTION_MIN_LINES
}

/**
 * Any one extra makes this false: non-blank status text, a pending attachment, an upload in
 * progress or a slash suggestion.
 */
internal fun usesMcpChatInputChrome(state: ChatComposerChromeState): Boolean {
    return state.statusText.isNullOrBlank() &&
        state.pendingAttachments.isEmpty() &&
        state.attachmentUploads.isEmpty() &&
        state.slashCommandSuggestions.isEmpty()
}

@Composable
private fun RowScope.FullscreenComposerEditorActions(
    onClose: () -> Unit,
    state: ChatComposerChromeState,
    onDraftChanged: (String) -> Unit,
    onSend: () -> Unit
) {
    // canSend only drives the arrow's tint below. The send surface is clickable with enabled =
    // true, so onSend runs on every tap whatever canSend says.
    val canSend = !state.statusIsError &&
        !state.isRecordingAudio &&
        state.attachmentUploads.isEmpty() &&
        state.draftText.isNotBlank()
    Surface(
        modifier = Modifier
            .size(30.dp)
            .clickable(
                role = Role.Button,
                onClickLabel = "Minimize composer",
                enabled = true,
                onClick = onClose
            ),
        shape = CircleShape,
        color = Color.Transparent
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = Icons.Rounded.ExpandMore,
                contentDescription = "Minimize",
                tint = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.size(17.dp)
            )
        }
    }
    // The weighted spacer takes all free width in the caller's Row, which pins minimize to the
    // start and send to the end. That is why this function needs the RowScope receiver.
    Spacer(modifier = Modifier.weight(1f))
    Surface(
        modifier = Modifier
            .size(30.dp)
            .clickable(
                role = Role.Button,
                onClickLabel = "Send message",
                enabled = true,
                onClick = onSend
            ),
        shape = CircleShape,
        color = Color.Transparent
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                contentDescription = "Send",
                tint = if (canSend) MaterialTheme.colorScheme.onSurface
                else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(17.dp)
            )
        }
    }
}

@Composable
internal fun SlashCommandRow(suggestion: ChatSlashCommandSuggestion, onClick: () -> Unit) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(SlashMenuRowHeight)
                .clickable(onClick = onClick)
                .padding(horizontal = 10.dp)
                .semantics {
                    // Gives the row a single spoken label made of alias, hint and description
                    // joined by spaces. A missing hint becomes an empty string, which leaves two
                    // spaces in the label.
                    contentDescription =
                        "${suggestion.command.primaryAlias} " +
                        "${suggestion.command.argumentHint.orEmpty()} " +
                        suggestion.command.chineseDescription
                    role = Role.Button
                },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier =
                Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(composerTertiaryControlFill()),
            contentAlignment = Alignment.Center,
        ) {
            SlashTerminalIcon()
        }
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = suggestion.command.primaryAlias,
                color = composerPrimaryText(),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            // The matched alias appears only when the user reached the command through an alias
            // other than its primary one, so the two never duplicate.
            if (suggestion.matchedAlias != suggestion.command.primaryAlias) {
                Text(
                    text = suggestion.matchedAlias,
                    color = composerSecondaryText(),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
            suggestion.command.argumentHint?.let { hint ->
                Text(
                    text = hint,
                    color = composerTertiaryText(),
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                )
            }
            // The weight gives the description whatever width the alias and hint leave. It is
            // therefore the text that gets ellipsized, not the command name.
            Text(
                text = suggestion.command.chineseDescription,
                modifier = Modifier.weight(1f),
                color = composerSecondaryText(),
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun SlashTerminalIcon() {
    Icon(
        imageVector = Icons.Outlined.Terminal,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = composerSecondaryText(),
    )
}

/**
 * Fixed height keeps the composer from jumping as cards are added or removed.
 */
private val AttachmentStripHeight = 92.dp

// Horizontal strip of uploading and pending attachments; scrolls to the newest item
// whenever the total count changes.
@Composable
internal fun ComposerAttachmentStrip(
    uploads: List<ComposerAttachmentUploadUiState>,
    attachments: List<HermesChatAttachment>,
    onRetryUpload: (ComposerAttachmentUploadUiState) -> Unit,
    onDismissUpload: (ComposerAttachmentUploadUiState) -> Unit,
    onRemove: (HermesChatAttachment) -> Unit,
) {
    val listState = rememberLazyListState()
    val itemCount = uploads.size + attachments.size
    // Keyed on the combined count, so the effect restarts on both additions and removals and
    // scrolls to the last index. Attachments come after uploads, so that is the final attachment
    // if any exist. With zero items there is no index to scroll to, and the guard skips the call.
    LaunchedEffect(itemCount) {
        if (itemCount > 0) {
            listState.animateScrollToItem(itemCount - 1)
        }
    }
    LazyRow(
        state = listState,
        modifier =
            Modifier
                .fillMaxWidth()
                .height(AttachmentStripHeight)
                .testTag("composerAttachmentStrip")
                .semantics {
                    // The spoken description reports the pending-attachment count and the
                    // uploading count separately.
                    contentDescription =
                        "待发送附件 ${attachments.size} 个，上传中附件 ${uploads.size} 个"
                },
        contentPadding = PaddingValues(horizontal = 2.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Uploads come first, then attachments, both in one LazyRow key space. Compose rejects
        // duplicate keys, so an upload id must never equal another upload's id or any attachment's
        // id.
        items(uploads, key = { upload -> upload.id }) { upload ->
            ComposerAttachmentUploadItem(
                upload = upload,
                onRetryUpload = onRetryUpload,
                onDismissUpload = onDismissUpload,
            )
        }
        items(attachments, key = { attachment -> attachment.id }) { attachment ->
            ComposerAttachmentItem(
                attachment = attachment,
                onRemove = onRemove,
            )
        }
    }
}

@Composable
private fun ComposerAttachmentUploadItem(
    upload: ComposerAttachmentUploadUiState,
    onRetryUpload: (ComposerAttachmentUploadUiState) -> Unit,
    onDismissUpload: (ComposerAttachmentUploadUiState) -> Unit,
) {
    // Each action object is kept across recompositions and rebuilt only when the callback or the
    // upload itself changes.
    val retry = remember(onRetryUpload, upload) { RetryUploadAction(onRetryUpload, upload) }
    val dismiss = remember(onDismissUpload, upload) { DismissUploadAction(onDismissUpload, upload) }
    ComposerAttachmentUploadCard(upload, retry, dismiss)
}

@Composable
private fun ComposerAttachmentItem(
    attachment: HermesChatAttachment,
    onRemove: (HermesChatAttachment) -> Unit,
) {
    // Same pattern as the upload item: the remove action is rebuilt only when the callback or the
    // attachment changes.
    val remove = remember(onRemove, attachment) { RemoveAttachmentAction(onRemove, attachment) }
    ComposerAttachmentCard(attachment, remove)
}

// Theme-aware colour helpers for the chat composer's fills, strokes and placeholder text,
// and the composer preview.

@Suppress("UnusedPrivateMember")
@Composable
internal fun composerTertiaryText(): Color = if (isLucyDarkTheme()) {
    // Dark theme uses white at 42% alpha. Light theme uses black at 28%, fainter than the light
    // placeholder's 34%.
    Color.White.copy(alpha = 0.42f)
} else {
    Color.Black.copy(alpha = 0.28f)
}

@Composable
internal fun composerPlaceholderText(): Color = if (isLucyDarkTheme()) {
    // In dark theme this equals composerTertiaryText; only the light-theme alpha differs.
    Color.White.copy(alpha = 0.42f)
} else {
    Color.Black.copy(alpha = 0.34f)
}

// In light mode the empty state uses a slate-tinted placeholder instead of the default one
@Composable
internal fun composerPlaceholderText(emptyState: Boolean): Color = if (emptyState && !isLucyDarkTheme()) {
    // The copy replaces the literal's full alpha with 70%. In dark theme, or when the composer is
    // not empty, the call falls through to the default placeholder colour.
    Color(0xFF747688).copy(alpha = 0.70f)
} else {
    composerPlaceholderText()
}

@Composable
internal fun composerSecondaryControlFill(): Color = if (isLucyDarkTheme()) {
    // Secondary fill is a step lighter than the tertiary fill below: 0.08 against 0.10 in dark
    // theme, and 0.045 against 0.06 in light theme.
    Color.White.copy(alpha = 0.08f)
} else {
    Color.Black.copy(alpha = 0.045f)
}

@Composable
internal fun composerTertiaryControlFill(): Color = if (isLucyDarkTheme()) {
    Color.White.copy(alpha = 0.10f)
} else {
    Color.Black.copy(alpha = 0.06f)
}

@Composable
internal fun composerSlashMenuFill(): Color = if (isLucyDarkTheme()) Color(0xE51D1D1F) else Color(0xF4F4F4F5)

@Composable
internal fun composerSoftStroke(): Color = if (isLucyDarkTheme()) {
    Color.White.copy(alpha = 0.14f)
} else {
    Color.Black.copy(alpha = 0.07f)
}

@Composable
internal fun composerAttachmentRemoveFill(): Color = Color.Black.copy(alpha = if (isLucyDarkTheme()) 0.62f else 0.54f)

@Composable
internal fun composerAttachmentRemoveStroke(): Color = Color.White.copy(alpha = 0.82f)

@Composable
internal fun composerAttachmentTileFill(kind: String): Color {
    val dark = isLucyDarkTheme()
    // Lowercasing with Locale.ROOT makes "IMAGE" and "image" match the same branch whatever the
    // device locale. Any kind other than image, video or audio gets the neutral fill.
    return when (kind.lowercase(Locale.ROOT)) {
        "image" -> if (dark) Color(0xFF14342E) else Color(0xFFE9F8F1)
        "video" -> if (dark) Color(0xFF332238) else Color(0xFFF8ECFF)
        "audio" -> if (dark) Color(0xFF342C16) else Color(0xFFFFF6DB)
        else -> if (dark) Color.White.copy(alpha = 0.08f) else Color(0xFFF2F3F5)
    }
}
