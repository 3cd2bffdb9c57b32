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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Lists the grants a device app requires, each marked as approved, denied or still open,
// with its declared reason and, when present, the capability it belongs to.
@Composable
private fun DeviceAppGrantReviewPanel(state: DeviceAppRecordState) {
    val requiredGrants = state.grantReview.requiredGrants
    // With no required grants the whole panel is skipped, including its title, rather than showing
    // an empty box.
    if (requiredGrants.isEmpty()) return
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(deviceSecondaryControlFill())
                .testTag("chatSettingsDeviceAppGrantReviewPanel")
                .padding(horizontal = deviceTokens.listRowHorizontalPadding, vertical = scaledDeviceLayoutSize(12.dp, 10.dp, 12.dp)),
        verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(9.dp, 8.dp, 10.dp)),
    ) {
        Text(
            text = "权限审查",
            color = devicePrimaryText(),
            fontSize = deviceTokens.listTextSize,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        requiredGrants.forEach { requiredGrant ->
            // Grant names in the review lists are matched trimmed and case-insensitively.
            val approved = state.grantReview.approvedGrants.any { it.trim().equals(requiredGrant.grant, ignoreCase = true) }
            val denied = state.grantReview.deniedGrants.any { it.trim().equals(requiredGrant.grant, ignoreCase = true) }
            val icon =
                    when {
                        // Approval is checked before denial, so a grant that appears in both lists
                        // is shown as approved, never as denied.
                        approved -> DeviceIconKind.CheckCircle
                        denied -> DeviceIconKind.Warning
                        else -> DeviceIconKind.EmptyCircle
                    }
            // The tint follows the same order as the icon, so the icon and its colour always agree
            // for each of the three states.
            val tint =
                    when {
                        approved -> deviceSuccess()
                        denied -> deviceDestructive()
                        else -> deviceSecondaryText()
                    }
            // Top alignment keeps the icon level with the grant name when the reason wraps.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(8.dp, 7.dp, 8.dp)),
            ) {
                DeviceIcon(
                    kind = icon,
                    color = tint,
                    size = scaledDeviceIconSize(16.dp, 15.dp, 18.dp),
                    strokeWidth = 2.1.dp,
                )
                // The weight gives the text the width left after the icon, so long text ellipsizes
                // or wraps instead of pushing the row wider.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // A middle ellipsis keeps both the start and the end of a long grant name
                    // visible.
                    Text(
                        text = requiredGrant.grant,
                        color = devicePrimaryText(),
                        fontSize = deviceTokens.listCaptionSize,
                        fontWeight = FontWeight.Medium,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1,
                        overflow = TextOverflow.MiddleEllipsis,
                    )
                    // The reason may wrap to several lines, and a blank reason gets a fixed
                    // fallback text so the row never has an empty line.
                    Text(
                        text = requiredGrant.reason.takeIf { it.isNotBlank() } ?: "设备端未声明用途。",
                        color = deviceSecondaryText(),
                        fontSize = deviceTokens.listCaption2Size,
                        lineHeight = 15.sp,
                    )
                    // A null and a blank capability id are treated alike; in both cases the row
                    // has no third line.
                    requiredGrant.capabilityId?.takeIf { it.isNotBlank() }?.let {
                        Text(
                            text = it,
                            color = deviceSecondaryText().copy(alpha = 0.78f),
                            fontSize = deviceTokens.listCaption2Size,
                            fontFamily = FontFamily.Monospace,
                            maxLines = 1,
                            overflow = TextOverflow.MiddleEllipsis,
                        )
                    }
                }
            }
        }
    }
}
