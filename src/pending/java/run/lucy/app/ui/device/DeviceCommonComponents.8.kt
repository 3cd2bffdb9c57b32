/*
 * Builds a button-like device list row with a fixed-size icon frame, a 12dp gap and a one-line
 * title, all drawn in one shared content color. Sizes come from deviceTokens, and the click
 * handling, optional test tag and accessibility semantics all sit on the row's modifier chain.
 */
package run.lucy.app.ui.device

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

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
