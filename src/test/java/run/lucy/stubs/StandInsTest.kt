package run.lucy.stubs

import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import run.lucy.app.LucyHttpClient
import run.lucy.app.LucyHttpRequest

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StandInsTest {
    private val http = LucyHttpClient()

    private fun call(url: String, method: String = "GET", body: JSONObject? = null, token: String? = null): JSONObject {
        var request = LucyHttpRequest(url = URL(url), method = method, body = body?.toString()?.toByteArray())
        if (token != null) request = request.withHeader("Authorization", "Bearer $token")
        val response = http.execute(request)
        return JSONObject(response.bodyText).put("http", response.statusCode)
    }

    @Test
    fun phoneCodeLoginThenDevicesAndFeedbackOverTheHostsAndTrustSetting() {
        StandIns.start()
        val centre = "https://auth-service.example/cephalon/user-center"
        call("$centre/v1/code", "POST", JSONObject().put("phone", "13800138000").put("area_code", "+86").put("action_type", "login"))
        val wrong = call("$centre/v1/login", "POST", JSONObject().put("way", "phone_code").put("phone", "13800138000").put("code", "000000"))
        assertEquals(40003, wrong.getInt("code"))
        val code = StandIns.lastCode("13800138000")!!
        val token = call("$centre/v1/login", "POST", JSONObject().put("way", "phone_code").put("phone", "13800138000").put("code", code))
            .getJSONObject("data").getString("access_token")
        val userId = call("https://accounts.example/cephalon/user-center/v1/user/info", token = token).getJSONObject("data").getString("user_id")
        call("$centre/v1/devices/bind", "POST", JSONObject().put("", "CDI-0001").put("type", "lucy_pi"), token)
        val devices = call("https://control-plane.example//v1/control/accounts/$userId/devices", token = token).getJSONArray("devices")
        assertEquals(userId, devices.getJSONObject(0).getString("account_id"))
        assertEquals(401, call("https://control-plane.example/v1/control/accounts/$userId/devices", token = "forged").getInt("http"))
        val report = call("https://control.example/lucy-feedback/v1/feedback/reports", "POST",
            JSONObject().put("session_file", JSONObject().put("user_text", "hi").put("images", org.json.JSONArray())))
        assertTrue(StandIns.feedbackReport(report.getString("report_id"))!!.contains("\"hi\""))
    }
}
