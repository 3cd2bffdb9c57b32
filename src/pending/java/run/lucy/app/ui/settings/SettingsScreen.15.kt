/*
 * Lays out the grouped-form look of the settings screen. FormSection stacks three parts inside a
 * margined column: an optional muted header, a rounded, shadowed and bordered card, and an
 * optional fainter footer. The card runs the caller's rows in a ColumnScope. FormDivider draws the
 * thin separators placed between those rows. Colors come from the shared values secondaryText,
 * cardBackground, settingsCardShadow, settingsCardStroke and separatorColor.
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val SettingsIconButtonHitSize = 44.dp
private val SettingsSectionHeaderTopSpacing = 18.dp
private val SettingsSectionHeaderBottomSpacing = 7.dp
private val SettingsSectionTitleWeight = FontWeight.SemiBold
/**
 * Kept as a plain Int and turned into dp at each RoundedCornerShape, so the shadow, clip and
 * border all share one 16.dp radius.
 */
private val SettingsRootCardCornerRadius = 16
private val CardHorizontalMargin = 16.dp

@Composable
private fun FormSection(
    header: String? = null,
    footer: String? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // The top padding puts 18.dp above every section, which spaces out stacked sections. In the
    // card's modifier chain, shadow comes before clip so the shadow is not clipped away. Clip then
    // comes before background so the fill follows the corners.
    Column(
        modifier = Modifier
            .padding(horizontal = CardHorizontalMargin)
            .padding(top = SettingsSectionHeaderTopSpacing),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // With a null header, the Text and its 7.dp bottom gap are skipped, so the card sits
        // directly under the 18.dp top spacing.
        if (header != null) {
            Text(
                text = header,
                modifier = Modifier.padding(start = 4.dp, bottom = SettingsSectionHeaderBottomSpacing),
                color = secondaryText,
                fontSize = 14.sp,
                fontWeight = SettingsSectionTitleWeight
            )
        }

        // Rounded card holding the section rows
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(
                    elevation = 1.dp,
                    shape = RoundedCornerShape(SettingsRootCardCornerRadius.dp),
                    ambientColor = settingsCardShadow,
                    spotColor = settingsCardShadow
                )
                .clip(RoundedCornerShape(SettingsRootCardCornerRadius.dp))
                .background(color = cardBackground)
                .border(
                    width = 1.dp,
                    color = settingsCardStroke,
                    shape = RoundedCornerShape(SettingsRootCardCornerRadius.dp)
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content
        )

        if (footer != null) {
            // The footer sits 8.dp below the card, at 60% alpha. Its 4.dp start inset matches the
            // header's.
            Text(
                text = footer,
                modifier = Modifier.padding(start = 4.dp, top = 8.dp),
                color = secondaryText.copy(alpha = 0.6f),
                fontSize = 12.sp
            )
        }
    }
}

/**
 * The defaults give a full-width 0.7.dp line. Passing indent lets the separator start where row
 * content starts.
 */
@Composable
private fun FormDivider(
    indent: Dp = 0.dp,
    endIndent: Dp = 0.dp,
    thickness: Dp = 0.7.dp
) {
    // The line is shortened by padding inside the full width, not by setting a width.
    HorizontalDivider(
        modifier = Modifier.padding(start = indent, end = endIndent),
        thickness = thickness,
        color = separatorColor
    )
}
