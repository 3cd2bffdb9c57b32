/*
 * Holds the three display strings for a daily reward celebration: visible balance, reward and
 * final balance.
 */
package run.lucy.app.ui.chat

data class ChatDailyRewardCelebrationLabels(
    val visibleBalanceLabel: String,
    val rewardLabel: String,
    val finalBalanceLabel: String,
)
