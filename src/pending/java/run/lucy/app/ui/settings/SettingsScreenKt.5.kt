/*
 * Renders the brain-power card body from a SettingsScreenState snapshot, deriving every visual
 * choice from balanceState and isBalanceExpanded and keeping no state of its own. User actions
 * leave only through the four callbacks, so the caller owns flipping the expanded flag, retrying
 * and navigation. The balance text is always drawn: a spinner comes before it while Loading, an
 * error row follows it when Failed, and the details animate in only when the balance is Loaded and
 * expanded.
 */
package run.lucy.app.ui.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.ui.device.DeviceIconKind

// Content of the brain-power card on the settings screen: the balance line, its loading and
// error states, the expandable details and the two account action buttons.
@Composable
internal fun SettingsBrainPowerCardContent(
    state: SettingsScreenState,
    onRetry: () -> Unit,
    onToggleDetails: () -> Unit,
    onUsageRecordsClick: () -> Unit,
    onRechargeClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("chatProfileBrainBalanceValue"),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = "脑力值余额",
                color = getSecondaryText(),
                fontSize = 13.sp,
                fontWeight = SettingsSectionTitleWeight,
                lineHeight = 18.sp,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The spinner and its 8 dp spacer appear only in the Loading state, but
                // balanceText is still drawn beside them, so the state must supply text for every
                // balance state.
                if (state.balanceState == BrainBalanceState.Loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = getAccentBlue(),
                        strokeWidth = 1.8.dp,
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                }
                // weight(1f) gives the text whatever row width the spinner leaves. The click is
                // enabled only when the balance is Loaded, so taps while Loading or Failed do
                // nothing and the details can't be opened without data.
                SingleLineFittedText(
                    text = state.balanceText,
                    size = 24.sp,
                    color = if (state.balanceState == BrainBalanceState.Failed) getSecondaryText() else getPrimaryText(),
                    modifier = Modifier
                        .weight(1f)
                        .clickable(
                            enabled = state.balanceState == BrainBalanceState.Loaded,
                            onClick = onToggleDetails,
                        )
                        .testTag("chatProfileBrainBalanceDetailToggle")
                        .semantics(mergeDescendants = false) {
                            // The spoken description follows isBalanceExpanded, so accessibility
                            // services announce the collapse action while the details are open and
                            // the expand action while they are closed.
                            contentDescription = if (state.isBalanceExpanded) {
                                "收起脑力值明细"
                            } else {
                                "展开脑力值明细"
                            }
                        },
                    weight = FontWeight.Bold,
                    maxSize = 32.sp,
                    minSize = 14.sp,
                )
            }
            if (state.balanceState == BrainBalanceState.Failed) {
                // A null balanceErrorMessage falls back to a fixed generic message, and onRetry is
                // passed straight through, so the retry logic lives with the caller.
                BrainBalanceErrorRow(
                    message = state.balanceErrorMessage ?: "脑力值暂时无法获取，请稍后重试。",
                    onRetry = onRetry,
                )
            }
            // Both conditions are required. If the balance goes back to Loading or Failed while
            // isBalanceExpanded stays true, the details shrink away, and they reappear once Loaded
            // again without the caller resetting the flag.
            AnimatedVisibility(
                visible = state.isBalanceExpanded && state.balanceState == BrainBalanceState.Loaded,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut(),
            ) {
                Column(modifier = Modifier.padding(top = 8.dp)) {
                    BrainBalanceDetails(state = state)
                }
            }
        }
        // Each button gets weight(1f), so the two split the width evenly after the 12 dp gap;
        // Alignment.Top lines up their tops if their heights differ.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            SettingsAccountActionButton(
                title = "流水",
                kind = DeviceIconKind.History,
                highlighted = false,
                tag = "chatProfileModelUsageRecordsRow",
                description = "模型消耗流水",
                modifier = Modifier.weight(1f),
                onClick = onUsageRecordsClick,
            )
            // This is the only action button passed highlighted = true; it sits beside the records
            // button, which is not highlighted.
            SettingsAccountActionButton(
                title = "充值",
                kind = DeviceIconKind.AddCircle,
                highlighted = true,
                tag = "chatProfileRechargeButton",
                description = "充值脑力值",
                modifier = Modifier.weight(1f),
                onClick = onRechargeClick,
            )
        }
    }
}
