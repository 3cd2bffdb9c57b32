/*
 * Draws rounded, device-styled surfaces in Compose. The panel and the compact action use the same
 * chain of shadow, clip, card fill and a 1.dp border, all with one corner shape. Colours come from
 * the device theme helpers each time the composable runs. The action also handles clicks, sets a
 * test tag and button semantics, and sizes its height, icon and gap through the scaled-size
 * helpers.
 */
package run.lucy.app.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Device common components: the helper that gives the inactive switch its border colour,
// and the glass panel and compact action composables that draw device-styled surfaces.

@Composable
fun deviceInactiveSwitchBorder(): Color = if (deviceTokens.colors().primaryText == Color.White) Color.White.copy(alpha=0.28f) else deviceSeparator().copy(alpha=0.52f)

@Composable
fun DeviceGlassPanel(
    modifier: Modifier = Modifier,
    corner: Dp = deviceTokens.panelCorner,
    content: @Composable () -> Unit,
) {
    // Shadow comes before clip so it still draws outside the rounded outline. Clip comes before
    // background so the fill stays inside the corners. The border then draws on top using the same
    // shape.
    Box(
        modifier.shadow(deviceTokens.normalPanelShadowElevation, RoundedCornerShape(corner), ambientColor = deviceShadow(), spotColor = deviceShadow())
            .clip(RoundedCornerShape(corner))
            .background(deviceCardFill())
            .border(1.dp, deviceSoftStroke(), RoundedCornerShape(corner))
    ) { content() }
}

@Composable
fun DeviceCompactAction(title: String, icon: DeviceIconKind, testTag: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // One shape object is reused by shadow, clip and border, so their outlines always match.
    val shape = RoundedCornerShape(deviceTokens.compactActionCorner)
    // The height passes 40.dp as minimum and the token height as cap. Semantics set the title as
    // content description with the Button role, and mergeDescendants = false leaves the child
    // Text's semantics separate.
    Row(
        modifier.height(deviceTokens.compactActionHeight.scaledDeviceLayoutSize(minimum = 40.dp, cap = deviceTokens.compactActionHeight)).shadow(deviceTokens.normalPanelShadowElevation, shape, ambientColor = deviceShadow(), spotColor = deviceShadow()).clip(shape).background(deviceCardFill()).border(1.dp, deviceSoftStroke(), shape)
            .clickable(onClick = onClick).testTag(testTag).semantics(mergeDescendants = false) { contentDescription = title; role = Role.Button },
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically
    ) {
        DeviceIcon(icon, deviceNeutralIcon(), deviceTokens.primaryButtonIconSize.scaledDeviceIconSize(deviceTokens.primaryButtonIconSize, 20.dp), 2.2.dp)
        // The cap equals the base gap of 8.dp, with 6.dp as the minimum.
        Spacer(Modifier.width(8.dp.scaledDeviceLayoutSize(minimum = 6.dp, cap = 8.dp)))
        Text(title, color = devicePrimaryText(), fontSize = deviceTokens.primaryButtonTextSize, fontWeight = FontWeight.SemiBold)
    }
}
