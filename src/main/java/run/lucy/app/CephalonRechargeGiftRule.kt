/*
 * Holds one recharge gift rule: a CEP lower and upper bound with a gift percent.
 */
package run.lucy.app

data class CephalonRechargeGiftRule(
    val id: String,
    val lowerBoundCep: Int,
    val upperBoundCep: Int,
    val giftPercent: Int
)
