/*
 * Drives MainActivity under Robolectric with LucyApplication as the application and checks the
 * first-run consent prompt both ways: declining it and accepting it. It also checks how the
 * payment entry activity handles a pay response. The consent tests start from the activity the
 * rule launches. The pay test builds WXPayEntryActivity on its own and reads the outcome through
 * the class itself.
 */
package run.lucy.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import run.lucy.app.wxapi.WXPayEntryActivity
import run.lucy.app.wxapi.WechatPayResult

// App jobs: first-run legal consent on a launched MainActivity, and the WeChat pay result.
@RunWith(RobolectricTestRunner::class)
@Config(application = LucyApplication::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class AppJobsTest {
    /**
     * The rule launches MainActivity before each test, so both consent tests begin on the screen
     * the app opens with.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun declinedConsentFinishesTheApp() {
        compose.onNodeWithText("不同意并退出").performClick()
        // Declining has to close the activity and also leave the stored consent flag false, so the
        // next launch asks again.
        assertTrue(compose.activity.isFinishing)
        assertEquals(false, compose.activity.sessionStore.loadInitialLegalConsentAccepted())
    }

    @Test
    fun acceptedConsentIsSavedAndNotAskedAgain() {
        compose.onNodeWithText("同意").performClick()
        assertTrue(compose.activity.sessionStore.loadInitialLegalConsentAccepted())
        // Recreating the activity builds a new instance, so the prompt's absence afterwards shows
        // the acceptance was read back from sessionStore.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("不同意并退出").assertDoesNotExist()
    }

    @Test
    fun weChatPayResultIsRecordedAndTheEntryActivityFinishes() {
        // setup() takes the activity through create, start and resume, so onResp reaches a live
        // activity.
        val controller = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup()
        // The response with errCode -2 must come out as WechatPayResult.Cancelled.
        controller.get().onResp(PayResp().apply { errCode = -2 })
        assertEquals(WechatPayResult.Cancelled, WXPayEntryActivity.lastPaymentResult)
        assertTrue(controller.get().isFinishing)
        // The rest of the lifecycle is run by hand after the activity has asked to finish.
        controller.pause().stop().destroy()
    }
}
