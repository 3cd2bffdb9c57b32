/*
 * Builds two private settings composables: a pill toggle whose label, icon and accessibility
 * description all follow one expanded flag, and a card that wraps the brain-power content. The
 * toggle holds no state, so the caller must flip expanded inside onClick. The card forwards its
 * state and four callbacks unchanged.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.ui.device.DeviceIcon
import run.lucy.app.ui.device.DeviceIconKind

// Pill-shaped toggle that expands or collapses the account list.
@Composable
private fun SettingsCollapseButton(
    expanded: Boolean,
    onClick: () -> Unit,
) {
    // Modifier order matters: clip comes before background and clickable so the fill and touch
    // ripple stay inside the pill, and padding comes after clickable so the whole 32dp area is
    // tappable. A 999dp radius is more than half the height, so both ends become full semicircles.
    Row(
        modifier = Modifier
            .height(32.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(getTertiaryFill())
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 0.dp)
            .testTag("chatSettingsToggleAccountListButton")
            .semantics {
                // The description switches with expanded, so screen readers announce the action
                // the next tap will perform.
                contentDescription = if (expanded) "收起账号列表" else "展开账号列表"
                role = Role.Button
            },
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Label and icon both swap on expanded, pairing the collapse wording with ExpandLess and
        // the account wording with ChevronDown.
        SingleLineFittedText(
            text = if (expanded) "收起" else "账号",
            style = 14.sp,
            color = getSecondaryText(),
            lineHeight = 20.sp,
            minFontSize = SettingsFittedDenseTextMinSize,
        )
        // The icon size goes through scaledSettingsIconSize, so the 18dp base is not a fixed size.
        DeviceIcon(
            kind = if (expanded) DeviceIconKind.ExpandLess else DeviceIconKind.ChevronDown,
            tint = getSecondaryText(),
            size = scaledSettingsIconSize(18.dp),
            strokeWidth = 2.dp,
        )
    }
}

@Composable
private fun SettingsBrainPowerCard(
    state: SettingsScreenState,
    onToggleBalanceExpanded: () -> Unit,
    onRefreshBalance: () -> Unit,
    onOpenModelUsageRecords: () -> Unit,
    onOpenRecharge: () -> Unit,
) {
    SettingsCard(padding = 12.dp) {
        // The callbacks are passed by name, so their order here can differ from the content's
        // parameter order.
        SettingsBrainPowerCardContent(
            state = state,
            onRefreshBalance = onRefreshBalance,
            onToggleBalanceExpanded = onToggleBalanceExpanded,
            onOpenModelUsageRecords = onOpenModelUsageRecords,
            onOpenRecharge = onOpenRecharge,
        )
    }
}
