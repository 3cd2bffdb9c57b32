/*
 * Draws two styled pieces of device-screen UI, a full-width caption card and a divider, taking
 * colors, sizes and elevation from the shared device tokens and helpers.
 */
package run.lucy.app.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun DeviceTextCard(text: String, modifier: Modifier = Modifier) {
    // One shape serves the shadow, clip and border, so all three follow the same rounded outline.
    val shape = RoundedCornerShape(deviceTokens.panelCorner)
    // The modifier order matters: the shadow comes before the clip so it is not cut off, the fill
    // follows the clip so it takes the rounded shape, and the padding comes last to inset the text
    // inside the border.
    Text(
        text = text,
        modifier = modifier
            .fillMaxWidth()

            .shadow(deviceTokens.normalPanelShadowElevation, shape, ambientColor = deviceShadow(), spotColor = deviceShadow())
            .clip(shape)
            .background(deviceCardFill())
            .border(1.dp, deviceTokens.colors().cardStroke, shape)
            .padding(12.dp),
        color = deviceSecondaryText(),
        fontSize = deviceTokens.listCaptionSize,
        fontWeight = FontWeight.Medium,
        lineHeight = 16.sp
    )
}

@Composable
fun DeviceDivider(startPadding: Dp = 0.dp) {
    // The start padding shortens the line from its start edge only, and the default of zero spans
    // the full width.
    HorizontalDivider(
        modifier = Modifier.padding(start = startPadding),
        thickness = deviceTokens.dividerThickness,
        color = deviceSeparator()
    )
}
