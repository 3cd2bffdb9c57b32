package run.lucy.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Lays out the title row with a close button, the draft input with its placeholder,
// and the send button.
@Composable
internal fun FullscreenComposerEditor(
    state: ChatComposerChromeState,
    onDraftChange: (String) -> Unit,
    onSend: () -> Unit,
    onCloseFullscreen: () -> Unit,
) {
    // System bar padding follows the background so the fill reaches under the bars while the
    // content stays clear of them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(composerFullscreenBackground())
            .systemBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Centered in the row independently of the close button, so the title stays centered
            // whatever the button's width.
            Text(
                text = "输入",
                modifier = Modifier.align(Alignment.Center),
                color = composerPrimaryText(),
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            ComposerIconButton(
                type = ComposerIconType.Close,
                description = "关闭全屏输入",
                enabled = true,
                onClick = onCloseFullscreen,
                foreground = composerFusedIconForeground(),
                fill = composerTertiaryControlFill(),
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 16.dp)
                    .testTag("chatComposerFullscreenCloseButton"),
            )
        }

        // Weight 1 lets the input area take all height left under the 52dp title row, so the send
        // button stays pinned to the bottom of the screen.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Bottom padding of 96dp keeps the last lines scrollable clear of the 48dp send button
            // plus its 22dp bottom inset.
            BasicTextField(
                value = state.draftText,
                onValueChange = onDraftChange,
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 18.dp)
                    .padding(top = 12.dp, bottom = 96.dp)
                    .testTag("chatComposerFullscreenInput"),
                enabled = state.inputEnabled,
                textStyle = TextStyle(
                    color = composerPrimaryText(),
                    fontSize = 20.sp,
                    lineHeight = 28.sp,
                    fontWeight = FontWeight.Normal,
                ),
            )
            // The placeholder shows only while the draft is empty; it sits in the same box as the
            // field so it overlays the first line instead of taking space.
            if (state.draftText.isEmpty()) {
                RotatingComposerPlaceholderText(
                    prompts = state.placeholderPrompts,
                    fontSize = 20.sp,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(horizontal = 23.dp, vertical = 20.dp)
                        .testTag("chatComposerFullscreenPlaceholder"),
                )
            }
            // Declared after the field so it draws on top of the input; the box is bottom-end
            // aligned so it floats over the text area.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 20.dp, bottom = 22.dp)
                    .size(48.dp)
                    .clip(CircleShape)
                    .alpha(if (state.canSend) 1f else 0.18f)
                    .background(composerProminentFill())
                    .clickable(enabled = state.canSend, onClick = onSend)
                    .testTag("chatComposerFullscreenSendButton")
                    .semantics {
                        contentDescription = state.sendDescription
                        role = Role.Button
                    },
                contentAlignment = Alignment.Center,
            ) {
                ComposerMaterialIcon(
                    type = ComposerIconType.ArrowUp,
                    size = 48.dp,
                    iconSize = 18.dp,
                    strokeWidth = 2.6.dp,
                    tint = composerProminentForeground(),
                )
            }
        }
    }
}
