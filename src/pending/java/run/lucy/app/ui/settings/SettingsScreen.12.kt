/*
 * Compose building blocks for a settings screen: a rounded, shadowed card that lays out its
 * children in a column, a section header text, and the container and content colour pair for a
 * button. The colour pair is chosen from a tone plus a filled or unfilled variant. All colours
 * come from theme getter functions at composition time.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.Pair

@Composable
private fun SettingsCard(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = SettingsRootCardCornerRadius.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    // The same cornerRadius shape is passed to shadow, clip and border so the shadow, background
    // and stroke outlines line up; changing one alone would misalign the edges.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(
                elevation = 1.dp,
                shape = RoundedCornerShape(cornerRadius),
                ambientColor = getSettingsCardShadow(),
                spotColor = getSettingsCardShadow()
            )
            .clip(RoundedCornerShape(cornerRadius))
            .background(getCardBackground())
            .border(
                1.dp,
                getSettingsCardStroke(),
                RoundedCornerShape(cornerRadius)
            ),
        content = content
    )
}

@Composable
private fun SettingsSectionHeader(
    text: String,
    topSpacing: Dp = SettingsSectionHeaderTopSpacing
) {
    // The 4.dp start inset and the top spacing are applied only to the text; callers can shrink
    // topSpacing, for example for a first header.
    Text(
        text = text,
        fontSize = 14.sp,
        color = getSecondaryText(),
        fontWeight = SettingsSectionTitleWeight,
        modifier = Modifier.padding(
            start = 4.dp,
            top = topSpacing,
            bottom = SettingsSectionHeaderBottomSpacing
        )
    )
}

// Container and content colours for a settings button of the given tone.
@Composable
private fun settingsButtonColors(
    tone: SettingsButtonTone,
    filled: Boolean
): Pair<Color, Color> = when (tone) {
    SettingsButtonTone.Accent -> {
        // Unfilled accent swaps to the tertiary fill with primary text rather than a tinted
        // accent.
        if (filled) {
            getPrimaryActionFill() to getPrimaryActionContent()
        } else {
            getTertiaryFill() to getPrimaryText()
        }
    }
    SettingsButtonTone.Destructive -> {
        val destructive = getDestructiveColor()
        // Unfilled gives the destructive colour at 12% alpha behind full-strength destructive
        // text; filled gives the solid colour with white text.
        val fill = if (filled) destructive else destructive.copy(alpha = 0.12f)
        fill to if (filled) Color.White else destructive
    }
    SettingsButtonTone.Neutral -> {
        // Neutral fills are translucent overlays, white on dark (0.12 filled, 0.07 unfilled) and
        // black on light (0.08, 0.05); text is primary either way.
        val fill = if (isDarkAppearance()) {
            Color.White.copy(alpha = if (filled) 0.12f else 0.07f)
        } else {
            Color.Black.copy(alpha = if (filled) 0.08f else 0.05f)
        }
        fill to getPrimaryText()
    }
    // Plain ignores filled and always yields a transparent container.
    SettingsButtonTone.Plain -> {
        Color.Transparent to getPrimaryText()
    }
}
