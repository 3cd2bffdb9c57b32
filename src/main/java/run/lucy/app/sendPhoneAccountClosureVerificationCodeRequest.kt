/*
 * Requests an account-closure verification code, with an optional captcha solution, and returns
 * the server's message.
 */
package run.lucy.app

import org.json.JSONObject

internal suspend fun CephalonClient.sendPhoneAccountClosureVerificationCodeRequest(
    phone: String,
    areaCode: String,
    captchaSolution: CephalonCaptchaSolution?,
): String {
    val body = JSONObject()
        .put("phone", phone)
        .put("area_code", areaCode)
        .put("action_type", "to_close_user")
        .put("app_type", "lucy")
    // Captcha fields are added only when a solution is given.
    captchaSolution?.let { solution ->
        body.put("secret_key", solution.secretKey)
        body.put("point_dots", solution.pointDots)
    }
    val json = perform("/v1/code", "POST", body = body)
    // When firstString finds nothing under "msg" or "message", a fixed confirmation text is
    // returned.
    return json.firstString("msg", "message") ?: "验证码已发送"
}
