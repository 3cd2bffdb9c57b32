/*
 * Draws a rounded, clickable settings button whose colors come from a tone and a filled flag, with
 * one or two single-line text labels and an optional icon. The modifier chain is built first and
 * then handed to a Row that lays out the children. The enabled flag drives both click handling and
 * the dimming of every colored piece.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.ui.device.DeviceIcon
import run.lucy.app.ui.device.DeviceIconKind

// Pill-shaped action button: an optional leading label, a main label and an optional
// trailing device icon in a centred row. Background and content are dimmed when disabled.
@Composable
private fun SettingsPillButton(
    text: String,
    tone: SettingsButtonTone = SettingsButtonTone.Accent,
    filled: Boolean = false,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    height: Dp = SettingsPillButtonHeight,
    testTag: String? = null,
    contentDescription: String? = null,
    leadingText: String? = null,
    trailingIcon: DeviceIconKind? = null,
    onClick: () -> Unit,
) {
    // The pair is read as background first and content second; swapping them would invert the fill
    // and label colors.
    val colors = settingsButtonColors(tone, filled)
    val backgroundColor = colors.first
    val contentColor = colors.second
    val labelColor = if (enabled) {
        contentColor
    } else {
        // A disabled label keeps its hue and drops to alpha 0.45, while the background uses 0.55,
        // so an opaque label becomes fainter than its fill.
        contentColor.copy(alpha = 0.45f)
    }
    // Order matters here: clip comes before background and clickable, so the fill and the press
    // indication both follow the rounded corners. Padding comes after clickable, so taps on the
    // padded edge still count. Vertical padding is zero, so the content is centred within the
    // fixed height.
    val buttonModifier = modifier
        .height(height)
        .clip(RoundedCornerShape(SettingsPillButtonCorner))
        .background(if (enabled) backgroundColor else backgroundColor.copy(alpha = 0.55f))
        .clickable(enabled = enabled, onClick = onClick)
        .padding(horizontal = SettingsPillButtonHorizontalPadding, vertical = 0.dp)
        .then(if (testTag == null) Modifier else Modifier.testTag(testTag))
        .then(
            if (contentDescription == null) {
                Modifier
            } else {
                // With mergeDescendants false, the description is set on this node only, and the
                // child text nodes keep their own semantics.
                Modifier.semantics(mergeDescendants = false) { this.contentDescription = contentDescription }
            },
        )

    Row(
        modifier = buttonModifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The leading label is drawn at 14sp, larger than the 12sp main label, with a 4dp gap
        // between them.
        if (leadingText != null) {
            SingleLineFittedText(
                text = leadingText,
                style = SettingsActionTextWeight,
                color = labelColor,
                textSize = 14.sp,
                minimumTextSize = SettingsFittedDenseTextMinSize,
            )
            Spacer(modifier = Modifier.width(4.dp))
        }
        SingleLineFittedText(
            text = text,
            style = SettingsActionTextWeight,
            color = labelColor,
            textSize = 12.sp,
            minimumTextSize = SettingsFittedDenseTextMinSize,
        )
        if (trailingIcon != null) {
            Spacer(modifier = Modifier.width(4.dp))
            // The tint uses labelColor, so the icon dims together with the text when the button is
            // disabled.
            DeviceIcon(
                kind = trailingIcon,
                tint = labelColor,
                size = scaledSettingsIconSize(AccountToggleChevronIconSize),
                strokeWidth = 2.1.dp,
            )
        }
    }
}
