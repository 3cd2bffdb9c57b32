package run.lucy.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Horizontal gap between each control in the input row.
 */
private val InlineControlSpacing = 8.dp
/**
 * Side inset shared by the chip and the control row.
 */
private val InlineControlColumnInset = 3.dp
private val FocusedInputContentMinHeight = 38.dp
private val InputFontSize = 17.sp

@Composable
private fun ComposerSkillChip(
    title: String,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole chip is clickable and clears the skill, so the "×" glyph is only a visual hint and
    // has no handler of its own.
    Row(
        modifier = modifier
            .wrapContentWidth()
            .height(30.dp)
            .clip(CircleShape)
            .background(LucySurfaceColors.ButtonSoftBackground)
            .clickable(onClick = onClear),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A single line with soft wrapping on means a long title is cut to its first line rather
        // than widening the chip past one row.
        Text(
            text = "#$title",
            modifier = Modifier.padding(start = 10.dp),
            color = LucySurfaceColors.PrimaryText,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            softWrap = true,
        )
        Text(
            text = "×",
            modifier = Modifier.padding(end = 9.dp),
            color = LucySurfaceColors.TertiaryText,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            softWrap = false,
        )
    }
}

@Composable
private fun ComposerInputBody(
    state: ChatComposerChromeState,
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
    val showFullscreenInputAction = shouldShowFullscreenInputAction(state)
    // Drafts under 28 characters with no newline count as short; only these centre the row's
    // controls vertically, while longer or multi-line drafts pin them to the bottom so the buttons
    // stay beside the last line as the field grows.
    val isShortSingleLineDraft = '\n' !in state.draftText && state.draftText.length < 28

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = InlineControlColumnInset),
    ) {
        // A blank or null skill title shows no chip, so only a title with visible characters
        // produces the "#title" chip above the input row.
        state.selectedSkillTitle
            ?.takeIf { it.isNotBlank() }
            ?.let { title ->
                ComposerSkillChip(
                    title = title,
                    onClear = onClearSkill,
                    modifier = Modifier.padding(
                        start = if (isFocused) 18.dp else 8.dp,
                        top = if (isFocused) 6.dp else 4.dp,
                        bottom = 6.dp,
                    ),
                )
            }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = if (isShortSingleLineDraft) Alignment.CenterVertically else Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(InlineControlSpacing),
        ) {
            ComposerIconButton(
                type = ComposerIconType.Plus,
                description = state.attachmentDescription,
                enabled = state.attachmentEnabled,
                onClick = onPickAttachment,
                foreground = composerFusedIconForeground(usesStableInputFrame),
                modifier = Modifier.testTag("chatComposerAttachmentButton"),
            )
            // The weighted Box takes whatever width the icon buttons leave, and its minimum height
            // keeps the row from collapsing when the field holds one line or the placeholder is
            // shown.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = FocusedInputContentMinHeight)
                    .semantics { contentDescription = state.inputDescription },
                contentAlignment = Alignment.CenterStart,
            ) {
                // SGLANG_NOTE: 输入框只保留文字输入本身，加号同时承担文件选择入口。
                BasicTextField(
                    value = state.draftText,
                    onValueChange = onDraftChanged,
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.CenterStart)
                        .onFocusChanged { onFocusChanged(it.isFocused) }
                        .testTag("chatComposerInput"),
                    enabled = state.inputEnabled,
                    textStyle = TextStyle(
                        color = composerPrimaryText(),
                        fontSize = if (usesStableInputFrame) 16.sp else InputFontSize,
                        fontWeight = FontWeight.Normal,
                        lineHeight = if (usesStableInputFrame) 24.sp else 22.sp,
                    ),
                    maxLines = 7,
                    minLines = 1,
                )
                // SGLANG_NOTE: placeholder 和普通输入框文字同尺寸；多行 placeholder 会把输入框撑高。
                if (state.draftText.isEmpty()) {
                    // The placeholder overlays the empty field in the same Box and uses the same
                    // font size as typed text, so switching between them does not shift the line;
                    // a placeholder that wraps to several lines makes the Box taller.
                    RotatingComposerPlaceholderText(
                        prompts = state.placeholderPrompts,
                        fontSize = if (usesStableInputFrame) 16.sp else InputFontSize,
                        usesStableInputFrame = usesStableInputFrame,
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .testTag("chatComposerPlaceholder"),
                    )
                }
            }
            // Camera and mic share one flag, so they always appear or hide together; the camera is
            // gated by the attachment flag, not by a camera-specific one.
            if (state.shouldShowMediaActions) {
                ComposerIconButton(
                    type = ComposerIconType.Camera,
                    description = state.cameraDescription,
                    enabled = state.attachmentEnabled,
                    onClick = onCameraCapture,
                    foreground = composerMediaIconForeground(usesStableInputFrame),
                    modifier = Modifier.testTag("chatComposerCameraButton"),
                )
                ComposerMicButton(
                    state = state,
                    usesStableInputFrame = usesStableInputFrame,
                    onToggleAudioRecording = onToggleAudioRecording,
                    modifier = Modifier.testTag("chatComposerMicButton"),
                )
            }
            // The expand button is enabled by the input flag, so it is disabled whenever typing is
            // disabled.
            if (showFullscreenInputAction) {
                ComposerIconButton(
                    type = ComposerIconType.Expand,
                    description = "全屏输入",
                    enabled = state.inputEnabled,
                    onClick = onOpenFullscreenInput,
                    foreground = composerMediaIconForeground(usesStableInputFrame),
                    modifier = Modifier.testTag("chatComposerExpandButton"),
                )
            }
            if (state.shouldShowSendAction) {
                ComposerSendButton(
                    state = state,
                    onSend = onSend,
                )
            }
        }
    }
}

@Composable
private fun composerFusedIconForeground(usesStableInputFrame: Boolean): Color {
    // SGLANG_NOTE: 点格子跟随当前配色深浅变化：稳定深色底用白色符号，浅色透明背景用深灰黑色。
    return if (usesStableInputFrame) Color.White else LucySurfaceColors.InputIcon
}

@Composable
private fun composerMediaIconForeground(usesStableInputFrame: Boolean): Color {
    // SGLANG_NOTE: 相机和 Mic 深色态使用亮灰，浅色态保持现有暗灰主题，不要写死白色。
    return if (usesStableInputFrame) LucyComposerPanelColors.MediaControl else LucySurfaceColors.InputIcon
}

/**
 * This reads the frame flag from the composition local rather than a parameter, so it must be
 * called under a provider of LocalUsesStableInputFrame to match the icons' colour choice.
 */
@Composable
private fun composerPrimaryText(): Color {
    // SGLANG_NOTE: 稳定深色底使用白色主色，浅色底继续走语义主文字色。
    return if (LocalUsesStableInputFrame.current) LucyComposerPanelColors.Text else LucySurfaceColors.PrimaryText
}
