/*
 * Draws the chat composer in Jetpack Compose and never holds the draft text itself: every value
 * comes from a ChatComposerChromeState and every user action leaves through a callback.
 * ChatComposer keeps two pieces of local state, focus and fullscreen mode. It stacks the slash
 * command menu, the attachment strip, a status line and ComposerCard. ComposerCard hands off to
 * ComposerInputBody, which lays out the plus button, the text field with its rotating placeholder,
 * and the media, expand and send buttons. Attachment tiles decode downsampled local previews, and
 * the theme colour helpers switch on isLucyDarkTheme() and an emptyState flag.
 */
package run.lucy.app.ui.chat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.OpenInFull
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import run.lucy.app.ComposerAttachmentUploadStatus
import run.lucy.app.ComposerAttachmentUploadUiState
import run.lucy.app.HermesChatAttachment
import run.lucy.app.displayAttachmentMimeTypeForName
import run.lucy.app.displayAttachmentName
import run.lucy.app.displayAttachmentSize
import run.lucy.app.isChatImageAttachment
import run.lucy.app.ui.isLucyDarkTheme

/**
 * Inner padding of the card around the input body; with InlineControlColumnInset added, the edge
 * controls sit 8 + 3 = 11dp in from the card's side.
 */
private val ComposerChromeHorizontalPadding = 8.dp
private val ComposerChromeVerticalPadding = 5.dp

/**
 * Shared by the shadow, clip and border shapes so all three outlines line up on the same rounded
 * rectangle.
 */
private val ComposerCardRadius = 30.dp
/**
 * Applied as a minimum height only when usesStableInputFrame is true; otherwise the card may
 * shrink to its content.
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
    // Modifier order matters here. The shadow comes before the clip and uses clip = false, so it
    // draws outside the rounded area. The clip comes before the background so the fill is rounded.
    // The border is drawn over the fill. Padding comes last so it only insets the content.
    // Elevation resolves as: stable and focused 4dp, stable 2dp, focused 18dp, otherwise 22dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (usesStableInputFrame) EmptyComposerCardHeight else 0.dp)
            .shadow(
                elevation = if (isFocused && usesStableInputFrame) {
                    4.dp
                } else if (usesStableInputFrame) {
                    2.dp
                } else if (isFocused) {
                    18.dp
                } else {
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
        // Every callback and flag except usesMcpChatInputChrome is forwarded unchanged; focus
        // changes flow back up through onFocusChanged.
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

/**
 * Gap between adjacent controls in the input row, applied by Arrangement.spacedBy.
 */
private val InlineControlSpacing = 8.dp
/**
 * Horizontal inset of the whole input column inside the card's own padding.
 */
private val InlineControlColumnInset = 3.dp
/**
 * Keeps the text-field box at least 38dp tall, slightly taller than the 36dp inline controls,
 * whether or not the field is focused.
 */
private val FocusedInputContentMinHeight = 38.dp

/**
 * Builds an optional skill chip above a single row holding the plus button, the weighted text
 * field, then the optional media, expand and send buttons, in that order from start to end.
 */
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
    // Computed once per recomposition from the state; it decides only whether the expand button is
    // added to the row.
    val showFullscreenInputAction = shouldShowFullscreenInputAction(state)
    // A draft counts as short when it has no newline and fewer than 28 characters. For example,
    // "hello" centres the buttons vertically, while a 40-character or two-line draft bottom-aligns
    // them so they stay at the last line as the field grows.
    val isShortSingleLineDraft = '\n' !in state.draftText && state.draftText.length < 28

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = InlineControlColumnInset),
    ) {
        // The chip appears only for a non-null, non-blank title. Its start and top padding grow
        // when focused (18dp/6dp against 8dp/4dp) to follow the focused layout.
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
        // Vertical alignment depends on isShortSingleLineDraft. All children share the
        // InlineControlSpacing gap.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = if (isShortSingleLineDraft) Alignment.CenterVertically else Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(InlineControlSpacing),
        ) {
            // The plus button is the file-picking entry and is gated by attachmentEnabled, not
            // inputEnabled.
            ComposerIconButton(
                type = ComposerIconType.Plus,
                description = state.attachmentDescription,
                enabled = state.attachmentEnabled,
                onClick = onPickAttachment,
                foreground = composerFusedIconForeground(usesStableInputFrame),
                modifier = Modifier.testTag("chatComposerAttachmentButton"),
            )
            // weight(1f) gives the text box whatever width the fixed 36dp buttons leave. The input
            // description is set on this box rather than on the field.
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
                    // Overlays the placeholder in the same Box only while the draft is empty.
                    // BasicTextField has no decoration of its own, so this is the only hint. The
                    // font size follows the field's own choice between 16sp and InputFontSize so
                    // both line up.
                    RotatingComposerPlaceholderText(
                        prompts = state.placeholderPrompts,
                        fontSize = if (usesStableInputFrame) 16.sp else InputFontSize,
                        emptyState = usesStableInputFrame,
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .testTag("chatComposerPlaceholder"),
                    )
                }
            }
            // Camera and mic are added or removed together. The camera is gated by
            // attachmentEnabled, while the mic button reads micEnabled inside ComposerMicButton.
            if (state.shouldShowMediaActions) {
                ComposerIconButton(
                    type = ComposerIconType.Camera,
                    description = state.cameraDescription,
                    enabled = state.attachmentEnabled,
                    onClick = onCameraCapture,
                    foreground = composerMediaIconForeground(usesStableInputFrame),
                    modifier = Modifier.testTag("chatComposerCameraButton"),
                )
                // The mic button takes the whole state because it reads the recording flag, the
                // mic description and the enabled flag.
                ComposerMicButton(
                    state = state,
                    usesStableInputFrame = usesStableInputFrame,
                    onToggleAudioRecording = onToggleAudioRecording,
                    modifier = Modifier.testTag("chatComposerMicButton"),
                )
            }
            // The expand button opens the fullscreen editor through onOpenFullscreenInput and is
            // disabled with the input.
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
            // The send button is omitted entirely, not just disabled, when shouldShowSendAction is
            // false.
            if (state.shouldShowSendAction) {
                ComposerSendButton(
                    state = state,
                    onSend = onSend,
                )
            }
        }
    }
}

