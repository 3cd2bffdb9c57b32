/*
 * Two small Compose pieces for device screens: a rounded pill that pairs an icon with a one-line
 * caption, and a segmented row with one cell per LocalConnectionPreset entry. Both take their
 * colors and sizes from the shared device helpers and deviceTokens. The segmented control holds no
 * state of its own. The caller passes in the current preset and receives taps through onSelected,
 * so the highlight moves only after the caller passes back the new selection.
 */
package run.lucy.app.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import run.lucy.app.LocalConnectionPreset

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
