package run.lucy.app.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Header row of a device detail: an icon tile, the title and its value.
@Composable
private fun DeviceDetailIconHeader(
    iconKind: DeviceIconKind,
    title: String,
    value: String,
    testTag: String,
) {
    // The description joins title and value, so screen readers announce the row as one item. The
    // test tag and minimum height are applied before padding, so they cover the whole row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .testTag(testTag)
            .semantics { contentDescription = "$title：$value" }
            .padding(
                horizontal = deviceTokens.listRowHorizontalPadding,
                vertical = scaledDeviceLayoutSize(12.dp, 10.dp, 12.dp),
            ),
        horizontalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(12.dp, 10.dp, 12.dp)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clip comes before background so the fill takes the rounded corners.
        Box(
            modifier = Modifier
                .size(scaledDeviceIconSize(36.dp, 34.dp, 38.dp))
                .clip(RoundedCornerShape(12.dp))
                .background(deviceSecondaryControlFill()),
            contentAlignment = Alignment.Center,
        ) {
            DeviceIcon(
                iconKind,
                devicePrimaryText(),
                scaledDeviceIconSize(19.dp, 18.dp, 20.dp),
                2.2.dp,
            )
        }
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = devicePrimaryText(),
            fontSize = deviceTokens.listTextSize,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // Weights 1 and 0.82 split the width left after the icon tile about 55/45 between title
        // and value. For example, 182dp left gives the title 100dp and the value 82dp. Both
        // ellipsize on one line, so a long value never pushes the title out.
        Text(
            text = value,
            modifier = Modifier.weight(0.82f),
            color = deviceSecondaryText(),
            fontSize = deviceTokens.listValueTextSize,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