// Lays out the title row with a close button, the draft input with its placeholder,
// and the send button.
@Composable
internal fun FullscreenComposerEditor(
    state: ChatComposerChromeState,
    onDraftChange: (String) -> Unit,
    onSend: () -> Unit,
    onCloseFullscreen: () -> Unit,
) {
    // The Dialog uses usePlatformDefaultWidth = false, so systemBarsPadding is what keeps the
    // header and editor clear of the status and navigation bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(composerFullscreenBackground())
            .systemBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 52dp header: the title is centred across the full width and the close button is pinned
        // to the end, so the title stays centred regardless of the button.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = "输入",
                modifier = Modifier.align(Alignment.Center),
                color = composerPrimaryText(),
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The close button is always enabled and has a tertiary fill, unlike the transparent
            // inline buttons.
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

        // weight(1f) gives the editor all height below the header; the send button is stacked over
        // it inside the same Box.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            // verticalScroll is applied before the padding, so the padding scrolls with the text.
            // The 96dp bottom padding exceeds the 48dp send button plus its 22dp margin (70dp), so
            // the last line can scroll clear of the button. No maxLines is set, so the text grows
            // without limit.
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
            // The placeholder sits over the top-left of the field with its own 23dp/20dp padding
            // and is shown only while the draft is empty.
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
            // The fullscreen send button is always an arrow, unlike the inline one that can switch
            // to Stop. When canSend is false it fades to 18% opacity and its click is disabled.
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
                        // The same send description as the inline button, so screen readers
                        // announce both alike.
                        contentDescription = state.sendDescription
                        role = Role.Button
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The icon box matches the 48dp button so the 18dp arrow is centred in it.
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

// Send and microphone buttons of the chat composer, with their sizes.
private val InlineControlSide = 36.dp

/**
 * Base icon size; the plus and mic icons use ComposerIconSize + 2dp = 20dp.
 */
private val ComposerIconSize = 18.dp

/**
 * The 32dp filled disc sits inside the 36dp touch box, leaving a 2dp transparent ring on each
 * side.
 */
private val SendButtonSide = 32.dp

/**
 * The outer 36dp box owns the click, alpha and semantics; the inner 32dp box only paints the
 * prominent disc and icon.
 */
@Composable
private fun ComposerSendButton(
    state: ChatComposerChromeState,
    onSend: () -> Unit,
) {
    // canSend gates both the click and the 18% faded look; the same flag drives the fullscreen
    // button.
    val canSend = state.canSend
    // When shouldShowStopAction is true the icon becomes Stop, but the click still calls onSend;
    // the caller decides what that means in each state.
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
                    contentDescription = state.sendDescription
                    this.role = Role.Button
                },
        contentAlignment = Alignment.Center,
    ) {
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
                iconSize = 16.dp,
                strokeWidth = 2.4.dp,
                tint = composerProminentForeground(),
            )
        }
    }
}

/**
 * The mic toggle button; its background turns to the recording fill while state.isRecordingAudio
 * is true.
 */
@Composable
private fun ComposerMicButton(
    state: ChatComposerChromeState,
    usesStableInputFrame: Boolean,
    onToggleAudioRecording: () -> Boolean,
    modifier: Modifier = Modifier,
) {
    // rememberUpdatedState makes both the click lambda and the accessibility action call the most
    // recent onToggleAudioRecording, even if those lambdas were captured in an earlier
    // composition.
    val latestOnToggleAudioRecording = rememberUpdatedState(onToggleAudioRecording)
    // When micEnabled is false the button drops to 34% opacity and neither the click nor the
    // accessibility action is registered.
    val canToggle = state.micEnabled
    val isAudioRecording = state.isRecordingAudio
    // Alpha, clip and background come before clickable, so the ripple is clipped to the circle.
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
                    // The mic description comes from state so it can differ between recording and
                    // idle.
                    contentDescription = state.micDescription
                    this.role = Role.Button
                    // Registers an accessibility click only when enabled. It runs the same
                    // callback and returns true to report the action as handled, ignoring the
                    // Boolean the callback returns.
                    if (canToggle) onClick {
                        latestOnToggleAudioRecording.value()
                        true
                    }
                },
        contentAlignment = Alignment.Center,
    ) {
        // Stop while recording, Mic otherwise; recording also swaps the background to the red
        // recording fill.
        val iconType =
            when {
                isAudioRecording -> ComposerIconType.Stop
                else -> ComposerIconType.Mic
            }
        // 18 + 2 = 20dp, the same enlarged size the plus icon gets.
        val iconSize = ComposerIconSize + 2.dp
        ComposerMaterialIcon(
            type = iconType,
            size = InlineControlSide,
            iconSize = iconSize,
            strokeWidth = 2.dp,
            tint =
                when {
                    // While recording, the icon uses the prominent foreground so it contrasts with
                    // the recording fill; otherwise it uses the media tint for the frame style.
                    isAudioRecording -> composerProminentForeground()
                    else -> composerMediaIconForeground(usesStableInputFrame)
                },
        )
    }
}

