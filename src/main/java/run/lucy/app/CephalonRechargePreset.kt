/*
 * Describes a fixed recharge tier with a price label, the paid amount and the total credited. The
 * bonus and its percentage are derived from these on each read. Formatted amounts use the device's
 * default locale.
 */
package run.lucy.app

import java.text.NumberFormat
import java.util.Locale
import kotlin.math.max

data class CephalonRechargePreset(
    val id: String,
    val yuanAmountText: String,
    val payCepAmount: Int,
    val totalCepAmount: Int,
) {
    /**
     * Clamped at zero, so a total below the paid amount never gives a negative bonus.
     */
    val giftCepAmount: Int
        get() = max(totalCepAmount - payCepAmount, 0)

    /**
     * Integer division truncates, and a zero paid amount returns 0 instead of dividing by zero.
     * For example, 28,000 paid and 28,840 total give an 840 bonus, and 84,000 / 28,000 = 3
     * percent.
     */
    val giftPercent: Int
        get() = if (payCepAmount > 0) (giftCepAmount * 100) / payCepAmount else 0

    val formattedTotalCepAmount: String
        get() = NumberFormat.getNumberInstance(Locale.getDefault()).format(totalCepAmount)

    val formattedGiftCepAmount: String
        get() = NumberFormat.getNumberInstance(Locale.getDefault()).format(giftCepAmount)

    companion object {
        // The first tier has equal paid and total amounts, so its bonus and percentage are both 0.
        val androidFixedPresets: List<CephalonRechargePreset> = listOf(
            CephalonRechargePreset("android-9_9", "9.9", 7_000, 7_000),
            CephalonRechargePreset("android-39_9", "39.9", 28_000, 28_840),
            CephalonRechargePreset("android-69_9", "69.9", 49_000, 50_470),
            CephalonRechargePreset("android-99", "99", 70_000, 72_100),
            CephalonRechargePreset("android-299", "299", 210_000, 220_500),
            CephalonRechargePreset("android-499", "499", 350_000, 367_500),
            CephalonRechargePreset("android-699", "699", 490_000, 529_200),
            CephalonRechargePreset("android-899", "899", 630_000, 680_400),
            CephalonRechargePreset("android-999", "999", 700_000, 756_000),
        )
    }
}
