package run.lucy.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Threshold in lines, whether counted from newlines or estimated from length, at which the
 * fullscreen action appears.
 */
private const val FULLSCREEN_INPUT_ACTION_MIN_LINES = 4

// Rough number of characters that fit on one visual line of the input field.
private const val FULLSCREEN_INPUT_ACTION_WRAP_COLUMNS = 28

/**
 * The button shows only for a non-blank draft while no audio is recording. Length is measured as
 * the larger of explicit lines and a wrap estimate. For example, 90 characters with no newline
 * give 1 + 90 / 28 = 4 estimated lines, which is enough. Three newlines also give 4 lines, even
 * for short text.
 */
private fun shouldShowFullscreenInputAction(state: ChatComposerChromeState): Boolean {
    if (state.draftText.trim().isEmpty() || state.isRecordingAudio) return false
    val lineCount = 1 + state.draftText.count { it == '\n' }
    val estimatedVisualLines = 1 +
        maxOf(state.draftText.length / FULLSCREEN_INPUT_ACTION_WRAP_COLUMNS, 0)
    return maxOf(lineCount, estimatedVisualLines) >= FULLSCREEN_INPUT_ACTION_MIN_LINES
}

/**
 * True only when the composer has no status text, no pending attachments, no uploads in progress
 * and no slash-command suggestions. Any of these makes it false.
 */
private fun usesMcpChatInputChrome(state: ChatComposerChromeState): Boolean {
    return state.statusText.isNullOrBlank() &&
        state.pendingAttachments.isEmpty() &&
        state.attachmentUploads.isEmpty() &&
        state.slashCommandSuggestions.isEmpty()
}

@Composable
private fun FullscreenComposerEditor(
    state: ChatComposerChromeState,
    onDraftChanged: (String) -> Unit,
    onSend: () -> Unit,
    onClose: () -> Unit
) {
    // Turning off the platform default width lets the dialog span the whole screen instead of a
    // centered window.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The IME padding keeps the content above the soft keyboard. The navigation bar padding
        // keeps it clear of the system bar when the keyboard is hidden.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .imePadding()
                .navigationBarsPadding()
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp)
                    .padding(top = 0.dp, end = 0.dp)
            ) {
                // The 34dp row leaves a little room around the 30dp circular buttons.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(34.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    FullscreenComposerEditorActions(onClose, state, onDraftChanged, onSend)
                }
                // The banner appears only while an error is set, with a 4dp gap below the action
                // row.
                if (state.error != null) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                MaterialTheme.colorScheme.error.copy(alpha = 0.14f)
                            )
                            .padding(horizontal = 10.dp, vertical = 7.dp),
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.Warning,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.error,
                            modifier = Modifier.size(14.dp)
                        )
                        // Weight lets the message take the width left after the icon. Long errors
                        // are cut to two lines so the editor area keeps its space.
                        Text(
                            text = state.error,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.error,
                            maxLines = 2
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun RowScope.FullscreenComposerEditorActions(
    onClose: () -> Unit,
    state: ChatComposerChromeState,
    onDraftChanged: (String) -> Unit,
    onSend: () -> Unit
) {
    // Sending needs no error, no recording, no uploads in progress and a non-blank draft. Here the
    // result picks the send icon's tint.
    val canSend = state.error == null &&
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
    // The flexible spacer pushes the send button to the far end of the row, opposite minimize.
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
            // The auto-mirrored arrow flips in right-to-left layouts, so it always points toward
            // the reading end.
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
