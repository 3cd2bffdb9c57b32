/*
 * Drives the app's own network clients end to end against the servers that StandIns.start brings
 * up. The flow is a phone-code login, the balance for that session, a device bind and listing
 * through two clients, and a feedback report with two images. Each step uses the session from the
 * login, so the steps must run in this order inside one runBlocking body.
 */
package run.lucy.stubs

import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import run.lucy.app.BuildConfig
import run.lucy.app.CephalonClient
import run.lucy.app.ControlPlaneClient
import run.lucy.app.FeedbackImageDraft
import run.lucy.app.FeedbackSessionFile
import run.lucy.app.LucyFeedbackClient
import run.lucy.app.LucyCdiBindPayload
import run.lucy.app.UserCenterDeviceClient
import run.lucy.app.isUnauthorizedHttpStatus

// The app's own clients, at the hosts its code names, against the running stand-ins of stubs/.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StandInServersTest {
    private val phone = "13800138001"

    @Test
    fun phoneCodeLoginThenTheSessionsDevicesThenAFeedbackReport() = runBlocking {
        // Starting the servers inside the test keeps it from depending on another class having
        // started them.
        StandIns.start()
        val userCentre = CephalonClient("https://accounts.example/cephalon/user-center")
        userCentre.sendPhoneLoginVerificationCode(phone)
        // A wrong code must fail with the server's message (code wrong or expired) before the real
        // code is used.
        val refused = runCatching { userCentre.loginWithPhoneCode(phone, "000000") }.exceptionOrNull()
        assertEquals("验证码错误或已过期", refused?.message)
        // lastCode gives the code recorded for this phone by the send call above; !! fails the
        // test if none was recorded.
        val session = userCentre.loginWithPhoneCode(phone, StandIns.lastCode(phone)!!)
        assertEquals(phone, session.profile.phone)
        val balance = userCentre.fetchBrainBalance(session.accessToken, session.tokenType)
        assertEquals("1000", balance.giftBalance)

        // A validated lucy://bind link bound by the app's device client, then listed with its presence.
        val link = "lucy://bind?cdi=CDI-T1&user_center_base_url=https%3A%2F%2Faccounts.example%2Fcephalon%2Fuser-center"
        val deviceClient = UserCenterDeviceClient("https://accounts.example/cephalon/user-center", session.authorizationHeader)
        // parse checks the link before the bind; afterwards the user centre is expected to list
        // CDI-T1 as online, and the control plane to list it as the account's only device.
        deviceClient.bindDevice(LucyCdiBindPayload.parse(link))
        assertEquals(true, deviceClient.listCurrentUserDevices(session.profile.userId).single { it.cdi == "CDI-T1" }.isOnline)
        val devices = ControlPlaneClient("https://control-plane.example/", session.authorizationHeader).listDevices(session.profile.userId)
        assertEquals(listOf("CDI-T1"), devices.map { it.cdi })
        // A bad authorization header must raise an error that isUnauthorizedHttpStatus recognises.
        val forged = runCatching { ControlPlaneClient("https://control-plane.example/", "forged").listDevices(session.profile.userId) }
        assertTrue(forged.exceptionOrNull()!!.isUnauthorizedHttpStatus())

        // These four bytes, Base64-encoded, are the content of both images, matching the size of 4
        // given with each.
        val png = Base64.getEncoder().encodeToString(byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47))
        val receipt = LucyFeedbackClient(BuildConfig.FEEDBACK_BASE_URL).submit(
            FeedbackSessionFile(
                "r-${System.nanoTime()}", "settings", session.profile.userId, "install-1", "0.1.0", System.currentTimeMillis(),
                "the reply stops", listOf(FeedbackImageDraft("1", "shot.png", "image/png", png, 4), FeedbackImageDraft("2", "next.png", "image/png", png, 4)), false, null,
            ),
        )
        // The stored report contains the description, and its folder under lucy.stubs.dir holds
        // one .png file per submitted image.
        assertTrue(StandIns.feedbackReport(receipt.reportId)!!.contains("the reply stops"))
        assertEquals(2, java.io.File(System.getProperty("lucy.stubs.dir"), "feedback/${receipt.reportId}").list()!!.count { it.endsWith(".png") })
    }
}
