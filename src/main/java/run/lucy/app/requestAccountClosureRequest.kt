/*
 * Submits a closure request verified by a phone code, then fetches the profile again and returns
 * it only when its status is ToClose.
 */
package run.lucy.app

import java.io.IOException
import org.json.JSONObject

internal suspend fun CephalonClient.requestAccountClosureRequest(
    phone: String,
    areaCode: String,
    code: String,
    tokenType: String,
    accessToken: String,
): CephalonProfile {
    val body = JSONObject()
        .put("phone", phone)
        .put("area_code", areaCode)
        .put("code", code.trim())
        .put("way", "phone_code")
        .put("app_type", "lucy")
    // The reply is not used; ACCOUNT_CLOSE_SUCCESSFUL_BUSINESS_CODES are passed as accepted codes.
    perform(
        path = "/v1/user/close",
        method = "PUT",
        body = body,
        authorization = "$tokenType $accessToken",
        acceptedBusinessCodes = ACCOUNT_CLOSE_SUCCESSFUL_BUSINESS_CODES,
    )
    // The status comes from this new fetch, not from the closure reply.
    val profile = fetchProfileAllowingClosed(
        accessToken = accessToken,
        tokenType = tokenType,
    )
    // After a closure request the account is expected to be in its cooling-off state.
    return when (profile.userStatus) {
        CephalonUserStatus.ToClose -> profile
        // Closed raises CephalonAccountClosedException, and every other status except ToClose
        // raises an IOException.
        CephalonUserStatus.Closed -> throw CephalonAccountClosedException()
        else -> throw IOException("账号注销申请后未返回冷静期状态，请稍后刷新账号状态。")
    }
}
