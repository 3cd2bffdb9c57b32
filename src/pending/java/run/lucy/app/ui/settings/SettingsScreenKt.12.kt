/*
 * Provides three private building blocks for the settings screens: two card containers and a
 * section heading. Both cards are full-width columns that stack their content from the top and
 * align it to the start edge. Their colours come from theme getter calls made while composing, so
 * the cards follow the current theme.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.ui.LucyDesignTokens

// The theme colours (getCardBackground, getSecondaryText, getAppearanceMcpCard,
// getAppearanceMcpShadow) and the card constants (CardCornerRadius, AppearanceCardPadding,
// SettingsSectionTitleWeight) are declared elsewhere in this file.
@Composable
private fun AppearanceCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order matters here. The shadow comes first with clip = false, so it is drawn
    // outside the rounded bounds. The clip and background then share the 12dp shape, and padding
    // comes last so the content is inset inside the coloured area.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(
                elevation = 1.dp,
                shape = RoundedCornerShape(12.dp),
                clip = false,
                ambientColor = getAppearanceMcpShadow(),
                spotColor = getAppearanceMcpShadow(),
            )
            .clip(RoundedCornerShape(12.dp))
            .background(getAppearanceMcpCard())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) { content() }
}

/**
 * Has no shadow. Instead it draws a 1dp softStroke border with the same CardCornerRadius shape as
 * its clip, so the stroke follows the rounded edge.
 */
@Composable
private fun SettingsGlassCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(CardCornerRadius.dp))
            .background(getCardBackground())
            .border(1.dp, LucyDesignTokens.Device.colors().softStroke, RoundedCornerShape(CardCornerRadius.dp))
            .padding(AppearanceCardPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) { content() }
}

/**
 * Renders 13sp text in the secondary colour. It takes no modifier, so the caller's layout must
 * supply any spacing.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        color = getSecondaryText(),
        fontSize = 13.sp,
        fontWeight = SettingsSectionTitleWeight,
    )
}
