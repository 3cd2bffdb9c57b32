package run.lucy.app

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import run.lucy.stubs.StandIns
import run.lucy.stubs.bluetooth.AndroidKeyStoreStandIn
import run.lucy.stubs.bluetooth.LucyBluetoothDeviceStandIn

// Bluetooth device jobs (F2 bind, F8 emergency terminal) from a launched MainActivity through the chat
// shell's device sheet, against the user-centre stand-in and the Bluetooth device stand-in.
@RunWith(RobolectricTestRunner::class)
@Config(application = LucyApplication::class, qualifiers = "w400dp-h2400dp")
@ConscryptMode(ConscryptMode.Mode.OFF)
class DeviceBluetoothJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val activity get() = compose.activity
    private val suffix = (100_000 + (Math.random() * 899_999).toInt()).toString()
    private val device = LucyBluetoothDeviceStandIn(
        deviceID = "lp5_$suffix", cdi = "cdi-lp5-$suffix",
        nearbyNetworks = listOf(LucyBluetoothDeviceStandIn.WiFiNetwork("Lucy-WiFi", "lucy-stand-in", 80)),
    )

    @Before
    fun installBluetoothDevice() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        device.install()
        AndroidKeyStoreStandIn.install()
    }

    /** Runs the main looper's and Compose's clocks (the app's delays, polls, page moves) until [done] holds. */
    private fun waitFor(timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            compose.mainClock.advanceTimeBy(200)
            Thread.sleep(20)
        }
    }

    private fun settle() = waitFor { true }.also { compose.mainClock.advanceTimeBy(800); compose.waitForIdle() }

    private fun tap(node: SemanticsNodeInteraction) {
        node.performClick()
        settle()
    }

    private fun tap(tag: String) = tap(compose.onNodeWithTag(tag))

    /** Types into the last text field shown (the sheet's fields come after the chat composer's). */
    private fun typeLast(text: String) {
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(text)
        settle()
    }

    private fun signIn(): String {
        val phone = "139" + (10_000_000 + (Math.random() * 89_999_999).toLong())
        runBlocking {
            val client = CephalonClient("https://accounts.example/cephalon/user-center")
            client.sendPhoneRegisterVerificationCode(phone)
            client.registerWithPhonePassword(phone = phone, password = "Lucy-jobs-1", code = StandIns.lastCode(phone)!!)
        }
        compose.onNodeWithText("同意").performClick()
        compose.runOnUiThread { activity.submitPhoneLogin(phone, "+86", "Lucy-jobs-1", {}, { _, _ -> }) }
        waitFor { activity.session != null }
        // The chat composer's placeholder rotates on a timer, so Compose is never idle on its own clock.
        compose.mainClock.autoAdvance = false
        settle()
        return activity.session!!.profile.userId
    }

    /** Scans from the page shown and connects to the stand-in; the device's services are read a moment after connecting. */
    private fun connect(scanTag: String) {
        val store = activity.bluetoothStore
        tap(scanTag)
        waitFor { store.discoveredPeripherals.isNotEmpty() }
        tap(compose.onNode(hasContentDescription("蓝牙设备：${store.discoveredPeripherals.single().name}")))
        waitFor { store.hasActiveConnection && store.supportsWiFiConfig }
        settle()
    }

    @Test
    fun bluetoothBindingConfiguresWiFiBindsAndTellsTheDevice() {
        val userId = signIn()
        val store = activity.bluetoothStore
        tap("chatDeviceStatusChip")
        tap("chatSettingsDeviceClaimOptionLucyPi")
        connect("chatSettingsNearbyBindScanButton")
        tap("chatSettingsNearbyBindWiFiScanButton")
        waitFor { store.wifiScan != null && !store.isWiFiScanning }
        tap(compose.onNode(hasContentDescription("Wi‑Fi 网络：Lucy-WiFi", substring = true)))
        typeLast("lucy-stand-in")
        tap("chatSettingsNearbyBindWiFiConfigureButton")
        waitFor { store.networkStatus.isDeviceOnlineForBinding() }
        assertEquals("Lucy-WiFi", device.connectedSSID)
        tap("chatSettingsNearbyBindReadInfoButton")
        waitFor { store.bindInfo != null }
        tap("chatSettingsNearbyBindSubmitButton")
        waitFor { device.boundUserID == userId && activity.claimedDevice != null && activity.accountDevices.isNotEmpty() }
        assertEquals(device.deviceID, activity.claimedDevice!!.controlDeviceId)
        assertEquals(listOf(device.cdi), activity.accountDevices.map { it.cdi })
    }

    @Test
    fun bluetoothTerminalSetsUpItsOwnerAndRunsASignedCommand() {
        signIn()
        tap("chatDeviceStatusChip")
        tap("chatSettingsDeviceClaimOptionManualInstall")
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText("bind", "lucy://bind?cdi=${device.cdi}&user_center_base_url=" +
            "https%3A%2F%2Faccounts.example%2Fcephalon%2Fuser-center&device_type=lucy_pi5"))
        tap("chatSettingsDeviceClaimClipboardButton")
        tap("chatSettingsManualBindSubmitButton")
        waitFor { activity.claimedDevice != null && activity.accountDevices.isNotEmpty() }
        tap("chatDeviceStatusChip")
        tap("chatSettingsDeviceConnectivityRow")
        connect("connectivityBluetoothScanButton")
        tap(compose.onNode(hasContentDescription("返回返回")))
        tap("chatSettingsDeviceBluetoothTerminalRow")
        val output = compose.onNodeWithTag("bluetoothTerminalOutput")
        typeLast("setup 123456")
        tap("bluetoothTerminalSendButton")
        waitFor { device.lastTerminalResult?.optString("command") == "terminal_setup" }
        typeLast("hostname")
        tap("bluetoothTerminalSendButton")
        waitFor { device.lastTerminalResult?.optString("command") == "shell" }
        settle()
        output.assertTextContains(device.deviceID, substring = true)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            StandIns.start()
        }
    }
}
