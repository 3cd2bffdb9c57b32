package run.lucy.app.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
private fun DeviceAppInfoRows(state: DeviceAppRecordState) {
    // The clip comes before the background so the fill is cut to the 14.dp rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(deviceSecondaryControlFill()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        DeviceAppInfoRow("应用 ID", state.appId)
        DeviceDivider(deviceTokens.listRowHorizontalPadding)
        DeviceAppInfoRow("应用包 ID", state.packageId)
        DeviceDivider(deviceTokens.listRowHorizontalPadding)
        DeviceAppInfoRow("来源", state.sourceLabel)
        // The divider is drawn inside the let so it appears only when the optional row follows. A
        // null value leaves no dangling divider.
        state.lastOperation?.let { operation ->
            DeviceDivider(deviceTokens.listRowHorizontalPadding)
            DeviceAppInfoRow("最近操作", deviceAppOperationTitle(operation))
        }
        state.updatedAtMilliseconds?.let { timeMs ->
            DeviceDivider(deviceTokens.listRowHorizontalPadding)
            DeviceAppInfoRow("更新时间", formatDeviceAppTimestamp(timeMs))
        }
    }
}

@Composable
private fun DeviceAppInfoRow(title: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = deviceTokens.listRowHorizontalPadding,
                vertical = scaledDeviceLayoutSize(10.dp, 8.dp, 10.dp)
            ),
        horizontalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(10.dp, 8.dp, 10.dp)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 86.dp title width lines up every value column across rows. Longer titles are
        // cut to one line with an ellipsis.
        Text(
            text = title,
            modifier = Modifier.width(86.dp),
            color = devicePrimaryText(),
            fontSize = deviceTokens.listCaptionSize,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // weight(1f) gives the value all width left after the title and spacing. It stays
        // end-aligned on one line, truncating instead of wrapping.
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = deviceSecondaryText(),
            fontSize = deviceTokens.listCaptionSize,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
