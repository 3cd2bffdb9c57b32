/*
 * Logs in with phone, area code and a verification code, building a session from the token
 * payload.
 */
package run.lucy.app

import org.json.JSONObject

internal suspend fun CephalonClient.loginWithPhoneCodeRequest(
    phone: String,
    areaCode: String,
    code: String,
): CephalonSession {
    val body = JSONObject()
        .put("way", "phone_code")
        .put("phone", phone)
        .put("area_code", areaCode)
        .put("code", code.trim())
        .put("app_type", "lucy")
    val json = perform("/v1/login", "POST", body = body)
    return sessionFromTokenPayload(json)
}
