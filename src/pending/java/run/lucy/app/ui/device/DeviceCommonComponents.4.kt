/*
 * Draws a full-width, rounded, dark button whose centered title can be led by a spinner or an
 * icon. The `enabled` flag switches the colors and turns off the click, and all sizes and colors
 * come from `deviceTokens` and the device color helpers.
 */
package run.lucy.app.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/**
 * When `showsProgress` is true, the spinner replaces any `icon` that was passed, and `textSize`
 * defaults to the shared list text size.
 */
@Composable
fun DeviceBlackButton(
    title: String,
    onClick: () -> Unit,
    testTag: String? = null,
    enabled: Boolean = true,
    icon: DeviceIconKind? = null,
    showsProgress: Boolean = false,
    textSize: TextUnit = deviceTokens.listTextSize,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(scaledDeviceLayoutSize(deviceTokens.blackButtonHeight, 44.dp, deviceTokens.blackButtonHeight))
            .clip(RoundedCornerShape(deviceTokens.blackButtonCorner))
            .background(if (enabled) devicePrimaryText() else deviceDisabledFill())
            .clickable(enabled = enabled, onClick = onClick)
            .then(if (testTag == null) Modifier else Modifier.testTag(testTag))
            .semantics {
                // The title becomes the accessible label of the whole row, and the explicit button
                // role marks the clickable `Row` as a button.
                contentDescription = title
                role = Role.Button
            },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner is checked first, so with `showsProgress = true` and `icon = Dog` only the
        // spinner is drawn.
        if (showsProgress) {
            CircularProgressIndicator(
                modifier = Modifier.size(scaledDeviceIconSize(18.dp, 16.dp, 18.dp)),
                color = if (enabled) deviceCardFill() else deviceSecondaryText(),
                strokeWidth = 2.dp,
            )
        } else if (icon != null) {
            DeviceIcon(icon, if (enabled) deviceCardFill() else deviceSecondaryText().copy(alpha = 0.55f), scaledDeviceIconSize(deviceTokens.primaryButtonIconSize, deviceTokens.primaryButtonIconSize, 20.dp), 2.3.dp)
        }
        // The gap appears only when a spinner or icon precedes the title; with neither, the title
        // sits alone in the center.
        if (icon != null || showsProgress) Spacer(Modifier.width(scaledDeviceLayoutSize(8.dp, 6.dp, 8.dp)))
        // When disabled, the title uses secondary text at 0.55 alpha, matching the icon.
        Text(title, color = if (enabled) deviceCardFill() else deviceSecondaryText().copy(alpha = 0.55f), fontSize = textSize, fontWeight = FontWeight.SemiBold)
    }
}
