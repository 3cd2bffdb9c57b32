/*
 * Holds claimDailyReward's outcome; rewardAmount is 0 when the response omits it.
 */
package run.lucy.app

data class CephalonDailyRewardClaimResult(
    val granted: Boolean,
    val rewardAmount: Long,
)
