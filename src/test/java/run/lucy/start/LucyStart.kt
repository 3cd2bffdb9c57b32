package run.lucy.start

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import run.lucy.app.LucyApplication
import run.lucy.app.MainActivity
import run.lucy.stubs.StandIns
import run.lucy.stubs.bluetooth.AndroidKeyStoreStandIn
import run.lucy.stubs.bluetooth.LucyBluetoothDeviceStandIn

// The README's start command (`mvn -B -Pstart verify`), not a test: surefire's default names leave it out.
// It starts the stand-ins of stubs/ (servers, device agent, the device's Bluetooth side), launches
// LucyApplication and MainActivity under Robolectric, and
// saves a PNG of each screen it reaches under target/start/.
@RunWith(RobolectricTestRunner::class)
@Config(application = LucyApplication::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LucyStart {
    init {
        StandIns.start()
    }

    @Before
    fun installBluetoothDevice() {
        // The device's Bluetooth side: it sees one network, "Lucy-WiFi", and joins it with "lucy-stand-in".
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        LucyBluetoothDeviceStandIn(nearbyNetworks = listOf(LucyBluetoothDeviceStandIn.WiFiNetwork("Lucy-WiFi", "lucy-stand-in", 80))).install()
        AndroidKeyStoreStandIn.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        save("1-consent")
        compose.onNodeWithText("同意").performClick()
        save("2-sign-in")
    }

    private fun save(name: String) {
        compose.waitForIdle()
        val roots = compose.onAllNodes(isRoot())
        val count = roots.fetchSemanticsNodes().size
        for (index in 0 until count) {
            val file = File("target/start", if (count == 1) "$name.png" else "$name-$index.png")
            file.parentFile.mkdirs()
            val view = (roots[index].fetchSemanticsNode().root as ViewRootForTest).view
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Lucy start: ${file.absolutePath}")
        }
    }
}
