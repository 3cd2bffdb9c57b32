/*
 * Draws one tappable settings row: an optional leading icon, a title that shrinks to fit a single
 * line, an optional right-aligned detail and an optional chevron. The private constants supply the
 * default sizes. Every icon size passes through scaledSettingsIconSize before it is drawn.
 * Accessibility reads the whole row as a single button whose description joins the title and the
 * detail.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.ui.device.DeviceIconKind
import run.lucy.app.ui.device.DeviceIcon

private val SettingsRowIconFrameSize = 24.dp

private val SettingsRowIconSize = 18.dp

private val SettingsRowChevronIconSize = 17.dp

private val SettingsRowIconTextGap = 9.dp

private val SettingsRowHorizontalPadding = 0.dp

private val SettingsRowHeight = 45.dp

private val SettingsRowTitleSize = 16.sp

private val SettingsRowDetailSize = 15.sp

private val SettingsNavigationDetailSpacing = 8.dp

/**
 * The title's weight is 1f, so the two texts split the width left after the fixed children at 1 :
 * 0.92. For example, 192dp splits into about 100dp for the title and 92dp for the detail.
 */
private val SettingsNavigationDetailWeight = 0.92f

private val SettingsFittedDenseTextMinSize = 10.sp

private val SettingsRowTitleWeight = FontWeight.SemiBold

@Composable
private fun FormNavigationRow(
    title: String,
    icon: DeviceIconKind? = null,
    detail: String = "",
    titleColor: Color = primaryText,
    titleWeight: FontWeight = SettingsRowTitleWeight,
    showChevron: Boolean = true,
    height: Dp = SettingsRowHeight,
    outerHorizontalInset: Dp = 0.dp,
    horizontalPadding: Dp = SettingsRowHorizontalPadding,
    iconTextGap: Dp = SettingsRowIconTextGap,
    iconFrameSize: Dp = SettingsRowIconFrameSize,
    iconSize: Dp = SettingsRowIconSize,
    testTag: String = "",
    onClick: () -> Unit = {},
) {
    // Modifier order matters here. outerHorizontalInset comes before clickable, so the inset lies
    // outside the touch and ripple area. horizontalPadding comes after clickable, so that padding
    // stays inside the tappable area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = outerHorizontalInset)
            .height(height)
            .clickable(onClick = onClick)
            .padding(horizontal = horizontalPadding)
            .then(if (testTag.isNotEmpty()) Modifier.testTag(testTag) else Modifier)
            .semantics {
                // The description joins the two parts with a full-width colon. A detail made only
                // of spaces is left out here, yet the check further down still draws it.
                contentDescription = if (detail.isNotBlank()) "$title：$detail" else title
                role = Role.Button
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no icon, the frame box and its gap are both skipped, so the title starts right at
        // the padding edge.
        if (icon != null) {
            Box(
                modifier = Modifier.size(scaledSettingsIconSize(base = iconFrameSize)),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The icon only takes the destructive color when the title uses it.
                DeviceIcon(
                    kind = icon,
                    color = if (titleColor == destructiveColor) destructiveColor else settingsMenuIconColor,
                    size = scaledSettingsIconSize(base = iconSize),
                    strokeWidth = 2.dp,
                )
            }
            Spacer(modifier = Modifier.width(iconTextGap))
        }
        // Weight 1f lets the title take the free width. The fitted text shrinks from 16sp down to
        // no less than 10sp.
        SingleLineFittedText(
            text = title,
            maxFontSize = SettingsRowTitleSize,
            color = titleColor,
            modifier = Modifier.weight(1f),
            fontWeight = titleWeight,
            minFontSize = SettingsFittedDenseTextMinSize,
        )
        if (detail.isNotEmpty()) {
            Spacer(modifier = Modifier.width(SettingsNavigationDetailSpacing))
            // Only the detail passes allowEllipsis = true, so a long detail can be cut off with an
            // ellipsis at the minimum size.
            SingleLineFittedText(
                text = detail,
                maxFontSize = SettingsRowDetailSize,
                color = secondaryText,
                modifier = Modifier.weight(SettingsNavigationDetailWeight),
                textAlign = TextAlign.End,
                minFontSize = SettingsFittedDenseTextMinSize,
                allowEllipsis = true,
            )
        }
        if (showChevron) {
            // This gap uses the fixed SettingsRowIconTextGap constant, not the iconTextGap
            // parameter. Changing iconTextGap moves only the leading icon.
            Spacer(modifier = Modifier.width(SettingsRowIconTextGap))
            DeviceIcon(
                kind = DeviceIconKind.FaChevronRight,
                color = settingsChevronColor,
                size = scaledSettingsIconSize(base = SettingsRowChevronIconSize),
                strokeWidth = 2.1.dp,
            )
        }
    }
}
