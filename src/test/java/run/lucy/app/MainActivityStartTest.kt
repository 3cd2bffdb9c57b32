package run.lucy.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import run.lucy.stubs.StandIns

// The app's start as a user meets it: LucyApplication, then the launcher activity, over the stand-ins.
// Conscrypt stays out: installed as the first security provider it breaks the JDK's own TLS, which
// the stand-ins serve with.
@RunWith(RobolectricTestRunner::class)
@Config(application = LucyApplication::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MainActivityStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun freshStartAsksForConsentThenShowsTheSignInScreen() {
        compose.onNodeWithText("用户协议与隐私政策").assertIsDisplayed()
        compose.onNodeWithText("同意").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("用户协议与隐私政策").assertDoesNotExist()
        compose.onNodeWithText("登录").assertIsDisplayed()
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            StandIns.start()
        }
    }
}
