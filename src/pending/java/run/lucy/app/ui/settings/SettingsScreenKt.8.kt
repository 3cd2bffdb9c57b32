/*
 * Builds two private Compose pieces for the settings screen: an account action button that
 * switches between a filled and an outlined look from one flag, and a title/value detail row split
 * into equal halves. Both draw their text through SingleLineFittedText with the same dense minimum
 * font size. Colours and sizes come from shared settings constants.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.ui.device.DeviceIconKind
import run.lucy.app.ui.device.DeviceIcon

/**
 * The whole rounded surface is clickable, and the filled flag picks both the background and the
 * content colour, so the icon and label always match each other.
 */
@Composable
private fun SettingsAccountActionButton(
    text: String,
    icon: DeviceIconKind,
    filled: Boolean,
    testTag: String,
    contentDescription: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Computed once so the icon tint and the label colour stay in step for either variant.
    val contentColor = if (filled) primaryActionContent else primaryText
    // Only the outlined variant adds a 1.dp border, drawn in the same 12.dp corner shape as the
    // clip so stroke and fill edges line up; the filled variant chains an empty Modifier instead.
    Row(
        modifier = modifier
            .height(SettingsPrimaryButtonHeight)
            .clip(RoundedCornerShape(12.dp))
            .background(if (filled) primaryActionFill else cardBackground)
            .then(
                if (filled) Modifier
                else Modifier.border(1.dp, settingsCardStroke, RoundedCornerShape(12.dp))
            )
            .clickable(onClick = onClick)
            .testTag(testTag)
            .semantics(mergeDescendants = false) {
                // With mergeDescendants false, the children keep their own semantics nodes, so
                // this explicit description and Button role label the button node itself.
                this.contentDescription = contentDescription
                role = Role.Button
            },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon size is passed through scaledSettingsIconSize rather than used raw.
        DeviceIcon(
            kind = icon,
            tint = contentColor,
            size = scaledSettingsIconSize(SettingsRowIconSize),
            strokeWidth = 2.1.dp
        )
        Spacer(Modifier.width(8.dp))
        SingleLineFittedText(
            text = text,
            fontSize = SettingsRowDetailSize,
            color = contentColor,
            weight = SettingsActionTextWeight,
            minFontSize = SettingsFittedDenseTextMinSize
        )
    }
}

@Composable
private fun BrainBalanceDetailRow(title: String, value: String) {
    // Both texts get weight 1f, so the title and value share the width equally, with a 10.dp gap
    // between them.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SingleLineFittedText(
            text = title,
            fontSize = 12.sp,
            color = secondaryText,
            modifier = Modifier.weight(1f),
            minFontSize = SettingsFittedDenseTextMinSize
        )
        Spacer(Modifier.width(10.dp))
        // The value is monospace and end-aligned, and it is the only one of the two texts with
        // ellipsize set.
        SingleLineFittedText(
            text = value,
            fontSize = 12.sp,
            color = secondaryText,
            modifier = Modifier.weight(1f),
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.End,
            minFontSize = SettingsFittedDenseTextMinSize,
            ellipsize = true
        )
    }
}

// Keeps only the date part (first ten characters) of a raw expiry value.
private fun formattedExpiryDate(value: String): String = value.take(10)
