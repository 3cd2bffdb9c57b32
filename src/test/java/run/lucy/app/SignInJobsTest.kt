/*
 * Runs sign-in and registration flows through the auth screen of a launched MainActivity against
 * services StandIns starts. Verification codes and captcha answers are read back from StandIns.
 * Helpers fill fields by label, poll the main looper until the submit button is enabled again, and
 * then wait for the session. After sign-in the Compose clock is put under manual control. Accounts
 * are either registered through the UI or made beforehand with CephalonClient, and one test plants
 * a forged session that a 401 must sign out.
 */
package run.lucy.app

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import run.lucy.stubs.StandIns

// Sign-in jobs through CephalonAuthScreen on a launched MainActivity, over the user-centre
// stand-in. Conscrypt stays out: as first security provider it breaks the JDK TLS the stand-ins serve.
@RunWith(RobolectricTestRunner::class)
@Config(application = LucyApplication::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class SignInJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val activity get() = compose.activity

    private fun waitFor(what: String, done: () -> Boolean) {
        // 20 s of wall time; unlike the settings tests, this loop never moves the Compose clock,
        // so screens update only while auto-advance is on.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * Several nodes may share a label, and the first one in tree order is used.
     */
    private fun text(label: String) = compose.onAllNodesWithText(label).onFirst()

    /** Clicks a control of the auth screen's list, scrolled into view first. */
    private fun tap(label: String) {
        text(label).performScrollTo().performClick()
    }

    /** The auth screen's handlers report back on the main looper; its submit button is enabled again then. */
    private fun awaitNotBusy() = waitFor("the auth request") {
        // Busy is read from the UI: the wait ends when an enabled, clickable node reading 登录 or 注册
        // exists.
        compose.onAllNodes(isEnabled() and hasClickAction() and (hasText("登录") or hasText("注册")))
            .fetchSemanticsNodes().isNotEmpty()
    }

    private fun startSignedOut() {
        // 同意 accepts the first-launch consent dialog, and then the agreement control on the auth
        // screen is ticked.
        compose.onNodeWithText("同意").performClick()
        compose.onNodeWithContentDescription("同意用户协议和隐私政策").performScrollTo().performClick()
    }

    private fun codeAfterClick(target: String, button: String = "获取验证码"): String {
        // The previous code, null if none was sent yet, is kept so that a repeat request for the
        // same target waits for a new one.
        val before = StandIns.lastCode(target)
        tap(button)
        waitFor("the code for $target") { StandIns.lastCode(target) != before }
        // Waiting for the submit button to come back means the handler has finished before the
        // code is typed.
        awaitNotBusy()
        return StandIns.lastCode(target)!!
    }

    /** Signed in: the chat shell's composer keeps Compose busy, so its clock is moved by hand from here. */
    private fun awaitSession(): CephalonSession {
        waitFor("the session") { activity.session != null }
        // From here the clock moves only when a test advances it; the 500 ms step lets the shell's
        // first frames settle.
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(500)
        // The live session must equal what SessionStore persisted.
        assertEquals(activity.session, activity.sessionStore.load())
        return activity.session!!
    }

    private fun registered(phone: String, password: String) = runBlocking {
        // Registers outside the UI with CephalonClient at the same user-centre URL, using the code
        // StandIns recorded for the phone.
        val client = CephalonClient("https://accounts.example/cephalon/user-center")
        client.sendPhoneRegisterVerificationCode(phone)
        client.registerWithPhonePassword(phone = phone, password = password, code = StandIns.lastCode(phone)!!)
    }

    @Test
    fun unregisteredPhoneIsOfferedRegistrationWhichSignsIn() {
        startSignedOut()
        compose.onNodeWithText("手机号").performTextInput("13900010001")
        tap("获取验证码")
        // An unregistered number stops the code request at the 手机号未注册 prompt, and 创建账号 switches to
        // registration.
        waitFor("the registered check") { compose.onAllNodesWithText("手机号未注册").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("创建账号").performClick()
        // codeAfterClick presses 获取验证码 again, now on the registration form.
        compose.onNodeWithText("验证码").performTextInput(codeAfterClick("13900010001"))
        compose.onNodeWithText("密码").performTextInput("Lucy-jobs-1")
        compose.onNodeWithText("确认密码").performTextInput("Lucy-jobs-1")
        tap("注册")
        assertEquals("13900010001", awaitSession().profile.phone)
    }

    @Test
    fun secondCodeRequestAsksForTheClickCaptchaThenTheCodeSignsIn() {
        registered("13900010002", "Lucy-jobs-2")
        startSignedOut()
        compose.onNodeWithText("手机号").performTextInput("13900010002")
        // The first code for this phone comes without a captcha, and the second request must ask
        // for one.
        val first = codeAfterClick("13900010002")
        tap("获取验证码")
        waitFor("the captcha") { compose.onAllNodesWithText("请先进行人机验证").fetchSemanticsNodes().isNotEmpty() }
        val picture = compose.onNodeWithContentDescription("人机验证图片")
        val size = picture.fetchSemanticsNode().size
        // StandIns gives the expected taps as x,y pairs separated by semicolons, which are scaled
        // from a 320 by 160 space to the node's size; 160,80 lands at the centre whatever the
        // picture's size.
        val points = StandIns.lastCaptchaAnswer()!!.split(';').map { it.split(',').map(String::toFloat) }
        picture.performTouchInput {
            points.forEach { (x, y) -> click(Offset(x * size.width / 320f, y * size.height / 160f)) }
        }
        compose.onNodeWithText("提交").performClick()
        waitFor("a second code") { StandIns.lastCode("13900010002") != first }
        awaitNotBusy()
        compose.onNodeWithText("验证码").performTextInput(StandIns.lastCode("13900010002")!!)
        tap("登录")
        assertEquals("13900010002", awaitSession().profile.phone)
    }

    @Test
    fun phonePasswordSignsIn() {
        registered("13900010003", "Lucy-jobs-3")
        startSignedOut()
        tap("密码登录")
        compose.onNodeWithText("手机号").performTextInput("13900010003")
        compose.onNodeWithText("密码").performTextInput("Lucy-jobs-3")
        tap("登录")
        assertEquals("13900010003", awaitSession().profile.phone)
    }

    @Test
    fun emailRegisterSignsInAndAfterSignOutEmailLoginSignsInAgain() {
        startSignedOut()
        tap("邮箱登录")
        tap("注册账号")
        compose.onNodeWithText("邮箱").performTextInput("jobs-b6@lucy.example")
        compose.onNodeWithText("验证码").performTextInput(codeAfterClick("jobs-b6@lucy.example"))
        compose.onNodeWithText("密码").performTextInput("Lucy-jobs-6")
        tap("注册")
        assertEquals("jobs-b6@lucy.example", awaitSession().profile.email)

        activity.signOut()
        waitFor("the sign-out") { activity.session == null }
        assertNull(activity.sessionStore.load())
        // awaitSession turned auto-advance off; it is turned back on so the signed-out auth screen
        // updates for the second sign-in.
        compose.mainClock.autoAdvance = true

        tap("邮箱登录")
        compose.onNodeWithText("邮箱").performTextInput("jobs-b6@lucy.example")
        compose.onNodeWithText("密码").performTextInput("Lucy-jobs-6")
        // Only the agreement control is ticked this time; the 同意 dialog is not clicked again.
        compose.onNodeWithContentDescription("同意用户协议和隐私政策").performScrollTo().performClick()
        tap("登录")
        assertEquals("jobs-b6@lucy.example", awaitSession().profile.email)
    }

    @Test
    fun aForgedTokenIsRefusedByTheUserCentreAndTheAppReturnsToSignIn() {
        compose.onNodeWithText("同意").performClick()
        val store = activity.sessionStore
        // A session with an invented token is saved directly, then the activity is recreated so it
        // starts from the stored session.
        store.save(CephalonSession(CephalonProfile("forged", "13900010009", null, null),
            "https://accounts.example/cephalon/user-center", "forged-token", "Bearer", null, null))
        compose.activityRule.scenario.recreate()
        // The user centre answers the forged token's daily-reward claim with 401.
        compose.onNodeWithTag("chatDailyRewardButton").performClick()
        // A 401 must clear both the in-memory and the stored session and bring back the sign-in
        // screen showing 手机号登录.
        waitFor("the expiry") { activity.session == null }
        assertNull(activity.sessionStore.load())
        text("手机号登录").assertExists()
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            // StandIns is started once for the class, before the first activity launch.
            StandIns.start()
        }
    }
}
