/*
 * Renders one tappable primary action button in Compose. The size modifiers are combined first,
 * then the Row adds height, rounded clip, fill, click handling, an optional test tag and button
 * semantics. Inside sits either a spinner or an icon, then a gap, then the label. The enabled flag
 * switches the fill, click handling and content colors together.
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Primary blue button: full-width or sized, with an optional leading icon or
// progress spinner before its label, styled from the device theme tokens.
@Composable
fun DeviceBlueButton(
    title: String,
    icon: DeviceIconKind?,
    onClick: () -> Unit,
    width: Dp? = null,
    fillMaxWidth: Boolean = false,
    enabled: Boolean = true,
    showsProgress: Boolean = false,
    testTag: String? = null,
) {
    val tokens = deviceTokens
    val shape = RoundedCornerShape(tokens.primaryButtonCorner)
    // If both are set, fillMaxWidth comes first and fixes the incoming width constraint, so the
    // later explicit width cannot narrow it.
    val widthModifier = when {
        fillMaxWidth -> Modifier.fillMaxWidth()
        else -> Modifier
    }.then(if (width != null) Modifier.width(width) else Modifier)

    // Clipping comes before background and clickable, so both the fill and the touch ripple follow
    // the rounded shape. The semantics use the title as the content description, so it is read as
    // a button with its label.
    Row(
        modifier = widthModifier
            .height(scaledDeviceLayoutSize(tokens.primaryButtonHeight, 42.dp, tokens.primaryButtonHeight))
            .clip(shape)
            .background(if (enabled) devicePrimaryActionFill() else deviceDisabledFill())
            .clickable(enabled = enabled, onClick = onClick)
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            .semantics { contentDescription = title; role = Role.Button },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // The spinner wins over the icon: when showsProgress is true, a given icon is not drawn.
        if (showsProgress) {
            CircularProgressIndicator(
                modifier = Modifier.size(scaledDeviceIconSize(18.dp, 16.dp, 18.dp)),
                color = if (enabled) devicePrimaryActionContent() else deviceSecondaryText(),
                strokeWidth = 2.dp,
            )
        } else if (icon != null) {
            DeviceIcon(
                kind = icon,
                tint = if (enabled) {
                    devicePrimaryActionContent()
                } else {
                    // Disabled content uses secondary text at 55% alpha, matching the label color
                    // below so icon and text dim together.
                    deviceSecondaryText().copy(alpha = 0.55f)
                },
                size = scaledDeviceIconSize(
                    tokens.primaryButtonIconSize,
                    tokens.primaryButtonIconSize,
                    20.dp
                ),
                strokeWidth = 2.3f.dp,
            )
        }
        // The gap appears only when a spinner or icon leads; otherwise the label is centered
        // alone.
        if (icon != null || showsProgress) {
            Spacer(Modifier.width(scaledDeviceLayoutSize(8.dp, 6.dp, 8.dp)))
        }
        Text(
            text = title,
            color = if (enabled) {
                devicePrimaryActionContent()
            } else {
                deviceSecondaryText().copy(alpha = 0.55f)
            },
            fontSize = tokens.primaryButtonTextSize,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
