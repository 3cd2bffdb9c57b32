/*
 * Provides shared Compose building blocks for device screens: a colored pill showing a task
 * status, an info row that builds its own accessibility text, and a tappable header row for
 * expandable sections, along with shared insets and a switch height constant. The header row keeps
 * no expanded state of its own. The caller owns the flag and passes it in with onClick, and the
 * row only reshapes, highlights and flips its chevron from that value. Colors come either from
 * MaterialTheme or from the device theme helpers.
 */
package run.lucy.app.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
    iconTextGap: Dp = devicePolishRowIconTextGap,
    chevronSize: Dp = devicePolishRowChevronSize,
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
                .width(scaledDeviceIconSize(devicePolishRowIconFrameSize, devicePolishRowIconFrameSize, 24.dp)),
            contentAlignment = Alignment.CenterStart,
        ) {
            DeviceIcon(
                kind = icon,
                tint = iconTint,
                size = scaledDeviceIconSize(devicePolishRowIconSize, devicePolishRowIconSize, 24.dp),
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
    devicePrimaryText().copy(alpha = if (DeviceTheme.isLucyDark) 0.10f else 0.052f)
