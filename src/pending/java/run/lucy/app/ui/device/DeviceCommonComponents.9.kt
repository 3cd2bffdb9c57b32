/*
 * Two Compose buttons for device screens, each drawn as a clipped, filled container whose colors
 * and click handling both follow one enabled flag. When disabled, the fill switches to
 * deviceDisabledFill, the content uses deviceSecondaryText at 55% alpha, and clickable(enabled =
 * false) ignores taps while onClick stays attached. Sizes, corners and text sizes come from
 * deviceTokens.
 */
package run.lucy.app.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Fixed-size submit button whose title serves as both the visible label and the accessibility
 * description, so a screen reader speaks exactly the shown text; tests locate it by the test tag
 * below, so renaming that tag breaks them.
 */
@Composable
internal fun DeviceSubmitButton(title: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .height(deviceTokens.activationSubmitHeight)
            .width(deviceTokens.activationSubmitWidth)
            .clip(RoundedCornerShape(deviceTokens.activationSubmitCorner))
            .background(if (enabled) deviceAccent() else deviceDisabledFill())
            .clickable(enabled = enabled, onClick = onClick)
            .testTag("chatSettingsManualBindSubmitButton")
            .semantics {
                contentDescription = title
                role = Role.Button
            },
        contentAlignment = Alignment.Center
    ) {
        Text(
            title,
            color = if (enabled) Color.White else deviceSecondaryText().copy(alpha = 0.55f),
            fontSize = deviceTokens.listTextSize,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Pill-shaped button with a fixed 40 dp height, whose width follows its icon, gap and label.
 */
@Composable
internal fun DeviceClipboardButton(enabled: Boolean, onClick: () -> Unit) {
    // Modifier order matters here: clip comes before background and clickable, so both the fill
    // and the press ripple are rounded. Padding comes last, so it sits inside the tappable, tinted
    // area.
    Row(
        modifier = Modifier
            .height(40.dp)
            .clip(RoundedCornerShape(deviceTokens.primaryButtonCorner))
            .background(
                if (enabled) {
                    deviceAccent().copy(alpha = 0.28f)
                } else {
                    deviceDisabledFill()
                }
            )
            .clickable(enabled = enabled, onClick = onClick)
            .testTag("chatSettingsDeviceClaimClipboardButton")
            .semantics {
                // The same fixed string is also the visible label below, so change both together.
                contentDescription = "\u7c98\u8d34"
                role = Role.Button
            }
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon and the label share one tint so they always match. When enabled, this is the
        // full accent, while the fill behind them uses the accent at 28% alpha.
        val tint = if (enabled) deviceAccent() else deviceSecondaryText().copy(alpha = 0.55f)
        DeviceIcon(
            kind = DeviceIconKind.Clipboard,
            tint = tint,
            size = scaledDeviceIconSize(
                base = deviceTokens.primaryButtonIconSize,
                reference = deviceTokens.primaryButtonIconSize,
                maximum = 20.dp
            ),
            strokeWidth = 2.2.dp
        )
        Spacer(
            Modifier.width(
                scaledDeviceLayoutSize(
                    base = 8.dp,
                    minimum = 6.dp,
                    maximum = 8.dp
                )
            )
        )
        Text(
            "\u7c98\u8d34",
            color = tint,
            fontSize = deviceTokens.primaryButtonTextSize,
            fontWeight = FontWeight.SemiBold
        )
    }
}
