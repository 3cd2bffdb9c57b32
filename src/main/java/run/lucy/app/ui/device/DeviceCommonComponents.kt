/*
 * Draws a compact toggle switch for device screens and supplies its default unchecked colours. It
 * nests three boxes: an outer hit area that handles clicks and accessibility, a centred track of
 * the requested size, and a thumb that an animated start padding pushes to the right. Track and
 * border colours come from the checked and enabled flags. The colour helpers read shared device
 * tokens, so they run only inside composition.
 */
package run.lucy.app.ui.device

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.ui.isLucyDarkTheme
import run.lucy.app.LocalConnectionPreset
import run.lucy.app.R

@Composable
fun DeviceCompactSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    width: Dp,
    height: Dp,
    thumbSize: Dp,
    checkedTrackColor: Color = deviceAccent(),
    uncheckedTrackColor: Color = deviceInactiveSwitchTrack(),
    uncheckedBorderColor: Color = deviceInactiveSwitchBorder()
) {
    // The touch target is never smaller than the minimum hit size, even when the visible track is.
    val hitWidth = maxOf(width, DeviceSwitchHitSize)
    val hitHeight = maxOf(height, DeviceSwitchHitSize)
    // Disabled states keep the same colour but lower its alpha, so a disabled switch that is on
    // still looks on.
    val trackColor = when {
        checked && enabled -> checkedTrackColor
        checked -> checkedTrackColor.copy(alpha = 0.42f)
        enabled -> uncheckedTrackColor
        else -> uncheckedTrackColor.copy(alpha = 0.62f)
    }
    val borderColor = when {
        checked && enabled -> checkedTrackColor
        checked -> checkedTrackColor.copy(alpha = 0.30f)
        enabled -> uncheckedBorderColor
        else -> uncheckedBorderColor.copy(alpha = 0.62f)
    }
    // The thumb travels the track width minus its own size and both inner paddings. For example,
    // width 44, thumb 20 and padding 2 give 44 − 20 − 4 = 20dp at the end of its travel, reached
    // over 160 ms.
    val thumbOffset by animateDpAsState(
        targetValue = if (checked) width - thumbSize - DeviceSwitchInnerPadding * 2f else 0.dp,
        animationSpec = tween(160),
        label = "deviceCompactSwitchThumb"
    )
    // A click reports the inverted value but changes nothing itself, so the thumb moves only once
    // the caller passes a new checked value.
    Box(
        modifier = Modifier
            .size(hitWidth, hitHeight)
            .clip(RoundedCornerShape(hitHeight / 2))
            .clickable(enabled = enabled) { onCheckedChange(!checked) }
            .semantics(mergeDescendants = false) {
                role = Role.Switch
                // The state text follows checked, and disabled() marks the switch as unavailable
                // to accessibility services whenever enabled is false.
                stateDescription = if (checked) "已开启" else "已关闭"
                if (!enabled) disabled()
            },
        contentAlignment = Alignment.Center
    ) {
        // requiredHeight keeps the track at exactly the given height inside the hit box. The
        // border is drawn only while the switch is unchecked.
        Box(
            modifier = Modifier
                .width(width)
                .requiredHeight(height)
                .clip(RoundedCornerShape(height / 2))
                .background(trackColor)
                .border(
                    width = if (checked) 0.dp else 1.dp,
                    color = borderColor,
                    shape = RoundedCornerShape(height / 2)
                )
                .padding(DeviceSwitchInnerPadding),
            contentAlignment = Alignment.CenterStart
        ) {
            // The shadow is drawn unclipped before the circle clip. A disabled thumb drops its
            // shadow and fades its white fill.
            Box(
                modifier = Modifier
                    .padding(start = thumbOffset)
                    .size(thumbSize)
                    .shadow(elevation = if (enabled) 1.5.dp else 0.dp, shape = CircleShape, clip = false)
                    .clip(CircleShape)
                    .background(if (enabled) Color.White else Color.White.copy(alpha = 0.68f))
            )
        }
    }
}

@Composable
fun deviceInactiveSwitchTrack(): Color =
    // With white primary text the empty track gets a soft white overlay
    // instead of the disabled fill.
    if (deviceTokens.colors().primaryText == Color.White) Color.White.copy(alpha = 0.20f)
    else deviceDisabledFill()

/*
 * Draws rounded, device-styled surfaces in Compose. The panel and the compact action use the same
 * chain of shadow, clip, card fill and a 1.dp border, all with one corner shape. Colours come from
 * the device theme helpers each time the composable runs. The action also handles clicks, sets a
 * test tag and button semantics, and sizes its height, icon and gap through the scaled-size
 * helpers.
 */
// Device common components: the helper that gives the inactive switch its border colour,
// and the glass panel and compact action composables that draw device-styled surfaces.

@Composable
fun deviceInactiveSwitchBorder(): Color = if (deviceTokens.colors().primaryText == Color.White) Color.White.copy(alpha=0.28f) else deviceSeparator().copy(alpha=0.52f)

