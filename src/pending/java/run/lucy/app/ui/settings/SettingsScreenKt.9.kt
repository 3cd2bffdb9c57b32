/*
 * Draws the fixed 56dp top bar for the model usage records page, with a back button that calls
 * onBack, a title and a bottom divider. Inside the Row, a 44dp back target and a 44dp spacer flank
 * the title, which takes the width left between them. Colors and the title weight come from
 * private file-level values.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.ui.device.DeviceIcon
import run.lucy.app.ui.device.DeviceIconKind

// Top bar of the model usage records page: back button, centered title and bottom divider.
@Composable
private fun ModelUsageTopBar(
    onBack: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(ModelUsageBackground),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 8dp offset moves only where the back target is drawn, not its layout slot. The
            // box is drawn from 8dp instead of 16dp, so the 20dp chevron, centered with 12dp on
            // each side, starts 20dp from the edge.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .offset(x = (-8).dp)
                    .clickable(onClick = onBack)
                    .testTag("chatProfileModelUsageRecordsBackButton")
                    .semantics(mergeDescendants = false) {
                        contentDescription = "返回模型消耗记录"
                        role = Role.Button
                    },
                contentAlignment = Alignment.Center,
            ) {
                DeviceIcon(
                    kind = DeviceIconKind.ChevronLeft,
                    color = ModelUsageOnSurface,
                    size = 20.dp,
                    strokeWidth = 2.4.dp,
                )
            }
            // weight(1f) gives the title the width left after the two 44dp side items. On a 360dp
            // bar this is 360 − 32 − 88 = 240dp, and longer text is cut to one line ending in an
            // ellipsis.
            Text(
                text = "模型消耗记录",
                modifier = Modifier.weight(1f),
                color = ModelUsageOnSurface,
                fontSize = 18.sp,
                fontWeight = SettingsTopBarTitleWeight,
                textAlign = TextAlign.Center,
                lineHeight = 24.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // This spacer matches the back target's width, so the centered title sits at the bar's
            // true center.
            Spacer(modifier = Modifier.width(44.dp))
        }
        // As a second child of the outer Box, the divider is drawn over the bar's bottom edge and
        // adds no height.
        HorizontalDivider(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth(),
            thickness = 0.7.dp,
            color = ModelUsageOutlineVariant,
        )
    }
}

private val ModelUsageBackground = Color(0xFFF7F9FB)
private val ModelUsageOnSurface = Color(0xFF191C1E)
private val SettingsTopBarTitleWeight = FontWeight.SemiBold
