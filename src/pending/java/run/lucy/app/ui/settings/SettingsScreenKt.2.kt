/*
 * Draws the fixed-height top bar of the account-closure page, with a back control pinned left, a
 * single-line title centered, and a close control pinned right. One `enabled` flag gates both
 * controls' clicks and switches their tint from accent blue to secondary text at 45% alpha. The
 * private size, text-floor and weight values at the end set the bar's height, hit areas and title
 * styling.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.ui.device.DeviceIcon
import run.lucy.app.ui.device.DeviceIconKind

// This file shows part of the SettingsScreenKt class: the account closure top bar and the
// shared styling values it draws with. The members used here are declared in other parts:
//   private fun getPageBackground(): Color
//   fun getPrimaryText(): Color
//   fun getSecondaryText(): Color
//   fun getAccentBlue(): Color
//   private fun scaledSettingsIconSize(size: Dp): Dp
//   private fun SingleLineFittedText(text: String, fontSize: TextUnit, color: Color, modifier: Modifier?, fontWeight: FontWeight?, fontFamily: FontFamily?, textAlign: TextAlign?, maxFontSize: TextUnit, minFontSize: TextUnit, dense: Boolean)

// Top bar with a back button on the left, the centered title and a close button on the right.
@Composable
private fun AccountClosureTopBar(
    onBack: () -> Unit,
    onClose: () -> Unit,
    enabled: Boolean,
) {
    // The 8dp horizontal padding insets both pinned controls from the screen edges and narrows the
    // area the centered title is laid out in.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(SettingsTopBarHeight)
            .background(getPageBackground())
            .padding(horizontal = 8.dp),
    ) {
        // The whole row is one click target, so tapping either the chevron or the label calls
        // onBack. Clip comes before clickable so the ripple stays inside the pill shape, and the
        // 6dp padding after clickable lies inside the touch area.
        Row(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .height(SettingsIconButtonHitSize)
                .clip(RoundedCornerShape(999.dp))
                .clickable(enabled = enabled, onClick = onBack)
                .padding(horizontal = 6.dp)
                .testTag("chatSettingsAccountClosureBackButton")
                .semantics(mergeDescendants = false) {
                    // An explicit description and button role label this row for accessibility,
                    // with mergeDescendants left false.
                    contentDescription = "返回账户与设置"
                    role = Role.Button
                },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // This tint expression is repeated for the label and the close icon, so a change to
            // the disabled look must be made in all three places.
            DeviceIcon(
                kind = DeviceIconKind.ChevronLeft,
                tint = if (enabled) getAccentBlue() else getSecondaryText().copy(alpha = 0.45f),
                size = scaledSettingsIconSize(24.dp),
                strokeWidth = 2.4.dp,
            )
            // The label is fitted on one line with a 22sp ceiling and a floor of
            // SettingsFittedDenseTextMinSize.
            SingleLineFittedText(
                text = "账户与设置",
                maxFontSize = 22.sp,
                minFontSize = SettingsFittedDenseTextMinSize,
                color = if (enabled) getAccentBlue() else getSecondaryText().copy(alpha = 0.45f),
                fontSize = 16.sp,
            )
        }
        // The 112dp side padding keeps the centered title clear of both controls. For example, a
        // 360dp-wide bar leaves 344dp after its 8dp padding, and 120dp after this padding, and
        // dense fitting shrinks the title to that width.
        SingleLineFittedText(
            text = "注销账号",
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .padding(horizontal = 112.dp),
            color = getPrimaryText(),
            fontSize = 18.sp,
            fontWeight = SettingsTopBarTitleWeight,
            textAlign = TextAlign.Center,
            dense = true,
        )
        // A square hit area clipped to a circle gives the close control a round ripple of the same
        // size as the back row's height.
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .size(SettingsIconButtonHitSize)
                .clip(CircleShape)
                .clickable(enabled = enabled, onClick = onClose)
                .testTag("chatSettingsAccountClosureCloseButton")
                .semantics(mergeDescendants = false) {
                    contentDescription = "关闭注销账号"
                    role = Role.Button
                },
            contentAlignment = Alignment.Center,
        ) {
            DeviceIcon(
                kind = DeviceIconKind.Close,
                tint = if (enabled) getAccentBlue() else getSecondaryText().copy(alpha = 0.45f),
                size = scaledSettingsIconSize(24.dp),
                strokeWidth = 2.4.dp,
            )
        }
    }
}

/**
 * The bar's own height, which has to hold the SettingsIconButtonHitSize controls.
 */
private val SettingsTopBarHeight = 56.dp

/**
 * Back and close controls share the header hit size, so changing it resizes both.
 */
private val SettingsIconButtonHitSize = HeaderControlHitSize

private val SettingsFittedTextMinSize = 10.sp

/**
 * The dense floor equals the regular 10sp floor, so dense and non-dense fitting never shrink text
 * below the same size.
 */
private val SettingsFittedDenseTextMinSize = SettingsFittedTextMinSize
private val SettingsTopBarTitleWeight = FontWeight.Normal
