/*
 * Draws the recharge overlay from a RechargeScreenState and reports each tap through a callback.
 * Presets appear as a three-column grid of selectable cards, and payment methods as a radio list
 * built from every PaymentMethod entry. Below them come the amount summary, optional status and
 * error lines, and the pay button. The selected preset is looked up by id on each composition. The
 * single isCreatingOrder flag disables every control and puts a spinner on the button.
 */
package run.lucy.app.ui.recharge

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import run.lucy.app.CephalonRechargePreset
import run.lucy.app.PaymentMethod
import run.lucy.app.ui.LucyDesignTokens

/**
 * The recharge page that LucyNavGraph shows as an overlay: the fixed presets with their gift, the
 * payment method, and the submit button. It only draws [state] and reports choices; the order, the
 * payment launch and the polling run in RechargeStateHolder. While an order is being created the
 * choices and close are disabled, as the holder ignores them then.
 */
@Composable
internal fun RechargeScreen(
    state: RechargeScreenState,
    onSelectPreset: (String) -> Unit,
    onSelectPaymentMethod: (PaymentMethod) -> Unit,
    onSubmitRechargeOrder: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A selectedPresetId that matches no preset, or is null, gives null here, which hides the
    // summary and disables the pay button.
    val selectedPreset = state.presets.firstOrNull { it.id == state.selectedPresetId }
    // One flag shared by the close button, the preset cards, the payment rows and the pay button.
    val enabled = !state.isCreatingOrder
    Column(
        modifier = modifier
            .background(LucyDesignTokens.background)
            .verticalScroll(rememberScrollState())
            .padding(LucyDesignTokens.pagePadding),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(
                text = "充值脑力值",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                color = LucyDesignTokens.primaryText,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onClose, enabled = enabled) {
                Text(text = "关闭", color = LucyDesignTokens.secondaryText)
            }
        }

        RechargeSectionTitle("充值金额")
        // Splits the presets into rows of three; for example, 7 presets give rows of 3, 3 and 1.
        state.presets.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                row.forEach { preset ->
                    RechargePresetCard(
                        preset = preset,
                        selected = preset.id == state.selectedPresetId,
                        enabled = enabled,
                        onClick = { onSelectPreset(preset.id) },
                        modifier = Modifier.weight(1f),
                    )
                }
                // Pads a short last row with weighted spacers, so a lone card keeps a third of the
                // width instead of stretching across. A row of 1 gets 2 spacers and a full row
                // gets none.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }

        RechargeSectionTitle("支付方式")
        // The whole row is the selectable target with the radio-button role, so a tap on the label
        // also selects the method. The methods appear in enum declaration order.
        PaymentMethod.entries.forEach { method ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(LucyDesignTokens.controlHeight)
                    .selectable(
                        selected = method == state.selectedPaymentMethod,
                        enabled = enabled,
                        role = Role.RadioButton,
                        onClick = { onSelectPaymentMethod(method) },
                    ),
            ) {
                // A null onClick leaves the tap to the row's selectable modifier, so the selection
                // is not handled twice.
                RadioButton(selected = method == state.selectedPaymentMethod, onClick = null, enabled = enabled)
                Spacer(Modifier.size(8.dp))
                Text(text = method.displayName, color = LucyDesignTokens.primaryText)
            }
        }

        // Shown only when a preset matches. The yuan price and the total credited come from the
        // preset's own formatted text.
        if (selectedPreset != null) {
            Text(
                text = "应付 ¥${selectedPreset.yuanAmountText}，到账 ${selectedPreset.formattedTotalCepAmount} 脑力值",
                style = MaterialTheme.typography.bodyMedium,
                color = LucyDesignTokens.secondaryText,
            )
        }
        // Status and error are independent and can both appear; only the error uses the
        // destructive colour.
        state.statusMessage?.let {
            Text(text = it, style = MaterialTheme.typography.bodyMedium, color = LucyDesignTokens.primaryText)
        }
        state.errorMessage?.let {
            Text(text = it, style = MaterialTheme.typography.bodyMedium, color = LucyDesignTokens.destructive)
        }

        // Needs both an idle holder and a matched preset.
        Button(
            onClick = onSubmitRechargeOrder,
            enabled = enabled && selectedPreset != null,
            shape = RoundedCornerShape(LucyDesignTokens.controlRadius),
            colors = ButtonDefaults.buttonColors(
                containerColor = LucyDesignTokens.primaryText,
                contentColor = LucyDesignTokens.surface,
            ),
            modifier = Modifier
                .fillMaxWidth()
                .height(LucyDesignTokens.controlHeight),
        ) {
            // While the order is being created, a small spinner goes in front of the unchanged
            // label, and the button is already disabled by enabled.
            if (state.isCreatingOrder) {
                CircularProgressIndicator(
                    strokeWidth = 2.dp,
                    color = LucyDesignTokens.surface,
                    modifier = Modifier.size(16.dp),
                )
                Spacer(Modifier.size(8.dp))
            }
            Text(text = "立即支付")
        }
    }
}

/**
 * A small grey heading above each section.
 */
@Composable
private fun RechargeSectionTitle(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleSmall,
        color = LucyDesignTokens.secondaryText,
    )
}

/** One preset: the price, the total credited and, when the preset has one, its gift. */
@Composable
private fun RechargePresetCard(
    preset: CephalonRechargePreset,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A selected card gets the field fill and a 2dp border in the primary text colour; an
    // unselected one gets the surface fill and a 1dp stroke. The selectable modifier is added
    // after the passed modifier, which carries the row weight, so the whole card is the tap
    // target.
    Surface(
        shape = RoundedCornerShape(LucyDesignTokens.compactRadius),
        color = if (selected) LucyDesignTokens.field else LucyDesignTokens.surface,
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) LucyDesignTokens.primaryText else LucyDesignTokens.stroke),
        modifier = modifier.selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onClick),
    ) {
        Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 10.dp)) {
            Text(
                text = "¥${preset.yuanAmountText}",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = LucyDesignTokens.primaryText,
            )
            Text(
                text = "${preset.formattedTotalCepAmount} 脑力值",
                style = MaterialTheme.typography.bodySmall,
                color = LucyDesignTokens.secondaryText,
            )
            // A gift amount of zero or less hides this line; otherwise it shows the gift and its
            // percentage.
            if (preset.giftCepAmount > 0) {
                Text(
                    text = "赠送 ${preset.formattedGiftCepAmount}（${preset.giftPercent}%）",
                    style = MaterialTheme.typography.labelSmall,
                    color = LucyDesignTokens.destructive,
                )
            }
        }
    }
}
