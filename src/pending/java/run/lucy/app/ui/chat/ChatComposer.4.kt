package run.lucy.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// Send and microphone buttons of the chat composer, with their sizes.
private val InlineControlSide = 36.dp

private val ComposerIconSize = 18.dp

private val SendButtonSide = 32.dp

@Composable
private fun ComposerSendButton(
    state: ChatComposerChromeState,
    onSend: () -> Unit,
) {
    val canSend = state.canSend
    // While a stop action is offered, the same button shows a stop icon and still calls onSend, so
    // onSend has to handle both sending and stopping.
    val iconType = if (state.shouldShowStopAction) ComposerIconType.Stop else ComposerIconType.ArrowUp
    Box(
        modifier =
            Modifier
                .size(InlineControlSide)
                .clip(CircleShape)
                .alpha(if (canSend) 1f else 0.18f)
                .clickable(enabled = canSend, onClick = onSend)
                .testTag("chatComposerSendButton")
                .semantics {
                    // The label comes from state, so it can differ between the send and stop
                    // actions that share this button.
                    contentDescription = state.sendDescription
                    this.role = Role.Button
                },
        contentAlignment = Alignment.Center,
    ) {
        // The 32dp filled circle sits centered inside the 36dp touch target, leaving a 2dp margin
        // on each side.
        Box(
            modifier =
                Modifier
                    .size(SendButtonSide)
                    .clip(CircleShape)
                    .background(composerProminentFill()),
            contentAlignment = Alignment.Center,
        ) {
            ComposerMaterialIcon(
                type = iconType,
                size = SendButtonSide,
                innerSize = 16.dp,
                strokeWidth = 2.4.dp,
                tint = composerProminentForeground(),
            )
        }
    }
}

@Composable
private fun ComposerMicButton(
    state: ChatComposerChromeState,
    usesStableInputFrame: Boolean,
    onToggleAudioRecording: () -> Boolean,
    modifier: Modifier = Modifier,
) {
    // Holds the newest callback so the click and accessibility lambdas, built once by the
    // modifiers, still call the lambda from the latest recomposition. Its Boolean result is
    // ignored here.
    val latestOnToggleAudioRecording = rememberUpdatedState(onToggleAudioRecording)
    val canToggle = state.micEnabled
    val isAudioRecording = state.isRecordingAudio
    Box(
        modifier =
            modifier
                .size(InlineControlSide)
                .alpha(if (canToggle) 1f else 0.34f)
                .clip(CircleShape)
                .background(if (isAudioRecording) composerRecordingFill() else Color.Transparent)
                .clickable(
                    enabled = canToggle,
                    onClick = { latestOnToggleAudioRecording.value() },
                ).semantics {
                    contentDescription = state.micDescription
                    this.role = Role.Button
                    // The accessibility click action is only added while the mic is enabled,
                    // matching clickable(enabled = canToggle). It always reports true as handled,
                    // whatever the toggle returns.
                    if (canToggle) onClick {
                        latestOnToggleAudioRecording.value()
                        true
                    }
                },
        contentAlignment = Alignment.Center,
    ) {
        val iconType =
            when {
                isAudioRecording -> ComposerIconType.Stop
                else -> ComposerIconType.Mic
            }
        // The mic glyph is drawn 2dp larger than the shared icon size, at 20dp.
        val iconSize = ComposerIconSize + 2.dp
        ComposerMaterialIcon(
            type = iconType,
            size = InlineControlSide,
            innerSize = iconSize,
            strokeWidth = 2.dp,
            tint =
                when {
                    // While recording, the icon uses the prominent foreground so it contrasts with
                    // the recording fill behind it.
                    isAudioRecording -> composerProminentForeground()
                    else -> composerMediaIconForeground(usesStableInputFrame)
                },
        )
    }
}
