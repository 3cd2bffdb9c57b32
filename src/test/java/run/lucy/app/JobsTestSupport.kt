package run.lucy.app

import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import run.lucy.stubs.StandIns

// Steps shared by the job tests that drive a launched MainActivity over the stand-ins.

internal typealias MainActivityRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** A fresh phone number (fresh numbers are unregistered), registered on the user-centre stand-in. */
internal fun registeredPhone(prefix: String = "139", password: String = "Lucy-jobs-1"): String {
    val phone = prefix + (10_000_000 + (Math.random() * 89_999_999).toLong())
    runBlocking {
        val client = CephalonClient("https://accounts.example/cephalon/user-center")
        client.sendPhoneRegisterVerificationCode(phone)
        client.registerWithPhonePassword(phone = phone, password = password, code = StandIns.lastCode(phone)!!)
    }
    return phone
}

/**
 * Applies snapshot state written outside composition: after other classes in the same sandbox,
 * Compose's global snapshot manager may no longer do it on its own.
 */
internal fun MainActivityRule.applyState() = runOnUiThread { Snapshot.sendApplyNotifications() }

/**
 * Runs the main looper's clock (the app's delays and polls), and Compose's once the test moves it by
 * hand, until [done] holds.
 */
internal fun MainActivityRule.runUntil(what: String, timeoutMs: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        applyState()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        if (!mainClock.autoAdvance) mainClock.advanceTimeBy(200)
        Thread.sleep(20)
    }
}

/**
 * Accepts the first-run consent and signs [phone] in through the password login's handler: a
 * second SMS code within 60 s would ask for the captcha. From then on the test moves Compose's clock
 * by hand, since the chat composer's placeholder rotates on a timer and Compose never idles on its own.
 */
internal fun MainActivityRule.signIn(phone: String = registeredPhone(), password: String = "Lucy-jobs-1"): String {
    onNodeWithText("同意").performClick()
    runOnUiThread { activity.submitPhoneLogin(phone, "+86", password, {}, { _, _ -> }) }
    runUntil("the session") { activity.session != null }
    mainClock.autoAdvance = false
    return phone
}

/** Adopts a device from the cloud and runs until its runtime is ready for chat. */
internal fun MainActivityRule.adoptDeviceFromCloud() {
    runOnUiThread { activity.adoptCloudDevice({}, { _, _ -> }, { true }) }
    runUntil("the adopted device") {
        val device = activity.claimedDevice
        device != null && activity.sessionStore.loadRuntimeBootstrap().isReadyForDevice(device)
    }
}

/** Signed in with a fresh phone and a cloud-adopted device ready for chat. */
internal fun MainActivityRule.signInWithDevice() {
    signIn()
    adoptDeviceFromCloud()
    waitForIdle()
}
