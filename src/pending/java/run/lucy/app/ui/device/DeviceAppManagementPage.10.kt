package run.lucy.app.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The title and value are each capped at one line, keeping metric tiles placed side by side the
 * same height.
 */
@Composable
private fun DeviceAssetIndexMetric(
    title: String,
    value: String,
    modifier: Modifier
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(deviceGroupedBackground())
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Text(
            title,
            color = deviceSecondaryText(),
            fontSize = deviceTokens.listCaption2Size,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The value is trimmed first, so a blank or whitespace-only value shows an em dash instead
        // of an empty line that would shrink the tile.
        Text(
            value.trim().ifEmpty { "—" },
            color = devicePrimaryText(),
            fontSize = deviceTokens.listCaptionSize,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun DeviceAppHeader(state: DeviceAppRecordState) {
    // One tone is shared by the badge text and its 12% alpha fill, so both always follow the same
    // state.
    val tone = deviceAppStateColor(state.state)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(12.dp, 10.dp, 12.dp)),
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier = Modifier
                .size(scaledDeviceIconSize(50.dp, 46.dp, 56.dp))
                .clip(RoundedCornerShape(14.dp))
                .background(deviceSecondaryControlFill()),
            contentAlignment = Alignment.Center
        ) {
            DeviceIcon(
                deviceAppIconKind(state),
                devicePrimaryText(),
                scaledDeviceIconSize(24.dp, 20.dp, 28.dp),
                2.2.dp
            )
        }
        // weight(1f) gives the name column only the width left after the icon and badge. Long
        // names and versions are ellipsized rather than pushing the state badge out of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(4.dp, 3.dp, 4.dp))
        ) {
            Text(
                state.effectiveDisplayName,
                color = devicePrimaryText(),
                fontSize = deviceTokens.listTextSize,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Blank or whitespace-only versions fall back to the "not declared" label. Otherwise
            // the version is prefixed untrimmed, so "1.2.0" shows as "版本 1.2.0".
            Text(
                state.packageVersion.ifBlank { null }?.let { "版本 $it" } ?: "版本未声明",
                color = deviceSecondaryText(),
                fontSize = deviceTokens.listCaptionSize,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Text(
            deviceAppStateTitle(state.state),
            color = tone,
            fontSize = deviceTokens.listCaptionSize,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .clip(CircleShape)
                .background(tone.copy(alpha = 0.12f))
                .padding(horizontal = 9.dp, vertical = 5.dp)
        )
    }
}
