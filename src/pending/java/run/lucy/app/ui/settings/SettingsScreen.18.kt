/*
 * Renders the brain-balance summary as two centred rows: a header row with a lightbulb icon and a
 * fixed label, and a value row showing state.balanceText. Everything is read from
 * SettingsScreenState, so the composable holds no state of its own. Tapping the value only reports
 * the tap through onToggleBalanceExpanded, and the caller must update isBalanceExpanded for the
 * accessibility description to change.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.ui.device.DeviceIcon
import run.lucy.app.ui.device.DeviceIconKind

/**
 * The modifier is applied only to the outer Column, so callers control the placement and size of
 * the whole summary but not the inner rows.
 */
@Composable
private fun AccountBalanceSummary(
    state: SettingsScreenState,
    onToggleBalanceExpanded: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DeviceIcon(
                kind = DeviceIconKind.FaLightbulb,
                tint = secondaryText,
                size = scaledSettingsIconSize(16.dp),
                strokeWidth = 2.dp,
            )
            // The 8.dp gap between icon and label matches the gap placed after the loading spinner
            // below, keeping both rows evenly spaced.
            Spacer(Modifier.width(8.dp))
            SingleLineFittedText(
                text = "脑力值",
                fontSize = 13.sp,
                color = secondaryText,
                weight = SettingsBodyTextWeight,
                minFontSize = SettingsFittedDenseTextMinSize,
            )
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spinner appears only in the Loading state and sits beside the text rather than
            // replacing it, so balanceText is rendered in every state.
            if (state.balanceState == BrainBalanceState.Loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = accentBlue,
                    strokeWidth = 1.8.dp,
                )
                Spacer(Modifier.width(8.dp))
            }
            // The value is clickable only when the state is Loaded, so taps during Loading or
            // Failed never reach onToggleBalanceExpanded. Failed dims the value to secondaryText,
            // while Loading and Loaded use primaryText.
            SingleLineFittedText(
                text = state.balanceText,
                fontSize = 28.sp,
                color = if (state.balanceState == BrainBalanceState.Failed) {
                    secondaryText
                } else {
                    primaryText
                },
                weight = SettingsTopBarTitleWeight,
                family = FontFamily.Monospace,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .widthIn(max = 220.dp)
                    .clickable(
                        enabled = state.balanceState == BrainBalanceState.Loaded,
                        onClick = onToggleBalanceExpanded,
                    )
                    .testTag("chatProfileBrainBalanceDetailToggle")
                    .semantics {
                        // The description names the action a tap will perform: the collapse
                        // wording when expanded and the expand wording otherwise.
                        contentDescription =
                            if (state.isBalanceExpanded) "收起脑力值明细" else "展开脑力值明细"
                    },
                minFontSize = 14.sp,
                fitted = true,
            )
        }
    }
}
