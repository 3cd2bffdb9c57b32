package run.lucy.app.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws a status header plus up to two checks; an empty check list leaves only the header.
 */
@Composable
private fun DeviceAppHealthPanel(state: DeviceAppHealthState) {
    val color = deviceAppHealthColor(state.status)
    // The background is the status color at 8% alpha, so tint and icon always share one status
    // color.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(color.copy(alpha = 0.08f))
            .padding(scaledDeviceLayoutSize(horizontal = 12.dp, vertical = 10.dp, compactHorizontal = 12.dp)),
        verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(8.dp, 7.dp, 8.dp)),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DeviceIcon(
                kind = deviceAppHealthIcon(state.status),
                color = color,
                size = scaledDeviceIconSize(15.dp, 14.dp, compact = 17.dp),
                strokeWidth = 2.1.dp,
            )
            // A blank or whitespace-only message falls back to the status title, so the header
            // never shows empty text.
            Text(
                text = state.message.takeIf { it.isNotBlank() } ?: deviceAppHealthTitle(state.status),
                color = devicePrimaryText(),
                fontSize = deviceTokens.listCaptionSize,
                lineHeight = 17.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f),
            )
        }
        // Only the first two checks are shown.
        state.checks.take(2).forEach { check ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Weights 0.8 and 1.2 split the row 40/60 between id and message; the id stays on
                // one line, cut with an ellipsis.
                Text(
                    text = check.checkId,
                    color = deviceSecondaryText(),
                    fontSize = deviceTokens.listCaption2Size,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(0.8f),
                )
                // The message may wrap to two lines and is right-aligned against the panel's end
                // edge.
                Text(
                    text = check.message,
                    color = deviceSecondaryText(),
                    fontSize = deviceTokens.listCaption2Size,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.End,
                    modifier = Modifier.weight(1.2f),
                )
            }
        }
    }
}
