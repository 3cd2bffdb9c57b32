package run.lucy.app

import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import run.lucy.stubs.StandIns

// Accounts (B) and device (F) jobs from the app's start, over the stand-ins of stubs/. Conscrypt stays
// out: as the JVM's first security provider it breaks the JDK TLS that the stand-in server speaks.
@RunWith(RobolectricTestRunner::class)
@Config(application = LucyApplication::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class AccountDeviceJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val activity get() = compose.activity

    /** Runs the main looper (and its delays) until [done] holds; network calls run on their own threads. */
    private fun waitFor(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(20)
        }
        compose.waitForIdle()
    }

    private fun signInThroughTheScreen(phone: String) {
        // The number is registered first (B5, through the app's client), so the screen's code login takes it.
        runBlocking {
            val client = CephalonClient("https://accounts.example/cephalon/user-center")
            client.sendPhoneRegisterVerificationCode(phone)
            client.registerWithPhonePassword(phone = phone, password = "Lucy-jobs-1", code = StandIns.lastCode(phone)!!)
        }
        compose.onNodeWithText("同意").performClick()
        compose.onNodeWithContentDescription("同意用户协议和隐私政策").performClick()
        compose.onNodeWithText("手机号").performTextInput(phone)
        compose.onNodeWithText("获取验证码").performClick()
        val registerCode = StandIns.lastCode(phone)
        waitFor("the SMS code") { StandIns.lastCode(phone) != registerCode }
        compose.onNodeWithText("验证码").performTextInput(StandIns.lastCode(phone)!!)
        compose.onNodeWithText("登录").performClick()
        waitFor("the session") { activity.session != null }
        compose.mainClock.autoAdvance = false
    }

    @Test
    fun phoneCodeSignInThroughTheScreenKeepsTheSessionAndSignOutReturnsToTheGate() {
        signInThroughTheScreen("13900000001")
        assertEquals(activity.session?.profile?.userId, activity.sessionStore.load()?.profile?.userId)
        // completeAuthentication asks the user centre for the account's devices (none yet).
        waitFor("the device list") { !activity.accountDevicesLoading }
        assertNull(activity.accountDevicesError)
        activity.signOut()
        compose.mainClock.autoAdvance = true
        waitFor("the sign-in screen") { activity.session == null }
        assertNull(activity.sessionStore.load())
        compose.onAllNodesWithText("手机号登录").onFirst().assertIsDisplayed()
    }

    @Test
    fun bindLinkBindsTheDeviceWhichThenListsAndAnswersOverTheDataPlane() {
        signInThroughTheScreen("13900000002")
        val statuses = mutableListOf<String>()
        BindDeviceFromSheet(activity)(
            "lucy://bind?cdi=cdi-jobs-0002&device_type=lucy_pi&user_center_base_url=https://accounts.example/cephalon/user-center",
            {},
            { message, _ -> statuses += message },
            { true },
        )
        waitFor("the bind") { statuses.size >= 2 }
        assertEquals("设备绑定成功。", statuses.last())
        val device = activity.claimedDevice!!
        waitFor("the device list") { !activity.accountDevicesLoading && activity.accountDevices.isNotEmpty() }
        assertTrue(activity.accountDevices.any { it.matchesClaimedDevice(device) })

        RefreshDeviceInfoFromSheet(activity)()
        waitFor("the device info") { !activity.deviceInfoLoading }
        assertNull(activity.deviceInfoError)
        assertNotNull(activity.deviceInfoSnapshot)

        RefreshDeviceAppsFromSheet(activity)()
        waitFor("the device apps") { !activity.deviceAppListLoading }
        assertNull(activity.deviceAppListError)
        assertNotNull(activity.deviceAppListRefreshedAtMilliseconds)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            StandIns.start()
        }
    }
}
