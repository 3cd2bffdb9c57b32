/*
 * Builds two settings controls from one recipe: a clickable container whose semantics are set by
 * hand as a button, with its text drawn by SingleLineFittedText so long labels shrink toward
 * SettingsFittedDenseTextMinSize instead of wrapping. Colors and icon sizes come from the theme
 * getters and scaledSettingsIconSize during composition, so both controls follow the current theme
 * and scale.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.ui.device.DeviceIcon
import run.lucy.app.ui.device.DeviceIconKind

// Two composables for settings rows: a navigation row with an optional icon, title, detail
// and chevron, and the logout button.
//
// Used here, declared elsewhere in this file:
//   val SettingsRowHeight: Dp
//   val SettingsRowTitleSize: TextUnit
//   val SettingsRowDetailSize: TextUnit
//   val SettingsFittedDenseTextMinSize: TextUnit
//   val SettingsRowTitleWeight: FontWeight
//   @Composable fun getPrimaryText(): Color
//   @Composable fun getSecondaryText(): Color
//   @Composable fun getDestructiveColor(): Color
//   @Composable fun getSettingsChevronColor(): Color
//   @Composable fun scaledSettingsIconSize(size: Dp): Dp
//   @Composable fun SingleLineFittedText(text: String, fontSize: TextUnit, color: Color, modifier: Modifier, weight: FontWeight?, family: FontFamily?, align: TextAlign?, lineHeight: TextUnit, minFontSize: TextUnit, lockInnerBrush: Boolean)

@Composable
private fun SettingsServerNavigationRow(
    title: String,
    kind: DeviceIconKind? = null,
    detail: String = "",
    testTag: String = "",
    showChevron: Boolean = true,
    onClick: () -> Unit
) {
    // clickable comes before padding, so the full row height and the 16.dp side insets all respond
    // to taps. The test tag is added only when testTag is non-empty, so the empty default leaves
    // the row untagged.
    Row(
        Modifier
            .fillMaxWidth()
            .height(SettingsRowHeight)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp)
            .then(if (testTag.isNotEmpty()) Modifier.testTag(testTag) else Modifier)
            .semantics(mergeDescendants = false) {
                // The spoken label joins title and detail with a full-width colon, so title "A"
                // with detail "B" reads "A：B". A blank or whitespace-only detail falls back to the
                // title alone, which matches the check that hides the detail text.
                contentDescription = if (detail.isBlank()) title else "$title：$detail"
                role = Role.Button
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no kind, the icon and its spacer are skipped together, so the title starts right at
        // the 16.dp padding.
        if (kind != null) {
            DeviceIcon(
                kind = kind,
                tint = getPrimaryText(),
                size = scaledSettingsIconSize(20.dp),
                strokeWidth = 2.dp
            )
            Spacer(Modifier.width(16.dp))
        }
        // The title and the detail each take weight 1f, so when both show they split the free
        // width equally. Without a detail, the title takes all of it.
        SingleLineFittedText(
            title,
            SettingsRowTitleSize,
            getPrimaryText(),
            Modifier.weight(1f),
            weight = SettingsRowTitleWeight,
            lineHeight = 24.sp,
            minFontSize = SettingsFittedDenseTextMinSize
        )
        if (detail.isNotBlank()) {
            Spacer(Modifier.width(8.dp))
            // The detail is end-aligned, so it sits against the chevron or the right padding.
            SingleLineFittedText(
                detail,
                SettingsRowDetailSize,
                getSecondaryText(),
                Modifier.weight(1f),
                align = TextAlign.End,
                lineHeight = 20.sp,
                minFontSize = SettingsFittedDenseTextMinSize,
                lockInnerBrush = true
            )
        }
        // Hiding the chevron also drops its 12.dp spacer, so the last text then ends at the right
        // padding.
        if (showChevron) {
            Spacer(Modifier.width(12.dp))
            DeviceIcon(
                kind = DeviceIconKind.FaChevronRight,
                tint = getSettingsChevronColor(),
                size = scaledSettingsIconSize(14.dp),
                strokeWidth = 2.1.dp
            )
        }
    }
}

@Composable
private fun SettingsLogoutButton(onClick: () -> Unit) {
    // The 999.dp radius is more than half the 44.dp height, so the corners clamp into a full pill.
    // clip comes before clickable so the ripple stays inside the pill. The border uses the
    // destructive color at 30% alpha.
    Box(
        Modifier
            .height(44.dp)
            .clip(RoundedCornerShape(999.dp))
            .border(1.dp, getDestructiveColor().copy(alpha = 0.30f), RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 48.dp)
            .testTag("chatProfileLogoutButton")
            .semantics(mergeDescendants = false) {
                // This is the same fixed string as the visible label, so screen readers announce
                // exactly what is shown.
                contentDescription = "退出登录"
                role = Role.Button
            },
        contentAlignment = Alignment.Center
    ) {
        SingleLineFittedText(
            "退出登录",
            SettingsRowTitleSize,
            getDestructiveColor(),
            weight = SettingsRowTitleWeight,
            lineHeight = 24.sp,
            minFontSize = SettingsFittedDenseTextMinSize
        )
    }
}
