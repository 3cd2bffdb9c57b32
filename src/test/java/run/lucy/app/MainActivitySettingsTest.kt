package run.lucy.app

import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import androidx.test.core.app.ActivityScenario
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import run.lucy.stubs.StandIns

// Settings jobs (saved accounts: add/switch/log out) through the handlers the settings screen is handed, on a launched
// MainActivity over the stand-ins.
@RunWith(RobolectricTestRunner::class)
@Config(application = LucyApplication::class)
// The JDK's own TLS serves the stand-ins in this JVM; Conscrypt as first provider breaks its setup.
@ConscryptMode(ConscryptMode.Mode.OFF)
class MainActivitySettingsTest {
    @get:org.junit.Rule
    val compose = androidx.compose.ui.test.junit4.createEmptyComposeRule()

    private fun signedIn(phone: String): CephalonSession = runBlocking {
        val userCentre = CephalonClient("https://accounts.example/cephalon/user-center")
        userCentre.sendPhoneLoginVerificationCode(phone)
        userCentre.loginWithPhoneCode(phone, StandIns.lastCode(phone)!!)
    }

    private fun launch(vararg sessions: CephalonSession): MainActivity {
        val store = SessionStore(RuntimeEnvironment.getApplication())
        store.saveInitialLegalConsentAccepted(true)
        sessions.forEach { store.save(it) }
        // Launched inside the Compose test environment, so the compositions end with the test.
        compose.mainClock.autoAdvance = false
        var activity: MainActivity? = null
        launched += ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        return activity!!
    }

    // Launched activities end with their test: their timers must not run on into later classes.
    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    @org.junit.After
    fun closeActivities() = launched.forEach { it.close() }

    private fun waitFor(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    @Test
    fun savedAccountsAddSwitchThenLogOutAndSwitch() {
        val first = signedIn("13800138101")
        val activity = launch(first)
        val store = activity.sessionStore
        // Adding an account opens the add-account sign-in over settings; signing in there keeps both.
        AddCephalonAccountFromSettingsRef(activity)()
        assertTrue(activity.addAccountAuthVisible)
        runBlocking { CephalonClient("https://accounts.example/cephalon/user-center").sendPhoneLoginVerificationCode("13800138102") }
        activity.submitPhoneCodeLogin("13800138102", "+86", StandIns.lastCode("13800138102")!!, {}, { _, _ -> })
        waitFor { activity.session?.profile?.phone != first.profile.phone }
        val second = activity.session!!
        assertEquals(false, activity.addAccountAuthVisible)
        assertEquals(2, store.loadSavedCephalonAccounts().size)

        SwitchCephalonAccountFromSettingsRef(activity)(store.cephalonSessionKey(first))
        assertEquals(first.profile.phone, activity.session?.profile?.phone)
        assertEquals(2, store.loadSavedCephalonAccounts().size)

        LogoutAndSwitchCephalonAccountFromSettingsRef(activity)(store.cephalonSessionKey(second))
        assertEquals(second.profile.phone, activity.session?.profile?.phone)
        assertEquals(listOf(second.profile.phone), store.loadSavedCephalonAccounts().map { it.session.profile.phone })

        HandleClosedAccountFromClosureRequest(activity)()
        assertNull(activity.session)
        assertTrue(store.loadSavedCephalonAccounts().isEmpty())
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            StandIns.start()
        }
    }
}
