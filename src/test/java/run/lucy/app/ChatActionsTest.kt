package run.lucy.app

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import run.lucy.stubs.StandIns

// Chat jobs (E1-E3, E7-E11) from a launched MainActivity: signed in through the auth screen, a
// cloud-adopted device, the chat shell's composer and message list against the agent stand-in.
@RunWith(RobolectricTestRunner::class)
@Config(application = LucyApplication::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ChatActionsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val activity get() = compose.activity

    /** Runs the main looper's clock (the app's delays and polls) until [done] holds. */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            if (!compose.mainClock.autoAdvance) compose.mainClock.advanceTimeBy(200)
            Thread.sleep(20)
        }
    }

    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun tap(label: String) = compose.onAllNodesWithText(label).onFirst().performScrollTo().performClick()

    /** Signs in by phone code through CephalonAuthScreen, then adopts a device from the cloud. */
    private fun signInWithDevice() {
        val phone = "137" + (10_000_000 + (Math.random() * 89_999_999).toLong())
        runBlocking {
            val client = CephalonClient("https://accounts.example/cephalon/user-center")
            client.sendPhoneRegisterVerificationCode(phone)
            client.registerWithPhonePassword(phone = phone, password = "Lucy-chat-1", code = StandIns.lastCode(phone)!!)
        }
        compose.onNodeWithText("同意").performClick()
        compose.onNodeWithContentDescription("同意用户协议和隐私政策").performScrollTo().performClick()
        compose.onNodeWithText("手机号").performTextInput(phone)
        val registerCode = StandIns.lastCode(phone)
        tap("获取验证码")
        waitFor("the login code") { StandIns.lastCode(phone) != registerCode }
        compose.onNodeWithText("验证码").performTextInput(StandIns.lastCode(phone)!!)
        tap("登录")
        waitFor("the session") { activity.session != null }
        // The chat composer's placeholder rotates on a timer, so Compose is never idle on its own clock.
        compose.mainClock.autoAdvance = false
        compose.runOnUiThread { activity.adoptCloudDevice({}, { _, _ -> }, { true }) }
        waitFor("the adopted device") {
            val device = activity.claimedDevice
            device != null && activity.sessionStore.loadRuntimeBootstrap().isReadyForDevice(device)
        }
        compose.mainClock.advanceTimeBy(500)
    }

    private fun send(prompt: String) {
        compose.onNodeWithTag("chatComposerInput").performTextInput(prompt)
        compose.mainClock.advanceTimeBy(200)
        compose.onNodeWithTag("chatComposerSendButton").performClick()
    }

    @Test
    fun promptSentFromTheComposerShowsTheAgentsReply() {
        signInWithDevice()
        send("12 * 7")
        waitFor("the reply") { shows("12 * 7 = 84") }
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            StandIns.start()
        }
    }
}
