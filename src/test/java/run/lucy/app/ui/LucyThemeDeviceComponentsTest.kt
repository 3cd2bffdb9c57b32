/*
 * Renders DeviceBlueButton inside LucyTheme with a switchable dark override and checks that a
 * click on its title calls onClick once. It then checks that flipping the override repaints both
 * the Material background and deviceGroupedBackground.
 */
package run.lucy.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import run.lucy.app.ui.device.DeviceBlueButton
import run.lucy.app.ui.device.DeviceIconKind
import run.lucy.app.ui.device.deviceGroupedBackground

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LucyThemeDeviceComponentsTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun deviceButtonShowsItsTitleAndTheDarkOverrideRepaintsTheTheme() {
        // Held in mutableStateOf so that changing it recomposes the content under the new
        // override.
        val dark = mutableStateOf(false)
        var clicks = 0
        var background = Color.Unspecified
        var deviceBackground = Color.Unspecified
        // The content copies the theme colours into local vars on each composition, so they
        // reflect the latest recomposition.
        compose.setContent {
            LucyTheme(darkThemeOverride = dark.value) {
                background = MaterialTheme.colorScheme.background
                deviceBackground = deviceGroupedBackground()
                DeviceBlueButton(title = "刷新设备", icon = DeviceIconKind.Refresh, onClick = { clicks++ })
            }
        }
        compose.onNodeWithText("刷新设备").performClick()
        assertEquals(1, clicks)
        val light = background to deviceBackground

        dark.value = true
        // waitForIdle lets the recomposition run before the copied colours are compared.
        compose.waitForIdle()
        // The dark background is pure black, and both colours must differ from the light pair
        // saved before the switch.
        assertEquals(Color.Black, background)
        assertNotEquals(light.first, background)
        assertNotEquals(light.second, deviceBackground)
    }
}
