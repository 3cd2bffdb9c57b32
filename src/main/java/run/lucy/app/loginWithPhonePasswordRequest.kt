/*
 * Logs in with phone and password on /v1/login, selected by "way", building a session from the
 * reply.
 */
package run.lucy.app

import org.json.JSONObject

internal suspend fun CephalonClient.loginWithPhonePasswordRequest(
    phone: String,
    areaCode: String,
    password: String,
): CephalonSession {
    val body = JSONObject()
        .put("way", "phone_pwd")
        .put("phone", phone)
        .put("area_code", areaCode)
        .put("pwd", password)
        .put("app_type", "lucy")
    val json = perform("/v1/login", "POST", body = body)
    return sessionFromTokenPayload(json)
}
