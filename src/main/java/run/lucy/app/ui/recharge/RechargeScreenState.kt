/*
 * Immutable snapshot of the recharge state, built by RechargeStateHolder.currentState; a null
 * message means none is set.
 */
package run.lucy.app.ui.recharge

import run.lucy.app.CephalonRechargePreset
import run.lucy.app.PaymentMethod

internal data class RechargeScreenState(
    val presets: List<CephalonRechargePreset>,
    val selectedPresetId: String?,
    val selectedPaymentMethod: PaymentMethod,
    val isCreatingOrder: Boolean,
    val statusMessage: String?,
    val errorMessage: String?,
)