@Composable
fun DeviceGlassPanel(
    modifier: Modifier = Modifier,
    corner: Dp = deviceTokens.panelCorner,
    content: @Composable () -> Unit,
) {
    // Shadow comes before clip so it still draws outside the rounded outline. Clip comes before
    // background so the fill stays inside the corners. The border then draws on top using the same
    // shape.
    Box(
        modifier.shadow(deviceTokens.normalPanelShadowElevation, RoundedCornerShape(corner), ambientColor = deviceShadow(), spotColor = deviceShadow())
            .clip(RoundedCornerShape(corner))
            .background(deviceCardFill())
            .border(1.dp, deviceSoftStroke(), RoundedCornerShape(corner))
    ) { content() }
}

@Composable
fun DeviceCompactAction(title: String, icon: DeviceIconKind, testTag: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // One shape object is reused by shadow, clip and border, so their outlines always match.
    val shape = RoundedCornerShape(deviceTokens.compactActionCorner)
    // The height passes 40.dp as minimum and the token height as cap. Semantics set the title as
    // content description with the Button role, and mergeDescendants = false leaves the child
    // Text's semantics separate.
    Row(
        modifier.height(scaledDeviceLayoutSize(deviceTokens.compactActionHeight, 40.dp, deviceTokens.compactActionHeight)).shadow(deviceTokens.normalPanelShadowElevation, shape, ambientColor = deviceShadow(), spotColor = deviceShadow()).clip(shape).background(deviceCardFill()).border(1.dp, deviceSoftStroke(), shape)
            .clickable(onClick = onClick).testTag(testTag).semantics(mergeDescendants = false) { contentDescription = title; role = Role.Button },
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically
    ) {
        DeviceIcon(icon, deviceNeutralIcon(), scaledDeviceIconSize(deviceTokens.primaryButtonIconSize, deviceTokens.primaryButtonIconSize, 20.dp), 2.2.dp)
        // The cap equals the base gap of 8.dp, with 6.dp as the minimum.
        Spacer(Modifier.width(scaledDeviceLayoutSize(8.dp, 6.dp, 8.dp)))
        Text(title, color = devicePrimaryText(), fontSize = deviceTokens.primaryButtonTextSize, fontWeight = FontWeight.SemiBold)
    }
}

/*
 * Renders one tappable primary action button in Compose. The size modifiers are combined first,
 * then the Row adds height, rounded clip, fill, click handling, an optional test tag and button
 * semantics. Inside sits either a spinner or an icon, then a gap, then the label. The enabled flag
 * switches the fill, click handling and content colors together.
 */
