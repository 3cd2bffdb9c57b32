package run.lucy.app

import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Looper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import run.lucy.stubs.StandIns

// Settings jobs (B7, C4, C5, C7) through the handlers the settings screen is handed, on a launched
// MainActivity over the stand-ins.
@RunWith(RobolectricTestRunner::class)
@Config(application = LucyApplication::class)
// The JDK's own TLS serves the stand-ins in this JVM; Conscrypt as first provider breaks its setup.
@ConscryptMode(ConscryptMode.Mode.OFF)
class MainActivitySettingsTest {
    private fun signedIn(phone: String): CephalonSession = runBlocking {
        val userCentre = CephalonClient("https://auth-service.example/cephalon/user-center")
        userCentre.sendPhoneLoginVerificationCode(phone)
        userCentre.loginWithPhoneCode(phone, StandIns.lastCode(phone)!!)
    }

    private fun launch(vararg sessions: CephalonSession): MainActivity {
        val store = SessionStore(RuntimeEnvironment.getApplication())
        store.saveInitialLegalConsentAccepted(true)
        sessions.forEach { store.save(it) }
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { launched += it }.get()
    }

    // Launched activities end with their test: their timers must not run on into later classes.
    private val launched = mutableListOf<org.robolectric.android.controller.ActivityController<MainActivity>>()

    @org.junit.After
    fun destroyActivities() = launched.forEach { it.pause().stop().destroy() }

    private fun waitFor(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    @Test
    fun savedAccountsSwitchThenLogOutAndSwitch() {
        val first = signedIn("13800138101")
        val second = signedIn("13800138102")
        val activity = launch(first, second)
        val store = activity.sessionStore
        assertEquals(second.profile.phone, activity.session?.profile?.phone)

        SwitchCephalonAccountFromSettingsRef(activity)(store.cephalonSessionKey(first))
        assertEquals(first.profile.phone, activity.session?.profile?.phone)
        assertEquals(2, store.loadSavedCephalonAccounts().size)

        LogoutAndSwitchCephalonAccountFromSettingsRef(activity)(store.cephalonSessionKey(second))
        assertEquals(second.profile.phone, activity.session?.profile?.phone)
        assertEquals(listOf(second.profile.phone), store.loadSavedCephalonAccounts().map { it.session.profile.phone })

        HandleClosedAccountFrom131(activity)()
        assertNull(activity.session)
        assertTrue(store.loadSavedCephalonAccounts().isEmpty())
    }

    @Test
    fun appLogoSwitchesTheLauncherAliasAndIsKept() {
        val activity = launch()
        var message: Pair<String, Boolean>? = null
        SelectAppLogoChoiceRef(activity)(AppLogoChoice.Moss) { text, isError -> message = text to isError }
        assertEquals(false, message?.second)
        val packages = activity.packageManager
        fun state(choice: AppLogoChoice) =
            packages.getComponentEnabledSetting(ComponentName(activity.packageName, choice.launcherAliasClassName))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(AppLogoChoice.Moss))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(AppLogoChoice.Primary))
        SelectAppTextSizePreferenceRef(activity)(AppTextSizePreference.Large)
        assertEquals(AppLogoChoice.Moss, SessionStore(activity).loadAppLogoChoice())
        assertEquals(AppTextSizePreference.Large, SessionStore(activity).loadAppTextSizePreference())
    }

    @Test
    fun clearingTheLocalCacheEmptiesTheThreadCache() {
        val activity = launch()
        activity.currentChatThreadCacheStore().saveThreads(
            listOf(AndroidChatThread.empty(id = "kept-thread", title = "old talk")),
            "kept-thread",
        )
        assertTrue(activity.currentChatThreadCacheStore().cachedDataSizeBytes() > 0)
        ClearLocalChatCacheRef(activity)()
        assertEquals("0 bytes", activity.formattedLocalCacheSize())
        assertEquals(listOf("local-current-thread"), activity.chatUiState.threads.map { it.id })
    }

    @Test
    fun feedbackWithAnImageIsStoredByTheFeedbackService() {
        val activity = launch()
        val text = "settings feedback ${System.nanoTime()}"
        val png = android.util.Base64.encodeToString(byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47), android.util.Base64.NO_WRAP)
        var sent: Boolean? = null
        var notice: String? = null
        SubmitFeedbackFromSettingsRef(activity)(
            text, listOf(FeedbackImageDraft("1", "shot.png", "image/png", png, 4)),
            { sent = it }, { message, _ -> notice = message }, { notice = it },
        )
        waitFor { sent != null || notice != null }
        assertEquals(null to true, notice to sent)
        val stored = File(System.getProperty("lucy.stubs.dir"), "feedback").listFiles()!!
            .map { File(it, "report.json") }.filter { it.isFile }.single { it.readText().contains(text) }
        assertEquals(1, stored.parentFile!!.list()!!.count { it.endsWith(".png") })
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            StandIns.start()
        }
    }
}
