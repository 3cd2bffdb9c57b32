package run.lucy.app

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import run.lucy.stubs.StandIns

// Conversation settings and IM platforms with the WeChat QR login on a launched
// MainActivity with a bound device, against the device-agent stand-in.
@RunWith(RobolectricTestRunner::class)
@Config(application = LucyApplication::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MainActivityModelProvisioningTest {
    /**
     * The empty rule launches nothing; boundActivity starts MainActivity itself after seeding the
     * SessionStore.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    // Launched inside the Compose test environment and closed with the test, so the chat shell's
    // timers don't run on into later classes.
    private var launched: ActivityScenario<MainActivity>? = null

    @After
    fun closeActivity() { launched?.close() }

    /**
     * Up to 400 rounds of idling and checking, 50 ms apart. It returns quietly on timeout, so the
     * assertion that follows reports the failure.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    private fun boundActivity(): MainActivity {
        // A fixed number signed in by SMS code, not registered per run.
        val phone = "13800138201"
        val session = runBlocking {
            val userCentre = CephalonClient("https://accounts.example/cephalon/user-center")
            userCentre.sendPhoneLoginVerificationCode(phone)
            userCentre.loginWithPhoneCode(phone, StandIns.lastCode(phone)!!)
        }
        SessionStore(RuntimeEnvironment.getApplication()).apply {
            saveInitialLegalConsentAccepted(true)
            save(session)
        }
        // Set before launch so the activity's timers advance only when settle moves Compose's
        // clock.
        compose.mainClock.autoAdvance = false
        lateinit var activity: MainActivity
        // onActivity runs synchronously here, so activity is assigned before bindDevice is called.
        launched = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        var bound: String? = null
        // The success callback records "ok" and returns true; the message callback records only
        // errors. bound ends as "ok" or the error text, which the assertion then prints.
        activity.bindDevice(
            "lucy://bind?cdi=CDI-PROV-1&user_center_base_url=https://accounts.example/cephalon/user-center",
            {}, { message, isError -> if (isError) bound = message }, { bound = "ok"; true },
        )
        waitFor { bound != null }
        assertEquals("ok", bound)
        return activity
    }

    @Test
    fun weixinQrLoginThenStatusConfiguresThePlatformACustomModelIsWrittenAndAnAuxiliarySlotTakesItsOwnRoute() {
        val activity = boundActivity()
        activity.requestWeixinPlatformQrLoginFromDeviceSheet(emptyMap())
        // Waits for a pending QR and for the busy flag to drop, so the status check below does not
        // overlap the request.
        waitFor { activity.hermesPlatformWeixinQrLogin?.status == HermesPlatformQrLoginStatus.Pending && !activity.platformProvisioningBusy }
        assertTrue(activity.platformProvisioningStatusMessage + " / " + activity.hermesPlatformWeixinQrLogin, activity.hermesPlatformWeixinQrLogin?.scannablePayload.orEmpty().contains("/weixin/qr/"))
        activity.checkWeixinPlatformQrStatusFromDeviceSheet()
        waitFor { activity.observedHermesPlatformConfigs[HermesPlatformKind.Weixin]?.configured == true && !activity.platformProvisioningBusy }
        assertEquals(true, activity.observedHermesPlatformConfigs[HermesPlatformKind.Weixin]?.configured)

        // Provider, base URL, model, key and an empty last field, in the same order the page's
        // five fields use later.
        activity.saveCustomModelProvisioningSettingsAndConfigurationFromDeviceSheet("deepseek", "https://api.deepseek.example/v1", "deepseek-chat", "sk-test", "")
        waitFor { activity.observedHermesModelConfig?.main?.model == "deepseek-chat" && !activity.modelConfigurationWriteInProgress }
        assertEquals("deepseek-chat", activity.observedHermesModelConfig?.main?.model)
        assertEquals(false, activity.modelProvisioningStatusIsError)

        // The conversation page sets the 视觉 slot to its own route, then back to the main model.
        val vision = { activity.observedHermesModelConfig?.auxiliary?.get("vision") }
        // Both read and write must be idle before the page's state is trusted.
        val idle = { !activity.modelConfigurationWriteInProgress && !activity.modelConfigurationReadInProgress }
        tap("chatDeviceStatusChip")
        tap("chatSettingsDeviceConversationRow")
        settle()
        waitFor(idle)
        tap(compose.onNodeWithText("单独配置"))
        // Choosing 单独配置 reveals the slot's own five fields after the transition that settle lets
        // run.
        settle()
        // The page's fields: the custom main model's five, then the slot's five.
        val fields = compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(hasTestTag("chatSettingsDeviceConversationPage")))
        // Indexes 5 to 9 are the slot's fields, e.g. fields[7] gets "vision-small"; indexes 0 to 4
        // belong to the custom main model.
        listOf("openrouter", "https://openrouter.example/v1", "vision-small", "sk-vision", "").forEachIndexed { index, value ->
            fields[5 + index].performTextReplacement(value)
        }
        tap("conversationSaveModelConfigurationButton")
        waitFor { vision()?.model == "vision-small" && idle() }
        assertEquals("https://openrouter.example/v1", vision()?.baseURL)
        settle()
        // The slot's own route shows on the page as provider / model.
        compose.onNodeWithText("当前设备：openrouter / vision-small").assertExists()

        // Choosing 跟随主模型 and saving clears the slot's provider and base URL, and its label
        // disappears from the page.
        tap(compose.onNodeWithText("跟随主模型"))
        tap("conversationSaveModelConfigurationButton")
        waitFor { vision()?.provider == null && idle() }
        assertEquals(null, vision()?.baseURL)
        settle()
        compose.onNodeWithText("当前设备：openrouter / vision-small").assertDoesNotExist()
    }

    /** Lets the app and Compose run (the sheet's and pages' transitions included). */
    private fun settle() = repeat(2) {
        // The looper runs the app's posted work; advancing Compose's clock then lets animations
        // and recompositions finish.
        shadowOf(Looper.getMainLooper()).idle()
        compose.mainClock.advanceTimeBy(400)
        compose.waitForIdle()
    }

    /** Taps the node tagged [tag] once the app and Compose have run (by its click action: pages scroll). */
    private fun tap(tag: String) = tap(compose.onNodeWithTag(tag))

    /**
     * Settling first lets pending transitions end, so the node's enabled state is current when
     * clicked.
     */
    private fun tap(node: SemanticsNodeInteraction) {
        settle()
        node.assertIsEnabled().performSemanticsAction(SemanticsActions.OnClick)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            // Started once per class, before any test signs in or launches the activity.
            StandIns.start()
        }
    }
}
