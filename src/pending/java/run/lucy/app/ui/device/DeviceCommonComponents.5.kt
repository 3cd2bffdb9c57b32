/*
 * Draws one tappable list row for the device screens. It shows a leading icon in a fixed-width
 * frame, a title over an optional detail line, an optional value aligned to the right, and a
 * trailing chevron. Sizes and paddings come from getDeviceTokens() and the device polish
 * constants, run through the scaling helpers.
 */
package run.lucy.app.ui.device

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
    iconTextGap: Dp = devicePolishRowIconTextGap,
    chevronSize: Dp = devicePolishRowChevronSize,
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
                horizontal = getDeviceTokens().listRowHorizontalPadding,
                vertical = getDeviceTokens().listRowVerticalPadding.scaledDeviceLayoutSize(10.dp, getDeviceTokens().listRowVerticalPadding),
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed-width frame with the icon aligned to the start keeps titles lined up across rows
        // even when icons differ in size.
        Box(
            modifier = Modifier.width(devicePolishRowIconFrameSize.scaledDeviceIconSize(devicePolishRowIconFrameSize, 24.dp)),
            contentAlignment = Alignment.CenterStart,
        ) {
            DeviceIcon(icon, iconTint, devicePolishRowIconSize.scaledDeviceIconSize(devicePolishRowIconSize, 24.dp), strokeWidth = 2.dp)
        }
        Spacer(Modifier.width(iconTextGap))
        // Weight 1 against the value's 1.15 splits the space left over, so 215dp gives the title
        // column 100dp and the value 115dp. With no value, the column takes all of it.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp.scaledDeviceLayoutSize(2.dp, 3.dp)),
            horizontalAlignment = Alignment.Start,
        ) {
            // The title stays on one line and ends in an ellipsis instead of wrapping.
            Text(title, color = devicePrimaryText(), fontSize = getDeviceTokens().listTextSize, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
            // Only null hides the detail; an empty string still adds a Text.
            if (titleDetail != null) {
                Text(titleDetail, color = deviceSecondaryText(), fontSize = getDeviceTokens().listCaptionSize, fontWeight = FontWeight.Normal, lineHeight = 17.sp)
            }
        }
        // A blank or whitespace-only value drops both the value and its gap.
        if (value.isNotBlank()) {
            Spacer(Modifier.width(devicePolishRowValueGap))
            Text(
                value,
                modifier = Modifier.weight(1.15f),
                color = valueColor,
                fontSize = getDeviceTokens().listValueTextSize,
                textAlign = TextAlign.End,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        Spacer(Modifier.width(iconTextGap))
        // The chevron uses its own tint, not iconTint.
        DeviceIcon(chevronKind, deviceListChevronTint(), chevronSize.scaledDeviceIconSize(chevronSize, 22.dp), strokeWidth = 2.1.dp)
    }
}
