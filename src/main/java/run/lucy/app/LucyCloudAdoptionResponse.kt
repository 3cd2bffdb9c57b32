/*
 * Builds an adoption reply from a JSON object. Each field is filled by reading one snake_case key
 * through a lookup helper, and every field is nullable.
 */
package run.lucy.app

import org.json.JSONObject

data class LucyCloudAdoptionResponse(
    val userId: String?,
    val isFirstConnect: Boolean?,
    val alreadyAdopted: Boolean?,
    val rewardGranted: Boolean?,
    val rewardAmount: Long?,
    val channelUserKey: String?,
    val bootstrapMissionId: String?,
    val bootstrapStatus: String?,
) {
    companion object {
        /**
         * Every lookup passes the same context value. reward_amount is read as a Long, the three
         * flags as Booleans and the rest as strings, so one key's type alone decides which helper
         * is used.
         */
        fun fromJson(payload: JSONObject): LucyCloudAdoptionResponse {
            val context = ""
            return LucyCloudAdoptionResponse(
                userId = payload.optFlexibleStringOrNull("user_id", context),
                isFirstConnect = payload.optBooleanOrNull("is_first_connect", context),
                alreadyAdopted = payload.optBooleanOrNull("already_adopted", context),
                rewardGranted = payload.optBooleanOrNull("reward_granted", context),
                rewardAmount = payload.optLongFlexibleOrNull("reward_amount", context),
                channelUserKey = payload.optFlexibleStringOrNull("channel_user_key", context),
                bootstrapMissionId = payload.optFlexibleStringOrNull("bootstrap_mission_id", context),
                bootstrapStatus = payload.optFlexibleStringOrNull("bootstrap_status", context),
            )
        }
    }
}
