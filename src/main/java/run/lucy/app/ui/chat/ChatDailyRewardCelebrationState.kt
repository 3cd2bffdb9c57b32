/*
 * Holds the numeric values behind a daily reward celebration: previous balance, reward amount and
 * final balance.
 */
package run.lucy.app.ui.chat

data class ChatDailyRewardCelebrationState(
    val previousBalance: Long,
    val rewardAmount: Long,
    val finalBalance: Long,
)