// Round, tinted, clickable control that wraps a single composer icon and exposes its
// content description and button role to accessibility services.
@Composable
private fun ComposerIconButton(
    type: ComposerIconType,
    description: String,
    enabled: Boolean,
    onClick: () -> Unit,
    foreground: Color = composerFusedIconForeground(),
    fill: Color = Color.Transparent,
    modifier: Modifier = Modifier,
) {
    // A disabled button is drawn at 34% opacity and its click is turned off. The clip comes before
    // the background so a non-transparent fill, such as the fullscreen close button's, is round.
    Box(
        modifier = modifier
            .size(InlineControlSide)
            .alpha(if (enabled) 1f else 0.34f)
            .clip(CircleShape)
            .background(fill)
            .clickable(enabled = enabled, onClick = onClick)
            .semantics {
                contentDescription = description
                role = Role.Button
            },
        contentAlignment = Alignment.Center,
    ) {
        // The plus icon is drawn at 20dp, every other type at 18dp, always centred in a 36dp box.
        ComposerMaterialIcon(
            type,
            InlineControlSide,
            if (type == ComposerIconType.Plus) ComposerIconSize + 2.dp else ComposerIconSize,
            2.dp,
            foreground,
        )
    }
}

/**
 * Row height shared with the slash menu's height calculation; it is internal, so code outside this
 * file can also read it.
 */
internal val SlashMenuRowHeight = 48.dp
/**
 * Start inset of the skill chip; its end inset is a smaller 6dp to sit close to the remove button.
 */
private val SkillChipHorizontalInset = 10.dp
private val SlashMenuRadius = 16.dp

@Composable
private fun ComposerSkillChip(
  title: String,
  onClear: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // A fixed pink used in both themes for the chip text and icon, and at 16% and 20% alpha for the
  // chip and remove-button backgrounds.
  val skillColor = Color(red = 1f, green = 0.45f, blue = 0.78f)
  // A 32dp pill. The test tag and description go on the whole row, and the description includes
  // the skill title.
  Row(
    modifier =
      modifier
        .height(32.dp)
        .clip(CircleShape)
        .background(skillColor.copy(alpha = 0.16f))
        .padding(
          start = SkillChipHorizontalInset,
          top = 0.dp,
          end = 6.dp,
          bottom = 0.dp,
        ).testTag("chatComposerSkillChip")
        .semantics { contentDescription = "当前技能：$title" },
    horizontalArrangement = Arrangement.spacedBy(6.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The cube icon is decorative; the row's description already names the skill.
    SkillCubeIcon(skillColor)
    // weight(1f, fill = false) lets a long title shrink and ellipsize on one line without pushing
    // the remove button out, while a short title keeps its natural width.
    Text(
      text = title,
      modifier = Modifier.weight(1f, fill = false),
      color = skillColor,
      fontSize = 15.sp,
      fontWeight = FontWeight.Bold,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )
    // A 20dp round remove button that calls onClear; it is always enabled.
    Box(
      modifier =
        Modifier
          .size(20.dp)
          .clip(CircleShape)
          .background(skillColor.copy(alpha = 0.2f))
          .clickable(
            onClick = onClear,
          ).testTag("chatComposerSkillRemoveButton")
          .semantics {
            contentDescription = "移除当前技能"
            role = Role.Button
          },
      contentAlignment = Alignment.Center,
    ) {
      // A 9dp close glyph centred in the 20dp button, tinted with the chip colour.
      ComposerMaterialIcon(ComposerIconType.Close, 20.dp, 9.dp, 2.dp, skillColor)
    }
  }
}

/**
 * Decorative puzzle-piece icon with no description; the chip row carries the accessible label.
 */
@Composable
private fun SkillCubeIcon(tint: Color) {
  Icon(
    imageVector = Icons.Outlined.Extension,
    contentDescription = null,
    modifier = Modifier.size(16.dp),
    tint = tint,
  )
}

/**
 * A fixed-height, scrollable list of slash command suggestions; tapping an item reports its
 * command through onSelect.
 */
@Composable
private fun SlashCommandMenu(
  suggestions: List<ChatSlashCommandSuggestion>,
  onSelect: (ChatSlashCommand) -> Unit,
  modifier: Modifier = Modifier,
) {
  // Height fits between one and five rows, plus the vertical content padding.
  val visibleRows = suggestions.size.coerceIn(1, 5)
  // The height formula gives, for example, 3 suggestions: 48 × 3 + 8 = 152dp, and 9 suggestions:
  // capped at 5 rows = 248dp with the rest scrolling. The extra 8dp matches the 4dp top and bottom
  // contentPadding.
  LazyColumn(
    modifier =
      modifier
        .height(SlashMenuRowHeight * visibleRows + 8.dp)
        .clip(RoundedCornerShape(SlashMenuRadius))
        .background(composerSlashMenuFill())
        .border(0.8.dp, composerCardStroke(), RoundedCornerShape(SlashMenuRadius))
        .testTag("chatComposerSlashCommandMenu")
        .semantics { contentDescription = "命令菜单" },
    contentPadding = PaddingValues(vertical = 4.dp),
  ) {
    // Items are keyed by command.key, and LazyColumn requires keys to be unique, so two
    // suggestions with the same key must not appear together. Each item's content is a lambda from
    // SlashMenuSuggestionItemContent, invoked with the item scope and index.
    items(
      count = suggestions.size,
      key = { index -> suggestions[index].command.key },
    ) { index ->
      SlashMenuSuggestionItemContent(suggestions, onSelect)(this, index)
    }
  }
}

/**
 * Text size for the non-stable frame; the stable frame uses 16sp instead.
 */
private val InputFontSize = 17.sp
/**
 * Corner radius of the status strip.
 */
private val ComposerStatusRadius = 16.dp
/**
 * Milliseconds between placeholder rotations.
 */
private const val ComposerStatusPlaceholderInterval = 3200L

/**
 * The error style uses fixed warm colours in both themes, while the normal style follows the theme
 * helpers. The accessibility description prefixes the text with an error or status label.
 */
@Composable
private fun ComposerStatusStrip(text: String, isError: Boolean) {
    Text(
        text = text,
        color = if (isError) Color(0xFF9A3412) else composerSecondaryText(),
        fontSize = 13.sp,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ComposerStatusRadius))
            .background(if (isError) Color(0xFFFFF7ED) else composerSecondaryControlFill())
            .border(
                1.dp,
                if (isError) Color(0xFFFDBA74) else composerSoftStroke(),
                RoundedCornerShape(ComposerStatusRadius),
            )
            .padding(horizontal = 12.dp, vertical = 9.dp)
            .semantics(mergeDescendants = false) {
                contentDescription = if (isError) "聊天输入错误：$text" else "聊天输入状态：$text"
            },
    )
}

