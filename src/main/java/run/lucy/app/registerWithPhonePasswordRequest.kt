/*
 * Registers with phone, password, confirmation and verification code, building a session from the
 * reply's token payload.
 */
package run.lucy.app

import org.json.JSONObject

internal suspend fun CephalonClient.registerWithPhonePasswordRequest(
    phone: String,
    areaCode: String,
    password: String,
    confirmPassword: String,
    code: String,
): CephalonSession {
    val body = JSONObject()
        .put("phone", phone)
        .put("area_code", areaCode)
        .put("pwd", password)
        .put("confirm_pwd", confirmPassword)
        .put("code", code.trim())
        .put("app_type", "lucy")
    val json = perform("/v1/register", "POST", body = body)
    return sessionFromTokenPayload(json)
}
