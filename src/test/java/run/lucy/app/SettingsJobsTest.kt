/*
 * Drives settings, recharge and daily-reward flows on a launched MainActivity against the services
 * StandIns starts once per class. Each test signs in through compose.signIn with a freshly
 * registered account, opens settings from the chat drawer, and works the screen only by test tags
 * and visible texts. Assertions then read activity state, SessionStore, the package manager, or
 * files written under the lucy.stubs.dir folder. waitFor pumps the Robolectric main looper, and
 * also the Compose clock when auto-advance is off. tap prefers the semantics click action and
 * moves the clock afterwards.
 */
package run.lucy.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

// Settings, recharge and reward jobs from a launched MainActivity: signed in
// against the user-centre stand-in, settings opened from the chat shell's drawer, every step
// through the settings screen's own controls.
@RunWith(RobolectricTestRunner::class)
@Config(application = LucyApplication::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class SettingsJobsTest {
    /**
     * The rule launches MainActivity before each test; activity reads compose.activity on every
     * access.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val activity get() = compose.activity

    /** Runs the main looper's clock and the Compose clock until [done] holds. */
    private fun waitFor(what: String, done: () -> Boolean) {
        // The 60-second deadline uses wall time, not the Compose clock, so a condition that never
        // holds fails with the named wait instead of hanging.
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Once auto-advance has been turned off, Compose frames run only when the clock is
            // moved by hand, so each round moves it 200 ms.
            if (!compose.mainClock.autoAdvance) compose.mainClock.advanceTimeBy(200)
            // Main-looper tasks run only when the shadow looper is idled, and the real 20 ms sleep
            // gives background threads time between rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(20)
        }
    }

    /**
     * Fetches nodes instead of asserting, so callers can poll without an assertion error when
     * nothing matches yet.
     */
    private fun shown(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /**
     * Matches either a substring of visible text or an exact test tag, so one string can name
     * either kind of control.
     */
    private fun shown(text: String) = shown(hasText(text, substring = true) or hasTestTag(text))

    private fun await(text: String) = waitFor(text) { shown(text) }

    /** Clicks through the node's click action: the settings rows overlap (swipe rows) or scroll. */
    private fun tap(node: SemanticsNodeInteraction) {
        try {
            // OnClick needs the node to expose a click action; a node without one throws
            // AssertionError and gets a touch click at its centre instead.
            node.performSemanticsAction(SemanticsActions.OnClick)
        } catch (_: AssertionError) {
            node.performClick()
        }
        waitFor("idle") { true }
        // Every tap moves the Compose clock 600 ms, so transitions started by the click can finish
        // before the next lookup.
        compose.mainClock.advanceTimeBy(600)
    }

    private fun tap(textOrTag: String) {
        await(textOrTag)
        // Unlike await, this matches the text or tag exactly, not as a substring, and clicks the
        // first match.
        tap(compose.onAllNodes(hasText(textOrTag) or hasTestTag(textOrTag)).onFirst())
    }

    private fun registered(password: String = "Lucy-jobs-1"): String {
        // registeredPhone is shared with other tests; here it always gets the 137 prefix and the
        // given password.
        return registeredPhone("137", password)
    }

    /** Signed in with a fresh account (the password login's handler); then settings opened from the drawer. */
    private fun signInAndOpenSettings(): String {
        val phone = compose.signIn(registered())
        openSettings()
        return phone
    }

    private fun openSettings() {
        tap("chatDrawerButton")
        // Several nodes can read 设置, so the first one is taken; the balance tag appearing marks
        // the settings screen as loaded.
        tap(compose.onAllNodesWithText("设置").onFirst())
        await("chatProfileBrainBalanceValue")
    }

    @Test
    fun dailyRewardIsCelebratedThenBalanceGiftAndModelUsageShowInSettings() {
        val phone = compose.signIn(registered())
        compose.adoptDeviceFromCloud()
        // The shell's reward button claims the reward; the celebration shows it, a tap dismisses it.
        await("chatDailyRewardButton")
        // A plain click here, without tap's extra clock step, so the celebration is checked as
        // soon as it appears.
        compose.onNodeWithTag("chatDailyRewardButton").performClick()
        await("chatDailyRewardCelebration")
        assertTrue(shown(hasText("+100")))
        tap("chatDailyRewardCelebration")
        waitFor("the celebration to go") { !shown("chatDailyRewardCelebration") }
        // Balance and model usage: usage billed to the account is taken from the gift.
        val userId = activity.session!!.profile.userId
        // Two usage records with different models are recorded, so the records list must end up
        // with exactly two rows.
        StandIns.recordModelUsage(userId, "deepseek-v3", "api", 12, 18)
        StandIns.recordModelUsage(userId, "qwen-plus", "chat", 5, 5)
        openSettings()
        // The balance is read from settingsState, computed for the current session, instead of
        // from the screen; the wait covers the fetch after settings opens.
        waitFor("the balance") { activity.settingsState.currentState(activity.session).balanceText == "1,560" }
        tap("chatProfileBrainBalanceDetailToggle")
        await("赠送 100")
        tap("chatProfileModelUsageRecordsRow")
        waitFor("the records") { compose.onAllNodesWithTag("chatProfileModelUsageRecordRow").fetchSemanticsNodes().size == 2 }
        // The second record may show either its model or its kind in upper case, so either text
        // satisfies the check.
        assertTrue(shown(hasText("deepseek-v3")) && shown(hasText("QWEN-PLUS") or hasText("CHAT")))
    }

    @Test
    fun accountClosureIsRequestedWithACodeThenCancelledAndTheStatusRefreshed() {
        val phone = signInAndOpenSettings()
        tap("chatSettingsOpenAccountClosureButton")
        // The registration code is remembered so the wait below can tell the new closure code
        // apart from it.
        val registerCode = StandIns.lastCode(phone)
        tap("chatSettingsSendAccountClosureCodeButton")
        // The wait needs both a new code and the button no longer showing 发送中.
        waitFor("the closure code") { StandIns.lastCode(phone) != registerCode && !shown("发送中") }
        // Replacement overwrites whatever the field already holds with the latest code.
        compose.onNodeWithTag("chatSettingsAccountClosureCodeField").performTextReplacement(StandIns.lastCode(phone)!!)
        tap("chatSettingsSubmitAccountClosureButton")
        // Submitting must move the in-memory profile to ToClose; the wait watches the session, not
        // a message.
        waitFor("the closure") { activity.session?.profile?.userStatus == CephalonUserStatus.ToClose }
        tap("chatSettingsAccountClosureBackButton")
        tap("chatSettingsRefreshAccountClosureStatusButton")
        // 正在刷新账号状态 is the in-progress message, so the wait ends on any other non-null message; the
        // status must then still be ToClose.
        waitFor("the refreshed status") { activity.settingsState.accountClosureMessage.let { it != null && it != "正在刷新账号状态" } }
        assertEquals(CephalonUserStatus.ToClose, activity.session?.profile?.userStatus)
        tap("chatSettingsCancelAccountClosureButton")
        // Two nodes read 取消注销 by now, and the last one is clicked as the confirming control.
        tap(compose.onAllNodesWithText("取消注销").onLast())
        waitFor("the cancellation") { activity.session?.profile?.userStatus == CephalonUserStatus.Active }
        await("账号注销已取消。")
        // Also checked through sessionStore, so Active must have been persisted, not only held in
        // memory.
        assertEquals(CephalonUserStatus.Active, activity.sessionStore.load()?.profile?.userStatus)
    }

    @Test
    fun appearancePageSetsDisplayModeLogoReplyStyleAndTextSize() {
        signInAndOpenSettings()
        tap("chatSettingsPageAppearanceRow")
        await("chatSettingsAppLogoChooser")
        // Logo choices are recognised by tag: the Lucy icon variants share a tag prefix and the
        // primary logo has its own tag. Together they must give one node per AppLogoChoice entry.
        val logos = SemanticsMatcher("a logo choice") {
            it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("chatSettingsAppLogoLucyAppIcon") == true ||
                it.config.getOrNull(SemanticsProperties.TestTag) == "chatSettingsAppLogoprimary"
        }
        assertEquals(AppLogoChoice.entries.size, compose.onAllNodes(logos).fetchSemanticsNodes().size)
        // Pins the entry count at 15, so a change to the number of choices fails here.
        assertEquals(15, AppLogoChoice.entries.size)
        tap("chatSettingsAppearanceOptionDark")
        // Logo tags end in the choice's storageValue, so the Moss row's tag is built from it.
        tap("chatSettingsAppLogo${AppLogoChoice.Moss.storageValue}")
        tap("chatSettingsMarkdownStyleCompact")
        // Text size: the page scrolls down to the slider (the paused clock runs the scroll), and a
        // tap near the slider's end picks the largest size, whose scale the app's text then takes.
        await("chatSettingsAppTextSizeSlider")
        val slider = compose.onAllNodesWithTag("chatSettingsAppTextSizeSlider").fetchSemanticsNodes().single()
        // The slider's nearest ancestor with a ScrollBy action is taken as the scrolling page.
        val page = generateSequence(slider.parent) { it.parent }.first { SemanticsActions.ScrollBy in it.config }
        // Scrolling by the vertical gap between slider and page brings the slider to the page's
        // top; for example, a slider at y=1800 under a page at y=200 scrolls 1600 px.
        compose.runOnUiThread { page.config[SemanticsActions.ScrollBy].action!!(0f, slider.positionInRoot.y - page.positionInRoot.y) }
        // Advancing a second lets the scroll finish before the slider is touched.
        compose.mainClock.advanceTimeBy(1000)
        // A click at 90% of the slider's width picks the largest size, ExtraLarge, as the wait
        // below requires.
        compose.onNodeWithTag("chatSettingsAppTextSizeSlider").performTouchInput { click(percentOffset(0.9f, 0.5f)) }
        waitFor("the choices") {
            activity.chatMarkdownRenderStyle == ChatMarkdownRenderStyle.Compact && activity.appTextSizePreference == AppTextSizePreference.ExtraLarge
        }
        // One more frame, so the new text scale is applied before the layout is read.
        compose.mainClock.advanceTimeByFrame()
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the 重置 text's current layout, whose density
        // carries the font scale in effect.
        compose.onNodeWithText("重置").fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        assertEquals(1.2f, layouts.single().layoutInput.density.fontScale)
        // A fresh SessionStore reads back what the settings screen persisted, separately from the
        // activity's in-memory values.
        val store = SessionStore(activity)
        assertEquals(AppAppearancePreference.Dark, store.loadAppearancePreference())
        assertEquals(AppLogoChoice.Moss, store.loadAppLogoChoice())
        assertEquals(ChatMarkdownRenderStyle.Compact, store.loadChatMarkdownRenderStyle())
        assertEquals(AppTextSizePreference.ExtraLarge, store.loadAppTextSizePreference())
        // Each logo choice maps to a launcher alias component, and choosing Moss must enable its
        // alias and disable the primary one.
        fun state(choice: AppLogoChoice) = activity.packageManager
            .getComponentEnabledSetting(ComponentName(activity.packageName, choice.launcherAliasClassName))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(AppLogoChoice.Moss))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(AppLogoChoice.Primary))
    }

    @Test
    fun clearingTheCacheFromSettingsEmptiesTheThreadCache() {
        signInAndOpenSettings()
        // A cached thread is saved first so the cache size is above zero before clearing.
        activity.currentChatThreadCacheStore().saveThreads(
            listOf(AndroidChatThread.empty(id = "kept-thread", title = "old talk")), "kept-thread",
        )
        assertTrue(activity.currentChatThreadCacheStore().cachedDataSizeBytes() > 0)
        tap("chatSettingsConversationCacheButton")
        // 清理 confirms the clear.
        tap("清理")
        // After clearing, the cache reports 0 bytes and the thread list holds only
        // local-current-thread, not the saved kept-thread.
        assertEquals("0 bytes", activity.formattedLocalCacheSize())
        assertEquals(listOf("local-current-thread"), activity.chatUiState.threads.map { it.id })
    }

    @Test
    fun aboutPageLinksOpenTheBrowser() {
        signInAndOpenSettings()
        tap("chatSettingsAppInfoRow")
        // Each tap is paired with the next activity recorded by the shadow application, so three
        // taps yield three intents in link order.
        val opened = listOf("chatSettingsAppUserAgreementRow", "chatSettingsAppPrivacyPolicyRow", "chatSettingsAppIcpRecordLink").map {
            tap(it)
            shadowOf(activity.application).nextStartedActivity
        }
        assertEquals(List(3) { Intent.ACTION_VIEW }, opened.map { it.action })
        assertEquals(
            listOf("https://app.example/service.html", "https://app.example/privacy_android.html", "https://beian.miit.gov.cn/#/home"),
            opened.map { it.dataString },
        )
    }

    @Test
    fun feedbackRefusesAnEmptyReportAndSendsOneWithAPickedImage() {
        signInAndOpenSettings()
        tap("chatSettingsFeedbackRow")
        // An empty report cannot be sent: the page keeps its submit button off.
        compose.onNodeWithTag("chatSettingsFeedbackSubmitButton").assertIsNotEnabled()
        tap("添加图片")
        // The image picker is started for a result, and the recorded request is answered below
        // with a file URI, as if an image had been chosen.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // A few bytes in a .png file are enough for the draft, and the stored report must keep
        // exactly one .png beside it.
        val png = File(activity.cacheDir, "shot.png").apply { writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47)) }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        var rounds = 0
        // No state is watched for the image draft, so the wait simply runs 20 pump rounds, which
        // is 4 s of looper time at 200 ms each.
        waitFor("the image draft") { ++rounds > 20 }
        // The nanoTime suffix makes the report text unique, so this report can be found among
        // earlier ones.
        val text = "settings feedback ${System.nanoTime()}"
        compose.onNodeWithTag("chatSettingsFeedbackTextField").performTextInput(text)
        tap("chatSettingsFeedbackSubmitButton")
        await("反馈已提交，感谢你的支持。")
        // Reports are read from the feedback folder under the lucy.stubs.dir property; single
        // fails unless exactly one report.json contains this text.
        val stored = File(System.getProperty("lucy.stubs.dir"), "feedback").listFiles()!!
            .map { File(it, "report.json") }.filter { it.isFile }.single { it.readText().contains(text) }
        assertEquals(1, stored.parentFile!!.list()!!.count { it.endsWith(".png") })
    }

    @Test
    fun rechargeFromSettingsPaysByAlipayAndEndsUnpaid() {
        // An activity with an ACTION_VIEW filter for the alipays scheme is registered before
        // sign-in, so the payment intent resolves to it.
        val alipay = ComponentName("com.alipay.standin", "com.alipay.standin.Pay")
        shadowOf(activity.packageManager).apply {
            addActivityIfNotPresent(alipay)
            addIntentFilterForActivity(alipay, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("alipays")
            })
        }
        signInAndOpenSettings()
        tap("chatProfileRechargeButton")
        tap("¥39.9")
        tap("支付宝")
        tap("立即支付")
        // The wait ends once the recharge status message begins with 正在确认支付结果, and by then the
        // payment intent has been started.
        waitFor("the payment app") { activity.rechargeState.statusMessage?.startsWith("正在确认支付结果") == true }
        val launched = shadowOf(activity).nextStartedActivity
        assertEquals("alipays", launched.data?.scheme)
        // The launched URI carries total_amount=28000 in URL-encoded form, where %3D stands for
        // the equals sign.
        assertTrue(launched.data.toString().contains("total_amount%3D28000"))
        // The billing stand-in never marks the order paid: polling ends unconfirmed, never paid.
        await("支付结果确认中，请稍后在余额页刷新查看。")
        // Ending unconfirmed is not treated as an error: errorMessage stays null.
        assertEquals(null, activity.rechargeState.errorMessage)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            // StandIns is started once for the class, before the rule launches MainActivity for
            // the first test.
            StandIns.start()
        }
    }
}
