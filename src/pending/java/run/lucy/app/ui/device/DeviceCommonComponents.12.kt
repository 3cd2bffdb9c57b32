/*
 * Renders step cards for device connectivity screens as full-width panels inset by the shared
 * horizontal padding, each with a semibold heading over a caption-sized line. One card has a fixed
 * heading and an error-dependent message color, while the other takes its heading and subtitle as
 * parameters and places caller content below them.
 */
package run.lucy.app.ui.device

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The heading is fixed, and isError changes only the message color, never the layout.
 */
@Composable
fun NearbyBindingAutomaticStatusCard(
    text: String,
    isError: Boolean
) {
    DeviceGlassPanel(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = deviceHorizontalPadding)
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "3. 自动绑定",
                color = devicePrimaryText(),
                fontSize = deviceTokens.listTextSize,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = text,
                color = if (isError) deviceDestructive() else deviceSecondaryText(),
                fontSize = deviceTokens.listCaptionSize,
                lineHeight = 16.sp
            )
        }
    }
}

/**
 * The content lambda runs in ColumnScope, so callers can use weight or align on their children.
 */
@Composable
fun ConnectivityStepCard(
    title: String,
    subtitle: String,
    content: @Composable ColumnScope.() -> Unit
) {
    DeviceGlassPanel(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = deviceHorizontalPadding)
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(deviceBindingContentSpacing),
            horizontalAlignment = Alignment.Start
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = title,
                    color = devicePrimaryText(),
                    fontSize = deviceTokens.listTextSize,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = subtitle,
                    color = deviceSecondaryText(),
                    fontSize = deviceTokens.listCaptionSize,
                    lineHeight = 16.sp
                )
            }
            // Content is emitted last, so it always sits below the header; an empty lambda leaves
            // only the header.
            content()
        }
    }
}
