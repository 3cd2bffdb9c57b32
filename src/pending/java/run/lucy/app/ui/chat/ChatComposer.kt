package run.lucy.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp

/**
 * Inner padding between the card edge and its content, applied after the border.
 */
private val ComposerChromeHorizontalPadding = 8.dp
private val ComposerChromeVerticalPadding = 5.dp

private val ComposerCardRadius = 30.dp
/**
 * Minimum height applied only to the stable frame; the floating card has no floor (0.dp) and sizes
 * to its content.
 */
private val EmptyComposerCardHeight = 56.dp

// Rounded input card: the stable frame keeps a minimum height and a flatter shadow.
@Composable
private fun ComposerCard(
    state: ChatComposerChromeState,
    usesMcpChatInputChrome: Boolean,
    usesStableInputFrame: Boolean,
    isFocused: Boolean,
    onFocusChanged: (Boolean) -> Unit,
    onDraftChanged: (String) -> Unit,
    onClearSkill: () -> Unit,
    onPickAttachment: () -> Unit,
    onCameraCapture: () -> Unit,
    onToggleAudioRecording: () -> Boolean,
    onOpenFullscreenInput: () -> Unit,
    onSend: () -> Unit,
) {
    // Modifier order matters: shadow is drawn unclipped before clip so it spills outside the
    // rounded shape, then background and border are clipped to the same 30.dp radius, and padding
    // last insets only the content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (usesStableInputFrame) EmptyComposerCardHeight else 0.dp)
            .shadow(
                elevation = if (isFocused && usesStableInputFrame) {
                    // Stable frame keeps shadows shallow: 4.dp when focused, 2.dp otherwise, well
                    // below the floating card's 18–22.dp.
                    4.dp
                } else if (usesStableInputFrame) {
                    2.dp
                } else if (isFocused) {
                    18.dp
                } else {
                    // Floating (non-stable) card uses a deep shadow, slightly lower when focused
                    // (18 vs 22) so focus reads as the card settling rather than lifting.
                    22.dp
                },
                shape = RoundedCornerShape(ComposerCardRadius),
                clip = false,
                ambientColor = composerCardShadow(usesStableInputFrame),
                spotColor = composerCardShadow(usesStableInputFrame),
            )
            .clip(RoundedCornerShape(ComposerCardRadius))
            .background(
                if (isFocused) composerFocusedInputFill(usesStableInputFrame) else composerCardFill(usesStableInputFrame)
            )
            .border(
                width = if (usesStableInputFrame) 1.dp else 0.8.dp,
                color = composerCardStroke(usesStableInputFrame),
                shape = RoundedCornerShape(ComposerCardRadius),
            )
            .padding(
                horizontal = ComposerChromeHorizontalPadding,
                vertical = ComposerChromeVerticalPadding,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // usesMcpChatInputChrome is not forwarded here; only the stable-frame flag reaches the
        // input body.
        ComposerInputBody(
            state = state,
            usesStableInputFrame = usesStableInputFrame,
            isFocused = isFocused,
            onFocusChanged = onFocusChanged,
            onDraftChanged = onDraftChanged,
            onClearSkill = onClearSkill,
            onPickAttachment = onPickAttachment,
            onCameraCapture = onCameraCapture,
            onToggleAudioRecording = onToggleAudioRecording,
            onOpenFullscreenInput = onOpenFullscreenInput,
            onSend = onSend,
        )
    }
}
