/*
 * Renders two small settings actions: a pill-shaped inline text control tinted with the
 * destructive color, and a dialog button that delegates to SettingsPillButton with a fixed height
 * and a minimum width. Both hold no state of their own, and their look depends only on their
 * arguments and the current appearance mode.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun SettingsInlineDangerAction(
    text: String,
    enabled: Boolean = true,
    testTag: String? = null,
    contentDescription: String? = null,
    onClick: () -> Unit,
) {
    val dangerousColor = getDestructiveColor()
    // The alpha is replaced rather than multiplied: 0.82 in dark appearance and 0.74 otherwise.
    val textColor = dangerousColor.copy(
        alpha = if (isDarkAppearance()) 0.82f else 0.74f,
    )
    // Clip comes before clickable so the press indication stays inside the pill, and padding comes
    // after it so the 8 by 6 dp inset is part of the touch target. The 999.dp corners make the box
    // a full pill at any height.
    Box(
        modifier = Modifier
            .heightIn(min = 36.dp)
            .clip(RoundedCornerShape(999.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            .then(
                if (contentDescription != null) {
                    // The Button role is always set, but a description is added only when the
                    // caller supplies one.
                    Modifier.semantics(mergeDescendants = false) {
                        this.contentDescription = contentDescription
                        role = Role.Button
                    }
                } else {
                    Modifier.semantics(mergeDescendants = false) {
                        role = Role.Button
                    }
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // When disabled, the alpha becomes 0.45 outright, which overrides the 0.82 or 0.74 chosen
        // above.
        SingleLineFittedText(
            text = text,
            fontSize = 12.sp,
            color = if (enabled) textColor else textColor.copy(alpha = 0.45f),
            fontWeight = FontWeight.Normal,
            maxSize = 17.sp,
            minSize = SettingsFittedDenseTextMinSize,
        )
    }
}

@Composable
private fun SettingsDialogActionButton(
    text: String,
    tone: SettingsButtonTone,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Any tone other than Neutral renders emphasized. The widthIn call is appended to the caller's
    // modifier, so these buttons stay at least 76 dp wide.
    SettingsPillButton(
        text = text,
        tone = tone,
        emphasized = tone != SettingsButtonTone.Neutral,
        modifier = modifier.widthIn(min = 76.dp),
        height = SettingsDialogButtonHeight,
        onClick = onClick,
    )
}
