/*
 * Pairs the recharge presets list with the gift rules list.
 */
package run.lucy.app

data class CephalonRechargeOptions(
    val presets: List<CephalonRechargePreset>,
    val giftRules: List<CephalonRechargeGiftRule>
)
