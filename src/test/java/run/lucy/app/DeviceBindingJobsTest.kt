package run.lucy.app

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import run.lucy.stubs.StandIns

// Device binding jobs from a launched MainActivity through the chat shell's device sheet, against the
// user-centre stand-in.
@RunWith(RobolectricTestRunner::class)
@Config(application = LucyApplication::class, qualifiers = "w400dp-h2400dp")
@ConscryptMode(ConscryptMode.Mode.OFF)
class DeviceBindingJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val activity get() = compose.activity
    private val suffix = (100_000 + (Math.random() * 899_999).toInt()).toString()
    /** Runs the main looper's and Compose's clocks (the app's delays, polls, page moves) until [done] holds. */
    private fun waitFor(timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            compose.mainClock.advanceTimeBy(200)
            Thread.sleep(20)
        }
    }

    private fun settle() = waitFor { true }.also { compose.mainClock.advanceTimeBy(800); compose.waitForIdle() }

    private fun tap(node: SemanticsNodeInteraction) {
        node.performClick()
        settle()
    }

    private fun tap(tag: String) = tap(compose.onNodeWithTag(tag))

    private fun signIn(): String {
        val phone = "139" + (10_000_000 + (Math.random() * 89_999_999).toLong())
        runBlocking {
            val client = CephalonClient("https://accounts.example/cephalon/user-center")
            client.sendPhoneRegisterVerificationCode(phone)
            client.registerWithPhonePassword(phone = phone, password = "Lucy-jobs-1", code = StandIns.lastCode(phone)!!)
        }
        compose.onNodeWithText("同意").performClick()
        compose.runOnUiThread { activity.submitPhoneLogin(phone, "+86", "Lucy-jobs-1", {}, { _, _ -> }) }
        waitFor { activity.session != null }
        // The chat composer's placeholder rotates on a timer, so Compose is never idle on its own clock.
        compose.mainClock.autoAdvance = false
        settle()
        return activity.session!!.profile.userId
    }

    private fun bindLink(cdi: String) =
        "lucy://bind?cdi=$cdi&user_center_base_url=https%3A%2F%2Faccounts.example%2Fcephalon%2Fuser-center&device_type=lucy_pi5"

    @Test
    fun pastedBindLinkBindsTheDeviceToTheAccount() {
        signIn()
        tap("chatDeviceStatusChip")
        tap("chatSettingsDeviceClaimOptionManualInstall")
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText("bind", bindLink("cdi-npc-$suffix")))
        tap("chatSettingsDeviceClaimClipboardButton")
        tap("chatSettingsManualBindSubmitButton")
        waitFor { activity.claimedDevice != null && activity.accountDevices.isNotEmpty() }
        assertEquals("cdi-npc-$suffix", activity.accountDevices.single().cdi)
        assertEquals(activity.accountDevices.single().deviceId, activity.claimedDevice!!.controlDeviceId)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            StandIns.start()
        }
    }
}
