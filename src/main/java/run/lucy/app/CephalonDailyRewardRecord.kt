/*
 * Stores one day's reward outcome as JSON and reads it back. toJson and fromJson use the same
 * snake_case keys, so a round trip keeps every field. Only day_identifier is required to be
 * present and non-blank.
 */
package run.lucy.app

import org.json.JSONException
import org.json.JSONObject

data class CephalonDailyRewardRecord(
    val dayIdentifier: String,
    val granted: Boolean,
    val rewardAmount: Long,
    val handledAtMilliseconds: Long,
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject =
        JSONObject()
            .put("day_identifier", dayIdentifier)
            .put("granted", granted)
            .put("reward_amount", rewardAmount)
            .put("handled_at_ms", handledAtMilliseconds)

    companion object {
        fun fromJson(payload: JSONObject): CephalonDailyRewardRecord =
            CephalonDailyRewardRecord(
                dayIdentifier = payload.requiredNonBlankString("day_identifier", "每日奖励记录"),
                granted = payload.optBooleanOrNull("granted", "每日奖励记录") == true,
                rewardAmount = payload.optLongOrNull("reward_amount", "每日奖励记录") ?: 0L,
                handledAtMilliseconds = payload.optLongOrNull("handled_at_ms", "每日奖励记录") ?: 0L,
            )
    }
}