/**
 * Shows one prompt at a time and cycles through the list on a timer, animating each change.
 */
@Composable
private fun RotatingComposerPlaceholderText(
    prompts: List<String>,
    fontSize: TextUnit = InputFontSize,
    emptyState: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Blank prompts are dropped, and an empty result falls back to a single built-in prompt. A new
    // list is built on each recomposition, but lists compare by content, so an equal list does not
    // reset the remember or the effect below.
    val safePrompts = prompts.filter { it.isNotBlank() }.ifEmpty { listOf("问问 Lucy") }
    // State is keyed on the prompt list, so a different list starts again at index 0.
    var activeIndex by remember(safePrompts) { mutableIntStateOf(0) }

    // Restarts whenever the prompt list changes and is cancelled when it leaves the composition.
    // With a single prompt it returns at once and never rotates.
    LaunchedEffect(safePrompts) {
        activeIndex = 0
        if (safePrompts.size <= 1) return@LaunchedEffect
        while (true) {
            delay(ComposerStatusPlaceholderInterval)
            // With 3 prompts the index goes 0 → 1 → 2 → 0, advancing every 3200ms.
            activeIndex = (activeIndex + 1) % safePrompts.size
        }
    }

    // Clamps the index into the list's bounds before indexing, so a shorter list can never be read
    // past its end.
    val activePrompt = safePrompts[activeIndex.coerceIn(0, safePrompts.lastIndex)]
    // The new prompt slides up from below by its full height while the old one slides out upward,
    // both fading over 280ms. SizeTransform with clip = false lets text show outside the bounds
    // during the slide.
    AnimatedContent(
        targetState = activePrompt,
        modifier = modifier.fillMaxWidth(),
        transitionSpec = {
            (
                slideInVertically(tween(280)) { it } + fadeIn(tween(280))
                ) togetherWith (
                slideOutVertically(tween(280)) { -it } + fadeOut(tween(280))
                ) using SizeTransform(clip = false)
        },
        label = "chatComposerPlaceholderRotation",
    ) { prompt ->
        val fontSizeValue = fontSize.value
        // Picks the line height to match the field it overlays: 20sp or larger gets 28sp (the
        // fullscreen editor), the stable frame gets 24sp, and the rest 22sp.
        val lineHeight = when {
            fontSizeValue >= 20f -> 28.sp
            emptyState -> 24.sp
            else -> 22.sp
        }
        // Held to one ellipsized line so a long prompt cannot make the input box taller.
        Text(
            text = prompt,
            color = composerPlaceholderText(emptyState),
            fontSize = fontSize,
            fontWeight = FontWeight.Normal,
            lineHeight = lineHeight,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * A 90dp tile for an attachment waiting to be sent, with a remove button overlapping its top-right
 * corner.
 */
@Composable
internal fun ComposerAttachmentCard(attachment: HermesChatAttachment, onRemove: () -> Unit) {
    // The name and metadata both feed the description text below.
    val safeName = displayAttachmentName(attachment.name)
    // Joins the non-null MIME label and size label with " · ". When both are null the result is
    // empty, and attachment.kind is shown instead.
    val metadata = listOfNotNull(
        displayAttachmentMimeTypeForName(attachment.mimeType, attachment.name),
        attachment.sizeBytes?.let(::displayAttachmentSize),
    ).joinToString(" · ").ifBlank { attachment.kind }
    // The semantics lambdas are remembered on the strings they read, so recompositions with the
    // same name and metadata reuse the same lambda instance.
    val cardSemantics: SemanticsPropertyReceiver.() -> Unit = remember(safeName, metadata) {
        { contentDescription = "待发送附件：$safeName；$metadata" }
    }
    val removeSemantics: SemanticsPropertyReceiver.() -> Unit = remember(safeName) {
        {
            contentDescription = "移除附件：$safeName"
            role = Role.Button
        }
    }
    // The 90dp box holds an 82dp preview at its bottom-start, leaving an 8dp margin at top and end
    // where the remove button overlaps.
    Box(
        modifier = Modifier
            .size(AttachmentStripItemSide)
            .semantics(properties = cardSemantics),
        contentAlignment = Alignment.TopStart,
    ) {
        // A local preview path is passed only when isChatImageAttachment accepts the attachment;
        // other kinds get the icon and labels.
        AttachmentPreviewTile(
            kind = attachment.kind,
            title = attachmentTitle(attachment.kind),
            subtitle = safeName,
            localPreviewPath = attachment.localPreviewPath.takeIf { isChatImageAttachment(attachment) },
            modifier = Modifier
                .size(AttachmentPreviewSide)
                .align(Alignment.BottomStart),
        )
        // The remove button is offset 7dp outward past the box's top-end corner. It calls onRemove
        // and has its own remembered button semantics.
        Box(
            modifier = Modifier
                .size(AttachmentRemoveButtonSide)
                .align(Alignment.TopEnd)
                .offset(x = 7.dp, y = (-7).dp)
                .clip(CircleShape)
                .clickable(onClick = onRemove)
                .semantics(properties = removeSemantics)
                .background(composerAttachmentRemoveFill())
                .border(1.dp, composerAttachmentRemoveStroke(), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            ComposerMaterialIcon(
                type = ComposerIconType.Close,
                size = AttachmentRemoveButtonSide,
                iconSize = 13.dp,
                strokeWidth = 2.dp,
                tint = Color.White,
            )
        }
    }
}

/**
 * The tile for an attachment whose upload is in progress or has not succeeded. It shows a progress
 * overlay, or a retry button, plus a dismiss button.
 */
@Composable
internal fun ComposerAttachmentUploadCard(
    state: ComposerAttachmentUploadUiState,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
) {
    val name = displayAttachmentName(state.displayName)
    // Same metadata rule as the pending card: MIME and size labels joined with " · ", falling back
    // to the kind when both are missing.
    val subtitle =
        listOfNotNull(
                displayAttachmentMimeTypeForName(state.mimeType, state.displayName),
                state.sizeBytes?.let(::displayAttachmentSize),
            )
            .joinToString(" · ")
            .ifBlank { state.kind }
    // The progress is clamped before formatting. For example, 0.456 becomes 45.6 and rounds to
    // "46%", and 1.3 shows "100%".
    val progressPercent = "${(state.progress.coerceIn(0f, 1f) * 100f).roundToInt()}%"
    // Every status other than Uploading takes the failure path below: the retry button and a
    // failure description.
    val uploading = state.status == ComposerAttachmentUploadStatus.Uploading

    // The description changes between the uploading form, with the percent, and the failed form,
    // with the state's message or empty text.
    Box(
        modifier =
            Modifier.size(AttachmentStripItemSide).semantics {
                contentDescription =
                    if (uploading) {
                        "附件上传中：$name；$progressPercent"
                    } else {
                        "附件上传失败：$name；${state.message.orEmpty()}"
                    }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The preview path is used only when kind equals "image" ignoring case, and it reads from
        // the local cache path.
        AttachmentPreviewTile(
            kind = state.kind,
            title = attachmentTitle(state.kind),
            subtitle = subtitle,
            localPreviewPath = state.localCachePath.takeIf { state.kind.equals("image", ignoreCase = true) },
            modifier = Modifier.size(AttachmentPreviewSide).align(Alignment.BottomStart),
        )
        // While uploading, a dimmed progress overlay covers the preview. Otherwise a retry button
        // sits 34dp left of the dismiss button's position.
        if (uploading) {
            UploadProgressOverlay(
                progress = state.progress,
                label = progressPercent,
                modifier = Modifier.size(AttachmentPreviewSide).align(Alignment.BottomStart),
            )
        } else {
            // A fixed orange fill with a light outline, the same in both themes.
            ComposerAttachmentCircleButton(
                type = ComposerIconType.Retry,
                fill = Color(0xFFF97316),
                stroke = Color.White.copy(alpha = 0.82f),
                contentDescription = "重试上传附件：$name",
                onClick = onRetry,
                modifier = Modifier.align(Alignment.TopEnd).offset(x = (-34).dp, y = (-6).dp),
            )
        }
        // The dismiss button is shown in both states and always calls onDismiss; only its
        // description changes, between cancel and remove.
        ComposerAttachmentCircleButton(
            type = ComposerIconType.Close,
            fill = composerAttachmentRemoveFill(),
            stroke = composerAttachmentRemoveStroke(),
            contentDescription = if (uploading) "取消上传附件：$name" else "移除上传失败附件：$name",
            onClick = onDismiss,
            modifier = Modifier.align(Alignment.TopEnd).offset(x = 7.dp, y = (-7).dp),
        )
    }
}

/**
 * A 26dp round overlay button used for retry and dismiss on upload tiles. It is drawn at 32%
 * opacity when disabled.
 */
@Composable
private fun ComposerAttachmentCircleButton(
    type: ComposerIconType,
    fill: Color,
    stroke: Color,
    contentDescription: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier =
            modifier
                .size(AttachmentRemoveButtonSide)
                .clip(CircleShape)
                .alpha(if (enabled) 1f else 0.32f)
                .clickable(enabled = enabled, onClick = onClick)
                .background(fill)
                .border(1.dp, stroke, CircleShape)
                .semantics {
                    // this.contentDescription refers to the semantics property, which the
                    // parameter of the same name would otherwise shadow.
                    this.contentDescription = contentDescription
                    role = Role.Button
                },
        contentAlignment = Alignment.Center,
    ) {
        // The retry glyph is drawn a little larger, 15dp, than the 13dp close glyph.
        ComposerMaterialIcon(
            type = type,
            size = AttachmentRemoveButtonSide,
            iconSize = if (type == ComposerIconType.Retry) 15.dp else 13.dp,
            strokeWidth = 2f.dp,
            tint = Color.White,
        )
    }
}

/**
 * The outer tile is 90dp and the preview 82dp, leaving an 8dp band for the overlapping corner
 * buttons.
 */
private val AttachmentStripItemSide = 90.dp
private val AttachmentPreviewSide = 82.dp
/**
 * The side of the corner remove and retry buttons.
 */
private val AttachmentRemoveButtonSide = 26.dp

/**
 * Corner radius shared by the preview clip, its border and the progress overlay, so they line up.
 */
private val AttachmentCardRadius = 16.dp

/**
 * Shows a cropped image preview when one can be decoded; otherwise a kind icon with a title and
 * subtitle.
 */
@Composable
private fun AttachmentPreviewTile(
    kind: String,
    title: String,
    subtitle: String,
    localPreviewPath: String? = null,
    modifier: Modifier = Modifier,
) {
    // Decoding runs synchronously during composition and is remembered on kind and path, so it
    // repeats only when one of them changes. A null result means the icon layout is used.
    val imagePreview =
        remember(kind, localPreviewPath) {
            if (kind.equals("image", ignoreCase = true) &&
                !localPreviewPath.isNullOrBlank()
            ) {
                decodeLocalAttachmentPreview(localPreviewPath)
            } else {
                null
            }
        }
    // Padding is added only in the icon layout, so a decoded image fills the rounded tile edge to
    // edge.
    Column(
        modifier =
            modifier
                .clip(RoundedCornerShape(AttachmentCardRadius))
                .background(composerAttachmentTileFill(kind))
                .border(1.dp, composerSoftStroke(), RoundedCornerShape(AttachmentCardRadius))
                .then(if (imagePreview == null) Modifier.padding(horizontal = 8.dp, vertical = 9.dp) else Modifier),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (imagePreview != null) {
            // Crop scaling fills the square tile and trims the longer side of the image.
            Image(
                bitmap = imagePreview.asImageBitmap(),
                contentDescription = "图片附件缩略图",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Fallback layout: the kind icon, a one-line title and a one-line subtitle, each
            // ellipsized.
            AttachmentKindIcon(kind = kind)
            Text(
                text = title,
                modifier = Modifier.padding(top = 7.dp),
                color = composerPrimaryText(),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = subtitle,
                modifier = Modifier.padding(top = 2.dp),
                color = composerSecondaryText(),
                fontSize = 9.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/**
 * Decodes a local image file at reduced resolution so that both sides are at most about maxSide
 * pixels, or returns null.
 */
private fun decodeLocalAttachmentPreview(path: String, maxSide: Int = 512): Bitmap? {
    val file = File(path)
    // A missing path, a directory or an empty file returns null before any decoding.
    if (!file.isFile || file.length() <= 0L) return null
    // inJustDecodeBounds makes the first decode read only the image dimensions into bounds without
    // allocating pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.absolutePath, bounds)
    // Non-positive dimensions mean the file could not be read as an image, so null is returned.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

    // Double the sample size until both sides fit within maxSide.
    var sampleSize = 1
    // For a 3000×2000 image with maxSide 512, sampleSize goes 1 → 2 → 4 → 8. At 8 the sides are
    // 375 and 250, both within 512, so the loop stops.
    while (bounds.outWidth / sampleSize > maxSide || bounds.outHeight / sampleSize > maxSide) {
        sampleSize *= 2
    }

    // The second decode applies the power-of-two sample size; it can still return null if decoding
    // fails.
    return BitmapFactory.decodeFile(
        file.absolutePath,
        BitmapFactory.Options().apply { inSampleSize = sampleSize.coerceAtLeast(1) },
    )
}

/**
 * Maps the kind string, ignoring case, to an icon; any kind other than image, video or audio shows
 * the document icon.
 */
@Composable
private fun AttachmentKindIcon(kind: String) {
    ComposerMaterialIcon(
        when (kind.lowercase()) {
            "image" -> ComposerIconType.Image
            "video" -> ComposerIconType.Video
            "audio" -> ComposerIconType.Waveform
            else -> ComposerIconType.Document
        },
        34.dp,
        24.dp,
        1.8.dp,
        composerPrimaryText(),
    )
}

/**
 * A translucent dark layer with a circular progress ring and a percent label centred on top.
 */
@Composable
private fun UploadProgressOverlay(
    progress: Float,
    label: String,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier =
            modifier
                .clip(RoundedCornerShape(AttachmentCardRadius))
                .background(Color.Black.copy(alpha = 0.22f)),
        contentAlignment = Alignment.Center,
    ) {
        // The ring's value is held at no less than 0.04, so an upload at 0 progress still shows a
        // small visible arc.
        CircularProgressIndicator(
            progress = { progress.coerceIn(0.04f, 1f) },
            modifier = Modifier.size(34.dp),
            color = Color.White,
            strokeWidth = 3.dp,
            trackColor = Color.White.copy(alpha = 0.22f),
        )
        Text(
            text = label,
            color = Color.White,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Gives the tile title for each kind, matched ignoring case; unknown kinds get the generic file
 * label.
 */
private fun attachmentTitle(kind: String): String = when (kind.lowercase()) {
    "image" -> "图片"
    "video" -> "视频"
    "audio" -> "音频"
    else -> "文件"
}

/**
 * Centres an iconSize Material icon inside a size-square box. The icon has no description, so the
 * enclosing control supplies the accessible label.
 */
@Composable
private fun ComposerMaterialIcon(
    type: ComposerIconType,
    size: Dp,
    iconSize: Dp,
    strokeWidth: Dp,
    tint: Color,
) {
    Box(
        modifier = Modifier.size(size),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = composerMaterialIconVector(type),
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = tint,
        )
    }
}

/**
 * A when expression with no else branch, so adding a new ComposerIconType value without a matching
 * branch here fails to compile.
 */
internal fun composerMaterialIconVector(type: ComposerIconType): ImageVector = when (type) {
    ComposerIconType.Plus -> Icons.Outlined.Add
    ComposerIconType.ArrowUp -> Icons.Outlined.ArrowUpward
    ComposerIconType.Expand -> Icons.Outlined.OpenInFull
    ComposerIconType.Close -> Icons.Outlined.Close
    ComposerIconType.Retry -> Icons.Outlined.Refresh
    ComposerIconType.Document -> Icons.Outlined.Description
    ComposerIconType.Image -> Icons.Outlined.Image
    ComposerIconType.Video -> Icons.Outlined.Videocam
    ComposerIconType.Waveform -> Icons.Outlined.GraphicEq
    ComposerIconType.Camera -> Icons.Outlined.CameraAlt
    ComposerIconType.Mic -> Icons.Outlined.Mic
    ComposerIconType.Stop -> Icons.Outlined.Stop
}

/**
 * Dark theme is always black. In light theme both branches give opaque white, so emptyState makes
 * no visible difference there.
 */
@Composable
internal fun composerMainSurfaceFill(emptyState: Boolean = false): Color {
    return when {
        isLucyDarkTheme() -> Color.Black
        emptyState -> Color(0xFFFFFFFF)
        else -> Color.White
    }
}

/**
 * The opaque backdrop of the fullscreen editor dialog, chosen by theme.
 */
@Composable
internal fun composerFullscreenBackground(): Color = if (isLucyDarkTheme()) Color(0xFF111113) else Color(0xFFF2F2F7)

/**
 * Unfocused card fill. Dark theme uses 10% white for the stable frame and 18% otherwise. Light
 * theme uses opaque white for the stable frame and 34% white otherwise.
 */
@Composable
internal fun composerCardFill(emptyState: Boolean = false): Color = when {
    isLucyDarkTheme() -> if (emptyState) Color.White.copy(alpha = 0.10f) else Color.White.copy(alpha = 0.18f)
    emptyState -> Color.White
    else -> Color.White.copy(alpha = 0.34f)
}

/**
 * Fill used while the text field is focused. Dark theme ignores emptyState and uses 12% white.
 */
@Composable
internal fun composerFocusedInputFill(emptyState: Boolean = false): Color = when {
    isLucyDarkTheme() -> Color.White.copy(alpha = 0.12f)
    emptyState -> Color.White
    else -> Color.White.copy(alpha = 0.20f)
}

/**
 * Card outline colour; in light theme the stable frame gets a half-transparent tinted stroke
 * instead of a faint black one.
 */
@Composable
internal fun composerCardStroke(emptyState: Boolean = false): Color = when {
    isLucyDarkTheme() -> Color.White.copy(alpha = if (emptyState) 0.14f else 0.16f)
    emptyState -> Color(0xFFC4C5D9).copy(alpha = 0.5f)
    else -> Color.Black.copy(alpha = 0.1f)
}

/**
 * Shadow colour for both the ambient and spot shadows. It is lighter for the stable frame in both
 * themes.
 */
@Composable
internal fun composerCardShadow(emptyState: Boolean = false): Color = when {
    isLucyDarkTheme() -> Color.Black.copy(alpha = if (emptyState) 0.10f else 0.22f)
    emptyState -> Color.Black.copy(alpha = 0.06f)
    else -> Color.Black.copy(alpha = 0.10f)
}

/**
 * Paired with composerProminentForeground as exact inverses, so the send arrow always contrasts
 * with its disc.
 */
@Composable
internal fun composerProminentFill(): Color = if (isLucyDarkTheme()) Color.White else Color.Black

/**
 * Foreground for content drawn on the prominent fill, including the mic icon while recording.
 */
@Composable
internal fun composerProminentForeground(): Color = if (isLucyDarkTheme()) Color.Black else Color.White

/**
 * Tint for the plus and close icons, with a dedicated colour for the light stable frame.
 */
@Composable
internal fun composerFusedIconForeground(emptyState: Boolean = false): Color = when {
    isLucyDarkTheme() -> Color.White.copy(alpha = 0.92f)
    emptyState -> Color(0xFF434656)
    else -> Color.Black.copy(alpha = 0.86f)
}

/**
 * Tint for the camera, mic and expand icons; it is plain black in the light non-stable frame.
 */
@Composable
internal fun composerMediaIconForeground(emptyState: Boolean = false): Color = when {
    isLucyDarkTheme() -> Color(0xFFCFCFD2)
    emptyState -> Color(0xFF434656)
    else -> Color.Black
}

/**
 * The same red in both themes; it marks the mic button while recording.
 */
@Composable
internal fun composerRecordingFill(): Color = Color(0xFFFF3B30)

/**
 * Main text colour for the input, placeholders' companions and tile titles.
 */
@Composable
internal fun composerPrimaryText(): Color = if (isLucyDarkTheme()) Color.White.copy(alpha = 0.96f) else Color(0xFF191C1E)

/**
 * Secondary text colour for tile subtitles and the normal status strip.
 */
@Composable
internal fun composerSecondaryText(): Color = if (isLucyDarkTheme()) Color.White.copy(alpha = 0.62f) else Color.Black.copy(alpha = 0.5f)

// The composer under the message list: slash menu, attachment strip, status line and the input
// card; the expand action opens the fullscreen editor. Every action goes out through the callbacks.
@Composable
internal fun ChatComposer(
    state: ChatComposerChromeState,
    onDraftChanged: (String) -> Unit,
    onPickAttachment: () -> Unit,
    onRemoveAttachment: (HermesChatAttachment) -> Unit,
    onRetryUpload: (ComposerAttachmentUploadUiState) -> Unit,
    onDismissUpload: (ComposerAttachmentUploadUiState) -> Unit,
    onClearSkill: () -> Unit,
    onSlashCommandSelected: (ChatSlashCommand) -> Unit,
    onCameraCapture: () -> Unit,
    onToggleAudioRecording: () -> Boolean,
    onSend: () -> Unit,
    modifier: Modifier = Modifier,
    emptyState: Boolean = state.isThreadEmpty,
) {
    // Set by the text field's focus callback. It drives the card's shadow and fill and the skill
    // chip's padding.
    var isFocused by remember { mutableStateOf(false) }
    // While true, the Dialog below shows the fullscreen editor. It is set by the expand button and
    // cleared by close, dismiss or send.
    var isFullscreen by remember { mutableStateOf(false) }
    if (isFullscreen) {
        // usePlatformDefaultWidth = false lets the dialog span the full screen width. A dismiss
        // request, such as back, leaves fullscreen mode.
        Dialog(
            onDismissRequest = { isFullscreen = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // The same state and onDraftChanged are passed in, so inline and fullscreen editing
            // share one draft. Sending calls onSend first, then closes the dialog.
            FullscreenComposerEditor(
                state = state,
                onDraftChange = onDraftChanged,
                onSend = {
                    onSend()
                    isFullscreen = false
                },
                onCloseFullscreen = { isFullscreen = false },
            )
        }
    }
    // Top-to-bottom order: slash menu, attachments, status, input card, with an 8dp gap between
    // those present.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The slash menu appears only while the state has suggestions.
        if (state.slashCommandSuggestions.isNotEmpty()) {
            SlashCommandMenu(
                suggestions = state.slashCommandSuggestions,
                onSelect = onSlashCommandSelected,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The strip shows when either in-flight uploads or pending attachments exist and receives
        // both lists.
        if (state.attachmentUploads.isNotEmpty() || state.pendingAttachments.isNotEmpty()) {
            ComposerAttachmentStrip(
                uploads = state.attachmentUploads,
                attachments = state.pendingAttachments,
                onRetryUpload = onRetryUpload,
                onDismissUpload = onDismissUpload,
                onRemove = onRemoveAttachment,
            )
        }
        // The status line is skipped for a null or blank status text.
        state.statusText?.takeIf { it.isNotBlank() }?.let { text ->
            ComposerStatusStrip(text = text, isError = state.statusIsError)
        }
        // The stable frame is used exactly when emptyState is true, which defaults to
        // state.isThreadEmpty unless the caller overrides it.
        ComposerCard(
            state = state,
            usesMcpChatInputChrome = usesMcpChatInputChrome(state),
            usesStableInputFrame = emptyState,
            isFocused = isFocused,
            onFocusChanged = { isFocused = it },
            onDraftChanged = onDraftChanged,
            onClearSkill = onClearSkill,
            onPickAttachment = onPickAttachment,
            onCameraCapture = onCameraCapture,
            onToggleAudioRecording = onToggleAudioRecording,
            onOpenFullscreenInput = { isFullscreen = true },
            onSend = onSend,
        )
    }
}
