/*
 * Parses a balance JSON payload. It first locates the object that holds the balances, then reads
 * the amounts under keys "1" and "4" as the permanent and gift balances, and sums them into the
 * visible balance. Recharge options are always the fixed Android presets with an empty second
 * list, whatever the payload contains.
 */
package run.lucy.app

import java.math.BigDecimal

import org.json.JSONObject

data class CephalonBrainBalance(
    val visibleBalance: String,
    val permanentBalance: String,
    val giftBalance: String,
    val giftValidityItems: List<CephalonGiftValidityItem>,
    val rechargeOptions: CephalonRechargeOptions
) {
    companion object {
        fun fromJson(payload: JSONObject, giftValidityItems: List<CephalonGiftValidityItem> = emptyList()): CephalonBrainBalance {
            val balances = resolveBalancePayload(payload)

            val permanentBalance = amountString(balances, "1")
            val giftBalance = amountString(balances, "4")
            // Amounts that cannot be parsed count as zero in the sum. For example, "10.50" plus
            // "2" gives 12.50, which prints as "12.5" once trailing zeros are stripped.
            val visibleBalance = (permanentBalance.toBigDecimalOrNull() ?: BigDecimal.ZERO)
                .add(giftBalance.toBigDecimalOrNull() ?: BigDecimal.ZERO)
                .stripTrailingZeros()
                .toPlainString()

            return CephalonBrainBalance(
                visibleBalance = visibleBalance,
                permanentBalance = permanentBalance,
                giftBalance = giftBalance,
                giftValidityItems = giftValidityItems,
                rechargeOptions = CephalonRechargeOptions(
                    CephalonRechargePreset.androidFixedPresets,
                    emptyList()
                )
            )
        }

        /**
         * Prefers a "balances" object, otherwise recurses into nested "data" objects, and falls
         * back to the current object.
         */
        private fun resolveBalancePayload(payload: JSONObject): JSONObject {
            payload.opt("balances")?.let { value ->
                if (value is JSONObject) return value
            }
            payload.opt("data")?.let { value ->
                if (value is JSONObject) return resolveBalancePayload(value)
            }
            return payload
        }

        private fun amountString(balances: JSONObject, key: String): String {
            // A missing key, a blank value or the text "null" yields "0". Object values go through
            // firstString over four field names and default to "0".
            val value = balances.opt(key) ?: return "0"
            return when (value) {
                is JSONObject -> value.firstString("usable", "available_balance", "balance", "amount") ?: "0"
                else -> value.toString().trim().takeIf { it.isNotEmpty() && it != "null" } ?: "0"
            }
        }
    }
}
