/*
 * Sends the phone and area code exactly as given, with action_type register, through perform's
 * POST to /v1/code. It falls back to a fixed confirmation text when the response has no msg or
 * message.
 */
package run.lucy.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 请求发送手机注册验证码，返回服务端提示信息。
 */

internal suspend fun CephalonClient.requestPhoneRegisterCode(
    phone: String,
    areaCode: String,
    captchaSolution: CephalonCaptchaSolution?,
): String = withContext(Dispatchers.IO) {
    val payload = JSONObject()
        .put("phone", phone)
        .put("area_code", areaCode)
        .put("action_type", "register")
        .put("app_type", "lucy")
        .apply {
            // Captcha fields are added only when a solution exists.
            captchaSolution?.let {
                put("secret_key", it.secretKey)
                put("point_dots", it.pointDots)
            }
        }
    val data = perform("/v1/code", "POST", body = payload)
    data.firstString("msg", "message") ?: "验证码已发送"
}