// Primary blue button: full-width or sized, with an optional leading icon or
// progress spinner before its label, styled from the device theme tokens.
@Composable
fun DeviceBlueButton(
    title: String,
    icon: DeviceIconKind?,
    onClick: () -> Unit,
    width: Dp? = null,
    fillMaxWidth: Boolean = false,
    enabled: Boolean = true,
    showsProgress: Boolean = false,
    testTag: String? = null,
) {
    val tokens = deviceTokens
    val shape = RoundedCornerShape(tokens.primaryButtonCorner)
    // If both are set, fillMaxWidth comes first and fixes the incoming width constraint, so the
    // later explicit width cannot narrow it.
    val widthModifier = when {
        fillMaxWidth -> Modifier.fillMaxWidth()
        else -> Modifier
    }.then(if (width != null) Modifier.width(width) else Modifier)

    // Clipping comes before background and clickable, so both the fill and the touch ripple follow
    // the rounded shape. The semantics use the title as the content description, so it is read as
    // a button with its label.
    Row(
        modifier = widthModifier
            .height(scaledDeviceLayoutSize(tokens.primaryButtonHeight, 42.dp, tokens.primaryButtonHeight))
            .clip(shape)
            .background(if (enabled) devicePrimaryActionFill() else deviceDisabledFill())
            .clickable(enabled = enabled, onClick = onClick)
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            .semantics { contentDescription = title; role = Role.Button },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // The spinner wins over the icon: when showsProgress is true, a given icon is not drawn.
        if (showsProgress) {
            CircularProgressIndicator(
                modifier = Modifier.size(scaledDeviceIconSize(18.dp, 16.dp, 18.dp)),
                color = if (enabled) devicePrimaryActionContent() else deviceSecondaryText(),
                strokeWidth = 2.dp,
            )
        } else if (icon != null) {
            DeviceIcon(
                kind = icon,
                tint = if (enabled) {
                    devicePrimaryActionContent()
                } else {
                    // Disabled content uses secondary text at 55% alpha, matching the label color
                    // below so icon and text dim together.
                    deviceSecondaryText().copy(alpha = 0.55f)
                },
                size = scaledDeviceIconSize(
                    tokens.primaryButtonIconSize,
                    tokens.primaryButtonIconSize,
                    20.dp
                ),
                strokeWidth = 2.3f.dp,
            )
        }
        // The gap appears only when a spinner or icon leads; otherwise the label is centered
        // alone.
        if (icon != null || showsProgress) {
            Spacer(Modifier.width(scaledDeviceLayoutSize(8.dp, 6.dp, 8.dp)))
        }
        Text(
            text = title,
            color = if (enabled) {
                devicePrimaryActionContent()
            } else {
                deviceSecondaryText().copy(alpha = 0.55f)
            },
            fontSize = tokens.primaryButtonTextSize,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/*
 * Draws a full-width, rounded, dark button whose centered title can be led by a spinner or an
 * icon. The `enabled` flag switches the colors and turns off the click, and all sizes and colors
 * come from `deviceTokens` and the device color helpers.
 */
/**
 * When `showsProgress` is true, the spinner replaces any `icon` that was passed, and `textSize`
 * defaults to the shared list text size.
 */
@Composable
fun DeviceBlackButton(
    title: String,
    onClick: () -> Unit,
    testTag: String? = null,
    enabled: Boolean = true,
    icon: DeviceIconKind? = null,
    showsProgress: Boolean = false,
    textSize: TextUnit = deviceTokens.listTextSize,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(scaledDeviceLayoutSize(deviceTokens.blackButtonHeight, 44.dp, deviceTokens.blackButtonHeight))
            .clip(RoundedCornerShape(deviceTokens.blackButtonCorner))
            .background(if (enabled) devicePrimaryText() else deviceDisabledFill())
            .clickable(enabled = enabled, onClick = onClick)
            .then(if (testTag == null) Modifier else Modifier.testTag(testTag))
            .semantics {
                // The title becomes the accessible label of the whole row, and the explicit button
                // role marks the clickable `Row` as a button.
                contentDescription = title
                role = Role.Button
            },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner is checked first, so with `showsProgress = true` and `icon = Dog` only the
        // spinner is drawn.
        if (showsProgress) {
            CircularProgressIndicator(
                modifier = Modifier.size(scaledDeviceIconSize(18.dp, 16.dp, 18.dp)),
                color = if (enabled) deviceCardFill() else deviceSecondaryText(),
                strokeWidth = 2.dp,
            )
        } else if (icon != null) {
            DeviceIcon(icon, if (enabled) deviceCardFill() else deviceSecondaryText().copy(alpha = 0.55f), scaledDeviceIconSize(deviceTokens.primaryButtonIconSize, deviceTokens.primaryButtonIconSize, 20.dp), 2.3.dp)
        }
        // The gap appears only when a spinner or icon precedes the title; with neither, the title
        // sits alone in the center.
        if (icon != null || showsProgress) Spacer(Modifier.width(scaledDeviceLayoutSize(8.dp, 6.dp, 8.dp)))
        // When disabled, the title uses secondary text at 0.55 alpha, matching the icon.
        Text(title, color = if (enabled) deviceCardFill() else deviceSecondaryText().copy(alpha = 0.55f), fontSize = textSize, fontWeight = FontWeight.SemiBold)
    }
}

/*
 * Draws one tappable list row for the device screens. It shows a leading icon in a fixed-width
 * frame, a title over an optional detail line, an optional value aligned to the right, and a
 * trailing chevron. Sizes and paddings come from deviceTokens and the device polish
 * constants, run through the scaling helpers.
 */
// A tappable row that shows an icon, a title with an optional detail, a value and a chevron.
@Composable
internal fun DeviceMenuRow(
    icon: DeviceIconKind,
    title: String,
    value: String,
    onClick: () -> Unit,
    testTag: String,
    valueColor: Color = deviceSecondaryText(),
    chevronKind: DeviceIconKind? = DeviceIconKind.ChevronRight,
    titleDetail: String? = null,
    iconTint: Color = deviceNeutralIcon(),
    iconTextGap: Dp = DevicePolishRowIconTextGap,
    chevronSize: Dp = DevicePolishRowChevronSize,
    rowCorner: Dp = 12.dp,
) {
    // A blank value leaves only the title; otherwise they join with a full-width colon, so
    // "Volume" and "50%" give "Volume：50%".
    val rowText = if (value.isBlank()) title else "$title：$value"
    // Clip comes before clickable so the ripple keeps the rounded corners, and padding comes after
    // it so the padded edge is also tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(rowCorner))
            .clickable(onClick = onClick)
            .testTag(testTag)
            .semantics {
                // The row is announced as a single button with rowText as its description.
                contentDescription = rowText
                role = Role.Button
            }
            .padding(
                horizontal = deviceTokens.listRowHorizontalPadding,
                vertical = scaledDeviceLayoutSize(deviceTokens.listRowVerticalPadding, 10.dp, deviceTokens.listRowVerticalPadding),
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed-width frame with the icon aligned to the start keeps titles lined up across rows
        // even when icons differ in size.
        Box(
            modifier = Modifier.width(scaledDeviceIconSize(DevicePolishRowIconFrameSize, DevicePolishRowIconFrameSize, 24.dp)),
            contentAlignment = Alignment.CenterStart,
        ) {
            DeviceIcon(icon, iconTint, scaledDeviceIconSize(DevicePolishRowIconSize, DevicePolishRowIconSize, 24.dp), strokeWidth = 2.dp)
        }
        Spacer(Modifier.width(iconTextGap))
        // Weight 1 against the value's 1.15 splits the space left over, so 215dp gives the title
        // column 100dp and the value 115dp. With no value, the column takes all of it.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(3.dp, 2.dp, 3.dp)),
            horizontalAlignment = Alignment.Start,
        ) {
            // The title stays on one line and ends in an ellipsis instead of wrapping.
            Text(title, color = devicePrimaryText(), fontSize = deviceTokens.listTextSize, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
            // Only null hides the detail; an empty string still adds a Text.
            if (titleDetail != null) {
                Text(titleDetail, color = deviceSecondaryText(), fontSize = deviceTokens.listCaptionSize, fontWeight = FontWeight.Normal, lineHeight = 17.sp)
            }
        }
        // A blank or whitespace-only value drops both the value and its gap.
        if (value.isNotBlank()) {
            Spacer(Modifier.width(DevicePolishRowValueGap))
            Text(
                value,
                modifier = Modifier.weight(1.15f),
                color = valueColor,
                fontSize = deviceTokens.listValueTextSize,
                textAlign = TextAlign.End,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        Spacer(Modifier.width(iconTextGap))
        // The chevron uses its own tint, not iconTint.
        DeviceIcon(chevronKind, deviceListChevronTint(), scaledDeviceIconSize(chevronSize, chevronSize, 22.dp), strokeWidth = 2.1.dp)
    }
}

/*
 * Provides shared Compose building blocks for device screens: a colored pill showing a task
 * status, an info row that builds its own accessibility text, and a tappable header row for
 * expandable sections, along with shared insets and a switch height constant. The header row keeps
 * no expanded state of its own. The caller owns the flag and passes it in with onClick, and the
 * row only reshapes, highlights and flips its chevron from that value. Colors come either from
 * MaterialTheme or from the device theme helpers.
 */
/** Insets for nested Device child / related rows. */
internal val DeviceNestedContentRowPadding: PaddingValues = PaddingValues(
    start = 18.dp,
    end = 14.dp,
    top = 8.dp,
    bottom = 8.dp,
)

/** Height of the Compose Material [Switch] (track + thumb). */
internal val MaterialSwitchIntrinsicHeight: Dp = 36.dp


@Composable
internal fun DeviceTaskStatusCapsuleChip(status: DeviceTaskStatus) {
    // The 999.dp radius is far larger than any chip's half-height, and Compose caps corner sizes
    // at half the smaller side, so the chip always renders as a full pill whatever the label
    // length.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(
                when (status) {
                    // Background and text colors are chosen by two parallel exhaustive whens, each
                    // pairing a container color with its matching on- color, so a new status needs
                    // a branch in both.
                    DeviceTaskStatus.PendingExecution -> MaterialTheme.colorScheme.surfaceVariant
                    DeviceTaskStatus.AcceptedDispatchPending -> MaterialTheme.colorScheme.secondaryContainer
                    DeviceTaskStatus.Running -> MaterialTheme.colorScheme.primaryContainer
                    DeviceTaskStatus.Failed -> MaterialTheme.colorScheme.errorContainer
                }
            )
            .padding(horizontal = 9.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = deviceTaskStatusLabel(status),
            color = when (status) {
                DeviceTaskStatus.PendingExecution -> MaterialTheme.colorScheme.onSurface
                DeviceTaskStatus.AcceptedDispatchPending -> MaterialTheme.colorScheme.onSecondaryContainer
                DeviceTaskStatus.Running -> MaterialTheme.colorScheme.onPrimaryContainer
                DeviceTaskStatus.Failed -> MaterialTheme.colorScheme.onErrorContainer
            },
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
internal fun DeviceInfoDisplayRow(
    title: String,
    value: String,
    titleDetail: String? = null,
    testTag: String,
) {
    // When value is blank, the spoken text is the title alone. Otherwise title and value are
    // joined with a full-width colon, so "Model" and "X1" give "Model：X1". titleDetail is
    // forwarded as the row's detail.
    ConversationSettingStackedRow(
        title = title,
        value = value,
        detail = titleDetail,
        testTag = testTag,
        contentDescription = if (value.isBlank()) title else "$title：$value",
    )
}

@Composable
internal fun ExpandableHeaderRow(
    icon: DeviceIconKind,
    title: String,
    expanded: Boolean,
    onClick: () -> Unit,
    testTag: String,
    iconTint: Color = deviceNeutralIcon(),
    iconTextGap: Dp = DevicePolishRowIconTextGap,
    chevronSize: Dp = DevicePolishRowChevronSize,
    highlightWhenExpanded: Boolean = true,
) {
    // 展开时只保留顶部圆角，底边直角与下方展开块对齐；收起时四角均为圆角。
    val shape = RoundedCornerShape(
        topStart = deviceTokens.panelCorner,
        topEnd = deviceTokens.panelCorner,
        bottomEnd = if (expanded) 0.dp else deviceTokens.panelCorner,
        bottomStart = if (expanded) 0.dp else deviceTokens.panelCorner,
    )
    // Modifier order matters here. Clip precedes clickable so the press ripple stays inside the
    // shape, and background follows clip so the fill respects the squared bottom corners when
    // expanded. Padding comes last so the fill also covers the padded area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .clickable(onClick = onClick)
            .testTag(testTag)
            .semantics {
                // Setting the description and the Button role on the whole row makes it announce
                // as a single button named by title.
                contentDescription = title
                role = Role.Button
            }
            .background(
                color = if (expanded && highlightWhenExpanded) {
                    // The row is filled only when both expanded and highlightWhenExpanded are
                    // true, using the secondary control fill at half alpha. In every other case it
                    // stays transparent.
                    deviceSecondaryControlFill().copy(alpha = 0.50f)
                } else {
                    Color.Transparent
                },
            )
            .padding(
                horizontal = deviceTokens.listRowHorizontalPadding,
                vertical = scaledDeviceLayoutSize(deviceTokens.listRowVerticalPadding, 10.dp, deviceTokens.listRowVerticalPadding),
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed-width frame keeps titles aligned from row to row even when the icon is drawn
        // smaller than the frame, with the icon held at the frame's start.
        Box(
            modifier = Modifier
                .width(scaledDeviceIconSize(DevicePolishRowIconFrameSize, DevicePolishRowIconFrameSize, 24.dp)),
            contentAlignment = Alignment.CenterStart,
        ) {
            DeviceIcon(
                kind = icon,
                tint = iconTint,
                size = scaledDeviceIconSize(DevicePolishRowIconSize, DevicePolishRowIconSize, 24.dp),
                strokeWidth = 2.dp,
            )
        }
        Spacer(Modifier.width(iconTextGap))
        // weight(1f) takes the remaining width and pushes the chevron to the end. The single line
        // with ellipsis keeps a long title from growing the row's height or squeezing out the
        // chevron.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = devicePrimaryText(),
            fontSize = deviceTokens.listTextSize,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
        Spacer(Modifier.width(iconTextGap))
        // The chevron points down while expanded and right while collapsed, driven only by the
        // caller's flag.
        DeviceIcon(
            kind = if (expanded) DeviceIconKind.ChevronDown else DeviceIconKind.ChevronRight,
            tint = deviceListChevronTint(),
            size = scaledDeviceIconSize(chevronSize, chevronSize, 22.dp),
            strokeWidth = 2.2.dp,
        )
    }
}

/** 展开子内容底色。 */
@Composable
internal fun deviceNestedChildRowSurface(): Color =
    devicePrimaryText().copy(alpha = if (isLucyDarkTheme()) 0.10f else 0.052f)

/*
 * Builds a fixed-height label/value row whose start padding and divider inset both use
 * deviceTokens.menuDividerStart, so the text lines up with the divider.
 */
// Lays out a title and a value on one line with a divider below.
@Composable
fun InfoRow(
    title: String,
    value: String
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .padding(
                    start = deviceTokens.menuDividerStart,
                    end = deviceTokens.listRowHorizontalPadding
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title all width left after the value, which pushes the value to
            // the row's end.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                fontSize = deviceTokens.listTextSize,
                fontWeight = FontWeight.Medium,
                color = devicePrimaryText()
            )
            // Row measures this unweighted value before the weighted title, so a long value can
            // narrow the title; one line with an ellipsis keeps it within the 48dp height.
            Text(
                text = value,
                color = deviceSecondaryText(),
                fontSize = deviceTokens.listTextSize,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        // Uses the same start inset as the row's padding, so the divider begins under the title
        // text.
        DeviceDivider(startPadding = deviceTokens.menuDividerStart)
    }
}

/*
 * Builds a button-like device list row with a fixed-size icon frame, a 12dp gap and a one-line
 * title, all drawn in one shared content color. Sizes come from deviceTokens, and the click
 * handling, optional test tag and accessibility semantics all sit on the row's modifier chain.
 */
// A tappable row that shows a device icon beside a title; when disabled, icon and title are dimmed.
@Composable
fun DeviceActionRow(
    icon: DeviceIconKind,
    title: String,
    tint: Color,
    enabled: Boolean = true,
    testTag: String? = null,
    contentDescription: String = title,
    onClick: () -> Unit
) {
    // A disabled row ignores tint and uses the secondary text color at 55% alpha for both the icon
    // and the title.
    val contentColor = if (enabled) tint else deviceSecondaryText().copy(alpha = 0.55f)
    // Clipping comes before clickable so the press ripple stays inside the rounded corners, and
    // padding comes last so the whole 48dp row is tappable; the test tag is added only when one is
    // given.
    Row(modifier = Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(18.dp)).clickable(enabled = enabled, onClick = onClick).then(if (testTag != null) Modifier.testTag(testTag) else Modifier).semantics(mergeDescendants = false) { this.contentDescription = contentDescription; role = Role.Button }.padding(horizontal = deviceTokens.listRowHorizontalPadding), verticalAlignment = Alignment.CenterVertically) {
        // The icon sits centered in a square frame, and both sizes are taken from deviceTokens
        // through scaledDeviceIconSize.
        Box(modifier = Modifier.size(scaledDeviceIconSize(deviceTokens.listIconFrameSize, deviceTokens.listIconFrameSize, 30.dp)), contentAlignment = Alignment.Center) { DeviceIcon(icon, contentColor, scaledDeviceIconSize(deviceTokens.listIconSize, deviceTokens.listIconSize, 18.dp), 2.dp) }
        Spacer(Modifier.width(12.dp))
        // No wrapping and one line with an ellipsis keep long titles from growing past the fixed
        // 48dp height.
        Text(title, color = contentColor, fontSize = deviceTokens.listTextSize, fontWeight = FontWeight.Medium, softWrap = false, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/*
 * Two Compose buttons for device screens, each drawn as a clipped, filled container whose colors
 * and click handling both follow one enabled flag. When disabled, the fill switches to
 * deviceDisabledFill, the content uses deviceSecondaryText at 55% alpha, and clickable(enabled =
 * false) ignores taps while onClick stays attached. Sizes, corners and text sizes come from
 * deviceTokens.
 */
/**
 * Fixed-size submit button whose title serves as both the visible label and the accessibility
 * description, so a screen reader speaks exactly the shown text; tests locate it by the test tag
 * below, so renaming that tag breaks them.
 */
@Composable
internal fun DeviceSubmitButton(title: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .height(deviceTokens.activationSubmitHeight)
            .width(deviceTokens.activationSubmitWidth)
            .clip(RoundedCornerShape(deviceTokens.activationSubmitCorner))
            .background(if (enabled) deviceAccent() else deviceDisabledFill())
            .clickable(enabled = enabled, onClick = onClick)
            .testTag("chatSettingsManualBindSubmitButton")
            .semantics {
                contentDescription = title
                role = Role.Button
            },
        contentAlignment = Alignment.Center
    ) {
        Text(
            title,
            color = if (enabled) Color.White else deviceSecondaryText().copy(alpha = 0.55f),
            fontSize = deviceTokens.listTextSize,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Pill-shaped button with a fixed 40 dp height, whose width follows its icon, gap and label.
 */
@Composable
internal fun DeviceClipboardButton(enabled: Boolean, onClick: () -> Unit) {
    // Modifier order matters here: clip comes before background and clickable, so both the fill
    // and the press ripple are rounded. Padding comes last, so it sits inside the tappable, tinted
    // area.
    Row(
        modifier = Modifier
            .height(40.dp)
            .clip(RoundedCornerShape(deviceTokens.primaryButtonCorner))
            .background(
                if (enabled) {
                    deviceAccent().copy(alpha = 0.28f)
                } else {
                    deviceDisabledFill()
                }
            )
            .clickable(enabled = enabled, onClick = onClick)
            .testTag("chatSettingsDeviceClaimClipboardButton")
            .semantics {
                // The same fixed string is also the visible label below, so change both together.
                contentDescription = "\u7c98\u8d34"
                role = Role.Button
            }
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon and the label share one tint so they always match. When enabled, this is the
        // full accent, while the fill behind them uses the accent at 28% alpha.
        val tint = if (enabled) deviceAccent() else deviceSecondaryText().copy(alpha = 0.55f)
        DeviceIcon(
            kind = DeviceIconKind.Clipboard,
            tint = tint,
            size = scaledDeviceIconSize(
                baseSize = deviceTokens.primaryButtonIconSize,
                minimum = deviceTokens.primaryButtonIconSize,
                maximum = 20.dp
            ),
            strokeWidth = 2.2.dp
        )
        Spacer(
            Modifier.width(
                scaledDeviceLayoutSize(
                    baseSize = 8.dp,
                    minimum = 6.dp,
                    maximum = 8.dp
                )
            )
        )
        Text(
            "\u7c98\u8d34",
            color = tint,
            fontSize = deviceTokens.primaryButtonTextSize,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/*
 * Provides Compose building blocks for the device-binding screens: a multi-line input for pasting
 * a bind link and a box that frames a claim target's image. The text field is controlled, so the
 * caller owns the text and must feed each edit back. The three artwork functions are overloads
 * that all end in the four-argument version, filling in equal sides and full opacity. Sizes,
 * colours and text sizes come from `deviceTokens` and the device colour helpers.
 */
/**
 * The caller must store the string passed to `onValueChange` and pass it back as `value`, or typed
 * text never appears. The height comes from the tokens, while 2 to 4 lines set how much text is
 * laid out inside it.
 */
@Composable
fun DeviceActivationTextField(
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .height(deviceTokens.activationFieldHeight)
            .testTag("chatSettingsManualBindCodeField")
            .semantics { contentDescription = "绑定链接输入框" },
        enabled = enabled,
        textStyle = TextStyle(
            color = devicePrimaryText(),
            fontSize = deviceTokens.listTextSize,
            fontWeight = FontWeight.Normal,
        ),
        maxLines = 4,
        minLines = 2,
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 9.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Placeholder shown while the field is empty
                if (value.isEmpty()) {
                    Text(
                        text = "lucy://bind?...",
                        color = deviceTokens.colors(false).tertiaryText,
                        fontSize = deviceTokens.listTextSize,
                    )
                }
                // The inner field is drawn after the placeholder, so typed text sits on top of it.
                // Compose needs this call in every decoration box, or the input is never shown.
                innerTextField()
            }
        },
    )
}

/**
 * Square form: for example, a size of 48.dp gives a 48×48 box.
 */
@Composable
fun DeviceTargetArtwork(target: DeviceClaimTarget, size: Dp) {
    DeviceTargetArtwork(target = target, width = size, height = size)
}

/**
 * Uses an alpha of 1f, so the image is drawn fully opaque.
 */
@Composable
fun DeviceTargetArtwork(target: DeviceClaimTarget, width: Dp, height: Dp) {
    DeviceTargetArtwork(target = target, width = width, height = height, alpha = 1f)
}

@Composable
fun DeviceTargetArtwork(
    target: DeviceClaimTarget,
    width: Dp,
    height: Dp,
    alpha: Float,
) {
    // The Box fixes the outer size and centres the image inside it.
    Box(
        modifier = Modifier
            .width(width)
            .height(height)
            .then(
                // Hermes artwork is framed in a rounded, filled card; other targets only get vertical padding
                if (target == DeviceClaimTarget.CephalonHermes) {
                    // Clipping before the background keeps the fill inside the rounded corners.
                    // The padding comes last and insets the image by 18dp on each side, so a
                    // 120dp-wide box leaves 84dp for the image.
                    Modifier
                        .clip(RoundedCornerShape(18.dp))
                        .background(deviceSecondaryControlFill())
                        .border(1.dp, deviceSoftStroke(), RoundedCornerShape(18.dp))
                        .padding(18.dp)
                } else {
                    Modifier.padding(vertical = 2.dp)
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Alpha reaches only the image, so the Hermes card's fill and border stay opaque.
        DeviceTargetImage(target, alpha)
    }
}

/*
 * A null target stands for a server entry, so both frames draw the server icon on the server fill;
 * otherwise they draw the drawable that imageResourceId picks for the target. The round frame is a
 * circle with an inset that depends on the target, and the account frame is an 8dp rounded square
 * with a fixed 5dp inset.
 */
// Device artwork helpers: a target image that picks its drawable from the
// claim target, and round and account artwork that frame it with a server
// icon or the target image.
@Composable
fun DeviceTargetImage(
    target: DeviceClaimTarget,
    alpha: Float = 1f,
) {
    // contentDescription is null, so accessibility services skip the artwork; Fit keeps the whole
    // drawable visible inside its parent's bounds.
    Image(
        painter = painterResource(id = target.imageResourceId),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Fit,
        alpha = alpha,
    )
}

/**
 * The when has no else branch, so a new DeviceClaimTarget value will not compile until it gets a
 * drawable here.
 */
val DeviceClaimTarget.imageResourceId: Int
    get() = when (this) {
        DeviceClaimTarget.LucyPi -> R.drawable.lucy_pi_device
        DeviceClaimTarget.AiNpc -> R.drawable.lucy_npc_device
        DeviceClaimTarget.CephalonHermes -> R.drawable.lucy_cephalon_hermes
    }

@Composable
fun DeviceRoundArtwork(target: DeviceClaimTarget?, size: Dp) {
    // Clipping comes before background, so the fill takes the circle shape instead of the square
    // bounds.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(if (target == null) deviceServerArtworkFill() else deviceTokens.colors().displayArtworkFill),
        contentAlignment = Alignment.Center,
    ) {
        if (target == null) {
            DeviceIcon(
                DeviceIconKind.FaServer,
                deviceServerArtworkTint(),
                scaledDeviceIconSize(24.dp, 22.dp, 26.dp),
                2.dp,
            )
        } else {
            // CephalonHermes gets an 8dp inset instead of 4dp, so in a 48dp circle its image fits
            // 32dp rather than 40dp.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(if (target == DeviceClaimTarget.CephalonHermes) 8.dp else 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                DeviceTargetImage(target)
            }
        }
    }
}

@Composable
fun DeviceAccountArtwork(target: DeviceClaimTarget?, size: Dp) {
    // Padding comes after background, so the 5dp inset shrinks only the content and not the filled
    // square; a 40dp frame leaves 30dp for the image.
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(8.dp))
            .background(if (target == null) deviceServerArtworkFill() else deviceSecondaryControlFill())
            .padding(5.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (target == null) {
            DeviceIcon(
                DeviceIconKind.FaServer,
                deviceServerArtworkTint(),
                scaledDeviceIconSize(20.dp, 18.dp, 20.dp),
                2.dp,
            )
        } else {
            // alpha = 1f equals the default, so the image is drawn fully opaque.
            DeviceTargetImage(target, alpha = 1f)
        }
    }
}

/*
 * Renders step cards for device connectivity screens as full-width panels inset by the shared
 * horizontal padding, each with a semibold heading over a caption-sized line. One card has a fixed
 * heading and an error-dependent message color, while the other takes its heading and subtitle as
 * parameters and places caller content below them.
 */
/**
 * The heading is fixed, and isError changes only the message color, never the layout.
 */
@Composable
fun NearbyBindingAutomaticStatusCard(
    text: String,
    isError: Boolean
) {
    DeviceGlassPanel(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = deviceHorizontalPadding)
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "3. 自动绑定",
                color = devicePrimaryText(),
                fontSize = deviceTokens.listTextSize,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = text,
                color = if (isError) deviceDestructive() else deviceSecondaryText(),
                fontSize = deviceTokens.listCaptionSize,
                lineHeight = 16.sp
            )
        }
    }
}

/**
 * The content lambda runs in ColumnScope, so callers can use weight or align on their children.
 */
@Composable
fun ConnectivityStepCard(
    title: String,
    subtitle: String,
    content: @Composable ColumnScope.() -> Unit
) {
    DeviceGlassPanel(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = deviceHorizontalPadding)
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(DeviceBindingContentSpacing),
            horizontalAlignment = Alignment.Start
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = title,
                    color = devicePrimaryText(),
                    fontSize = deviceTokens.listTextSize,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = subtitle,
                    color = deviceSecondaryText(),
                    fontSize = deviceTokens.listCaptionSize,
                    lineHeight = 16.sp
                )
            }
            // Content is emitted last, so it always sits below the header; an empty lambda leaves
            // only the header.
            content()
        }
    }
}

/*
 * Two small Compose pieces for device screens: a rounded pill that pairs an icon with a one-line
 * caption, and a segmented row with one cell per LocalConnectionPreset entry. Both take their
 * colors and sizes from the shared device helpers and deviceTokens. The segmented control holds no
 * state of its own. The caller passes in the current preset and receives taps through onSelected,
 * so the highlight moves only after the caller passes back the new selection.
 */
/**
 * Read-only chip whose caller modifier is applied first, so the caller's size or placement takes
 * effect before the circle clip and fill.
 */
@Composable
internal fun ConnectivityPill(
    icon: DeviceIconKind,
    title: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .clip(CircleShape)
            .background(deviceCardFill())
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The icon and the text share the secondary text color, so the pill reads as one muted
        // unit.
        DeviceIcon(icon, deviceSecondaryText(), 20.dp, 2.dp)
        Text(
            text = title,
            color = deviceSecondaryText(),
            fontSize = deviceTokens.listCaptionSize,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Segmented control for choosing a [LocalConnectionPreset]. */
@Composable
internal fun DeviceSegmentedControl(
    selected: LocalConnectionPreset,
    onSelected: (LocalConnectionPreset) -> Unit,
) {
    // The 2.dp inner padding leaves a thin rim of the track fill around the white selected cell.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(deviceTokens.segmentedHeight)
            .clip(RoundedCornerShape(deviceTokens.segmentedCorner))
            .background(deviceDisabledFill())
            .padding(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Cells follow enum declaration order, and weight(1f) gives every preset an equal share of
        // the width.
        LocalConnectionPreset.entries.forEach { option ->
            val isSelected = selected == option
            // Remembered per option and callback, so recomposition reuses the same lambda until
            // onSelected changes.
            val onSelectClick = remember(onSelected, option) { { onSelected(option) } }
            // Keyed only on option, because the label depends on nothing else. It prefixes the
            // title and gives the cell the button role.
            val selectedLabel: SemanticsPropertyReceiver.() -> Unit = remember(option) {
                {
                    contentDescription = "连接方式：${option.title}"
                    role = Role.Button
                }
            }
            // The clip comes before the background and clickable, so the white fill and the touch
            // feedback both stay within the 6.dp corners.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize()
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (isSelected) Color.White else Color.Transparent)
                    .clickable(onClick = onSelectClick)
                    .semantics(properties = selectedLabel),
                contentAlignment = Alignment.Center,
            ) {
                // Long titles are cut to one line with an ellipsis instead of overflowing the
                // fixed-height cell.
                Text(
                    text = option.title,
                    color = if (isSelected) devicePrimaryText() else deviceSecondaryText(),
                    fontSize = deviceTokens.listCaptionSize,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/*
 * Draws two styled pieces of device-screen UI, a full-width caption card and a divider, taking
 * colors, sizes and elevation from the shared device tokens and helpers.
 */
@Composable
fun DeviceTextCard(text: String, modifier: Modifier = Modifier) {
    // One shape serves the shadow, clip and border, so all three follow the same rounded outline.
    val shape = RoundedCornerShape(deviceTokens.panelCorner)
    // The modifier order matters: the shadow comes before the clip so it is not cut off, the fill
    // follows the clip so it takes the rounded shape, and the padding comes last to inset the text
    // inside the border.
    Text(
        text = text,
        modifier = modifier
            .fillMaxWidth()

            .shadow(deviceTokens.normalPanelShadowElevation, shape, ambientColor = deviceShadow(), spotColor = deviceShadow())
            .clip(shape)
            .background(deviceCardFill())
            .border(1.dp, deviceTokens.colors().cardStroke, shape)
            .padding(12.dp),
        color = deviceSecondaryText(),
        fontSize = deviceTokens.listCaptionSize,
        fontWeight = FontWeight.Medium,
        lineHeight = 16.sp
    )
}

@Composable
fun DeviceDivider(startPadding: Dp = 0.dp) {
    // The start padding shortens the line from its start edge only, and the default of zero spans
    // the full width.
    HorizontalDivider(
        modifier = Modifier.padding(start = startPadding),
        thickness = deviceTokens.dividerThickness,
        color = deviceSeparator()
    )
}
