/*
 * Renders one composable from the app's auth screen and one app drawable in a bare Compose host,
 * then asserts both are on screen. The configured application is android.app.Application rather
 * than the app's own. This shows the test setup reaches the app's Compose code and its resources
 * without starting MainActivity.
 */
package run.lucy.app

import androidx.compose.foundation.Image
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import run.lucy.app.ui.auth.ComposableSingletonsCephalonAuthScreenKt

// A leaf screen alone: the plain Application, since LucyApplication is not in the build yet.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BuildHarnessTest {
    /**
     * createComposeRule hosts the content in an empty activity, so nothing of MainActivity runs
     * here.
     */
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun rendersTheAppsOwnComposableWithTheBuildsResources() {
        compose.setContent {
            MaterialTheme {
                ComposableSingletonsCephalonAuthScreenKt.captchaRequiredTitle()
                Image(
                    painter = painterResource(R.drawable.lucy_logo_preview_01),
                    contentDescription = null,
                    modifier = Modifier.testTag("logo"),
                )
            }
        }
        // The composable's visible text is the only handle the test has on it.
        compose.onNodeWithText("请先进行人机验证").assertIsDisplayed()
        // The image has no content description, so its test tag is how the test finds it.
        compose.onNodeWithTag("logo").assertIsDisplayed()
    }
}
