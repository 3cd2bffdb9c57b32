/*
 * Composable pieces of the settings screen's brain balance area: an error row with a retry pill, a
 * details card built from SettingsScreenState, and a two-button action bar for usage records and
 * recharge. All three are stateless; callers pass in the state and callbacks, and taps only invoke
 * those callbacks. Each container carries a test tag so UI tests can find it regardless of text.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.formattedBrainBalance
import run.lucy.app.ui.device.DeviceIconKind

/**
 * Shown when the balance cannot be loaded; onRetry is passed straight to the pill button, so any
 * reload logic belongs to the caller.
 */
@Composable
private fun BrainBalanceErrorRow(
    message: String,
    onRetry: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("chatProfileBrainBalanceError"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Weight 1f gives the message all width left after the spacer and button, so a long
        // message wraps onto more lines instead of pushing the retry button out of the row.
        Text(
            text = message,
            modifier = Modifier.weight(1f),
            color = getSecondaryText(),
            fontSize = 12.sp,
            lineHeight = 16.sp,
        )
        Spacer(Modifier.width(10.dp))
        SettingsPillButton(
            text = "重试",
            testTag = "chatProfileBrainBalanceRetryButton",
            contentDescription = "重试获取脑力值",
            onClick = onRetry,
        )
    }
}

@Composable
private fun BrainBalanceDetails(state: SettingsScreenState) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(getCardBackground().copy(alpha = if (isDarkAppearance()) 0.55f else 0.72f))
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .testTag("chatProfileBrainBalanceDetails"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        BrainBalanceDetailRow(label = "永久脑力值", value = state.permanentBalance)
        BrainBalanceDetailRow(label = "赠送脑力值", value = state.giftBalance)
        // An empty list still yields one validity row with a placeholder value, so the card always
        // has at least three rows.
        if (state.giftValidityItems.isEmpty()) {
            BrainBalanceDetailRow(label = "赠送有效期", value = "暂无")
        } else {
            // Only the first three gift validity entries are shown.
            state.giftValidityItems.take(3).forEach { item ->
                BrainBalanceDetailRow(
                    label = "赠送 ${formattedBrainBalance(item.amount)}",
                    value = formattedExpiryDate(item.expiredAt),
                )
            }
        }
    }
}

@Composable
private fun AccountBalanceActionBar(
    onOpenModelUsageRecords: () -> Unit,
    onOpenRecharge: () -> Unit,
) {
    // Both buttons get weight 1f, so they split the width left after SettingsBalanceActionGap into
    // equal halves.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(SettingsBalanceActionGap),
        verticalAlignment = Alignment.Top,
    ) {
        SettingsAccountActionButton(
            label = "流水",
            kind = DeviceIconKind.Clock,
            isPrimary = false,
            testTag = "chatProfileModelUsageRecordsRow",
            contentDescription = "模型消耗流水",
            onClick = onOpenModelUsageRecords,
            modifier = Modifier.weight(1f),
        )
        // Only this button passes isPrimary = true, which sets recharge apart from the records
        // button.
        SettingsAccountActionButton(
            label = "充值",
            kind = DeviceIconKind.Add,
            isPrimary = true,
            testTag = "chatProfileRechargeButton",
            contentDescription = "充值脑力值",
            onClick = onOpenRecharge,
            modifier = Modifier.weight(1f),
        )
    }
}
