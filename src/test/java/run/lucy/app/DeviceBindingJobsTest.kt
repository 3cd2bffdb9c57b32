package run.lucy.app

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.os.Looper
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertContentDescriptionContains
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.common.InputImage
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import run.lucy.app.ui.device.DeviceQrImageAnalyzer
import run.lucy.app.ui.device.ManualInstallBindingValidator
import run.lucy.stubs.StandIns
import run.lucy.stubs.bluetooth.AndroidKeyStoreStandIn
import run.lucy.stubs.bluetooth.LucyBluetoothDeviceStandIn

// Device binding jobs (device list, Bluetooth bind, pasted or scanned link, Bluetooth terminal,
// connectivity) from a launched MainActivity through the chat shell's device sheet, against the
// user-centre stand-in and the Bluetooth device stand-in.
@RunWith(RobolectricTestRunner::class)
@Config(application = LucyApplication::class, qualifiers = "w400dp-h2400dp")
@ConscryptMode(ConscryptMode.Mode.OFF)
class DeviceBindingJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use reads the rule's current activity.
     */
    private val activity get() = compose.activity
    /**
     * 100,000 plus a value from 0 to 899,998 always gives six digits; a random draw of 0.5 gives
     * 449,999, so the suffix is "549999".
     */
    private val suffix = (100_000 + (Math.random() * 899_999).toInt()).toString()
    private val device = LucyBluetoothDeviceStandIn(
        deviceID = "lp5_$suffix", cdi = "cdi-lp5-$suffix",
        nearbyNetworks = listOf(LucyBluetoothDeviceStandIn.WiFiNetwork("Lucy-WiFi", "lucy-stand-in", 80)),
    )

    @Before
    fun installBluetoothDevice() {
        // The rule has already launched the activity when @Before runs, so its application is
        // available for the permission grants.
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        device.install()
        AndroidKeyStoreStandIn.install()
    }

    /** Runs the main looper's and Compose's clocks (the app's delays, polls, page moves) until [done] holds. */
    private fun waitFor(timeoutMs: Long = 30_000, done: () -> Boolean) {
        // The timeout is measured in real time, while each round advances 200 ms of virtual time
        // on the main looper and on the Compose clock.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // Throws IllegalStateException("timed out") once the real-time deadline passes with
            // the condition still false.
            check(System.currentTimeMillis() < end) { "timed out" }
            compose.applyState()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            compose.mainClock.advanceTimeBy(200)
            Thread.sleep(20)
        }
    }

    /**
     * waitFor { true } returns at once, so settling comes down to applying state, moving the
     * Compose clock 800 ms and waiting for idle.
     */
    private fun settle() = waitFor { true }.also { compose.applyState(); compose.mainClock.advanceTimeBy(800); compose.waitForIdle() }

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
        // The chat status chip appears once sign-in has reached the chat shell, and the device
        // sheet is opened from that chip.
        compose.signIn()
        waitFor { compose.onAllNodesWithTag("chatDeviceStatusChip").fetchSemanticsNodes().isNotEmpty() }
        settle()
        return activity.session!!.profile.userId
    }

    private fun bindLink(cdi: String) =
        "lucy://bind?cdi=$cdi&user_center_base_url=https%3A%2F%2Faccounts.example%2Fcephalon%2Fuser-center&device_type=lucy_pi5"

    /** Binds [cdi] through the sheet's pasted-link page, opened from wherever the sheet stands. */
    private fun bindByLink(cdi: String, openClaim: () -> Unit = { tap("chatDeviceStatusChip") }) {
        // The count is taken before binding, so the wait at the end can tell that a new device
        // joined the list.
        val bound = activity.accountDevices.size
        openClaim()
        tap("chatSettingsDeviceClaimOptionManualInstall")
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        // The link has to be on the clipboard before the clipboard button is tapped, because that
        // button reads it from there.
        clipboard.setPrimaryClip(ClipData.newPlainText("bind", bindLink(cdi)))
        tap("chatSettingsDeviceClaimClipboardButton")
        tap("chatSettingsManualBindSubmitButton")
        waitFor { activity.claimedDevice != null && activity.accountDevices.size > bound }
    }

    /** Scans from the page shown and connects to the stand-in; the device's services are read a moment after connecting. */
    private fun connect(scanTag: String) {
        val store = activity.bluetoothStore
        tap(scanTag)
        // single() below fails if more than one peripheral was discovered.
        waitFor { store.discoveredPeripherals.isNotEmpty() }
        tap(compose.onNode(hasContentDescription("蓝牙设备：${store.discoveredPeripherals.single().name}")))
        // The wait needs both an active connection and Wi‑Fi config support; the extra settle
        // afterwards gives the page time to reflect them.
        waitFor { store.hasActiveConnection && store.supportsWiFiConfig }
        settle()
    }

    @Test
    fun pastedBindLinkBindsTheDeviceToTheAccount() {
        signIn()
        bindByLink("cdi-npc-$suffix")
        assertEquals("cdi-npc-$suffix", activity.accountDevices.single().cdi)
        // The selected device's control id must be the id the account list gives the newly bound
        // device.
        assertEquals(activity.accountDevices.single().deviceId, activity.claimedDevice!!.controlDeviceId)
    }

    /** A private field of the QR analyzer that the camera is bound with now: its scanner, its scan result. */
    private fun boundQrAnalyzerField(name: String): Any? {
        // Exactly one ImageAnalysis must be bound. Its analyzer is cast to DeviceQrImageAnalyzer,
        // and the named private field is read by reflection after isAccessible is set.
        val analysis = ProcessCameraProvider.getInstance(activity).get().boundUseCases.filterIsInstance<ImageAnalysis>().single()
        return DeviceQrImageAnalyzer::class.java.getDeclaredField(name).apply { isAccessible = true }.get(analysis.analyzer as DeviceQrImageAnalyzer)
    }

    @Test
    fun scannedBindLinkTakesThePastedLinksPath() {
        signIn()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // ML Kit starts from its provider, which Android creates at app start and Robolectric does not.
        Robolectric.buildContentProvider(MlKitInitProvider::class.java).create()
        tap("chatDeviceStatusChip")
        tap("chatSettingsDeviceClaimOptionManualInstall")
        tap("chatSettingsManualBindScanButton")
        // The scanner is captured while the sheet is open, so it can still be called after the
        // sheet closes.
        val scanner = boundQrAnalyzerField("scanner") as BarcodeScanner
        // Matches only the close button inside the QR scanner sheet; the unmerged tree is searched
        // so the inner button can be found.
        tap(compose.onNode(hasTestTag("chatSettingsDeviceCloseButton") and hasAnyAncestor(hasTestTag("chatSettingsQrScannerSheet")), useUnmergedTree = true))
        // Closing the sheet must unbind every camera use case.
        assertEquals(emptyList<UseCase>(), ProcessCameraProvider.getInstance(activity).get().boundUseCases)
        // Running a blank 32×32 bitmap through the captured scanner must fail with the
        // closed-detector message, which shows that closing the sheet also closed the scanner.
        val closed = scanner.process(InputImage.fromBitmap(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888), 0))
        waitFor { closed.isComplete }
        assertEquals("This detector is already closed!", closed.exception?.message)
        // The payloads go to the sheet's scan result as the analyzer hands over a frame's first QR code.
        val malformed = "lucy://bind?cdi=cdi-$suffix"
        // The malformed link comes first and the full link second. Each round reopens the scanner,
        // which binds a new analyzer, so onScan is read again every time.
        for (payload in listOf(malformed, bindLink("cdi-qr-$suffix"))) {
            tap("chatSettingsManualBindScanButton")
            @Suppress("UNCHECKED_CAST")
            val onScan = boundQrAnalyzerField("onScan") as (String) -> Unit
            // The callback is invoked on the UI thread.
            compose.runOnUiThread { onScan(payload) }
            settle()
            if (payload == malformed) {
                // The status must show exactly the text ManualInstallBindingValidator gives for
                // the malformed link; the !! requires that text to be non-null.
                compose.onNodeWithTag("chatSettingsManualBindStatus", useUnmergedTree = true).assertTextEquals(ManualInstallBindingValidator(malformed)!!)
            }
        }
        waitFor { activity.claimedDevice != null && activity.accountDevices.isNotEmpty() }
        // Only the full link binds, so the account ends up with a single device carrying the QR
        // CDI.
        assertEquals("cdi-qr-$suffix", activity.accountDevices.single().cdi)
    }

    @Test
    fun deviceListShowsPresenceSelectsRenamesAndUnbinds() {
        val userId = signIn()
        bindByLink("cdi-one-$suffix")
        // With a device already bound, the second bind is opened from the chip and then the claim
        // button.
        bindByLink("cdi-two-$suffix") { tap("chatDeviceStatusChip"); tap("chatSettingsDeviceClaimButton") }
        tap("chatDeviceStatusChip")
        val now = System.currentTimeMillis()
        // The loop variable shadows the device field. Each row's content description must contain
        // "，在线" if isOnlineAt(now) holds and "，离线" otherwise.
        for (device in activity.accountDevices) {
            val presence = if (device.isOnlineAt(now)) "在线" else "离线"
            compose.onNodeWithTag("chatSettingsDeviceAccountRow_${device.deviceId}").assertContentDescriptionContains("，$presence", substring = true)
        }
        // Picks the device that is not currently selected, so tapping its row must switch the
        // selection.
        val other = activity.accountDevices.first { it.deviceId != activity.claimedDevice!!.controlDeviceId }
        compose.onNodeWithTag("chatSettingsDeviceAccountRow_${other.deviceId}").performClick()
        waitFor { activity.claimedDevice!!.controlDeviceId == other.deviceId }
        // The sheet's rename and unbind dialogs keep Compose from idling under Robolectric, so their
        // confirm buttons' handlers, as the sheet is handed them, are driven instead.
        compose.runOnUiThread { SaveClaimedDeviceNameFromSheet(activity)("书房 Lucy") }
        assertEquals("书房 Lucy", activity.claimedDevice!!.effectiveDisplayName)
        // The row state is built inside the activity's scope, where the extension is defined,
        // using the current selection.
        val row = with(activity) { other.toDeviceAccountRowState(activity.claimedDevice) }
        // The unbind handler gets the row and no-op callbacks for its remaining parameters.
        compose.runOnUiThread { UnbindClaimedDeviceFromSheet(activity)(row, {}, { _, _ -> }, {}) }
        // Reads the user centre directly with the session's authorization header, independent of
        // the app's cached list.
        val client = UserCenterDeviceClient("https://accounts.example/cephalon/user-center", activity.session!!.authorizationHeader)
        // One device is left at the user centre, and the app selects it.
        val listed = { runBlocking { client.listCurrentUserDevices(userId) }.map { it.deviceId } }
        waitFor { listed().size == 1 && activity.claimedDevice?.controlDeviceId == listed().single() }
        // A data-plane call that listed the devices before the unbind may publish its list after
        // it; the hub's refresh button reads the list again, and the app's list settles on it.
        tap("chatSettingsDeviceRefreshButton")
        waitFor { !activity.accountDevicesLoading && activity.accountDevices.map { it.deviceId } == listed() }
        // The unbound device must not still be the selected one.
        assertNotEquals(other.deviceId, activity.claimedDevice!!.controlDeviceId)
    }

    @Test
    fun bluetoothBindingConfiguresWiFiBindsAndTellsTheDevice() {
        val userId = signIn()
        val store = activity.bluetoothStore
        tap("chatDeviceStatusChip")
        // Opens the nearby-bind flow, whose scan button connect uses.
        tap("chatSettingsDeviceClaimOptionLucyPi")
        connect("chatSettingsNearbyBindScanButton")
        tap("chatSettingsNearbyBindWiFiScanButton")
        // Waits until a scan result exists and scanning has stopped, so the network list is final.
        waitFor { store.wifiScan != null && !store.isWiFiScanning }
        tap(compose.onNode(hasContentDescription("Wi‑Fi 网络：Lucy-WiFi", substring = true)))
        typeLast("lucy-stand-in")
        tap("chatSettingsNearbyBindWiFiConfigureButton")
        // Configuring Wi‑Fi finishes only once the device's network status reports it online for
        // binding.
        waitFor { store.networkStatus.isDeviceOnlineForBinding() }
        assertEquals("Lucy-WiFi", device.connectedSSID)
        // The bind submit needs bindInfo read from the device first.
        tap("chatSettingsNearbyBindReadInfoButton")
        waitFor { store.bindInfo != null }
        tap("chatSettingsNearbyBindSubmitButton")
        // Waits for three things: the Bluetooth device has recorded the signed-in user, the app
        // has selected a device, and the account list is non-empty.
        waitFor { device.boundUserID == userId && activity.claimedDevice != null && activity.accountDevices.isNotEmpty() }
        assertEquals(device.deviceID, activity.claimedDevice!!.controlDeviceId)
        // The account ends up holding exactly the Bluetooth device's CDI.
        assertEquals(listOf(device.cdi), activity.accountDevices.map { it.cdi })
    }

    @Test
    fun bluetoothTerminalSetsUpItsOwnerAndRunsASignedCommand() {
        signIn()
        bindByLink(device.cdi)
        tap("chatDeviceStatusChip")
        tap("chatSettingsDeviceConnectivityRow")
        connect("connectivityBluetoothScanButton")
        // Goes back from the connectivity page to the sheet, where the terminal row is shown.
        tap(compose.onNode(hasContentDescription("返回返回")))
        tap("chatSettingsDeviceBluetoothTerminalRow")
        val output = compose.onNodeWithTag("bluetoothTerminalOutput")
        // "setup 123456" has to complete as terminal_setup before the next command is sent.
        typeLast("setup 123456")
        tap("bluetoothTerminalSendButton")
        // Each wait checks the command name in the device's last terminal result, so the second
        // wait only passes on the shell result.
        waitFor { device.lastTerminalResult?.optString("command") == "terminal_setup" }
        typeLast("hostname")
        tap("bluetoothTerminalSendButton")
        waitFor { device.lastTerminalResult?.optString("command") == "shell" }
        settle()
        // The test expects the hostname output to contain the device's id.
        output.assertTextContains(device.deviceID, substring = true)
    }

    @Test
    fun connectivityPageStoresThePresetAndSwitchesTheDeviceWiFiOverBluetooth() {
        signIn()
        bindByLink(device.cdi)
        tap("chatDeviceStatusChip")
        tap("chatSettingsDeviceConnectivityRow")
        tap(compose.onNodeWithContentDescription("连接方式：USB"))
        // A fresh ConnectivitySettingsStore reads the preset back, so the USB choice must have
        // been persisted, not only held in memory.
        assertEquals(LocalConnectionPreset.Usb, ConnectivitySettingsStore(activity).localConnectionPreset)
        // The resolved local direct-link base URL for that preset must be shown on the page.
        compose.onNodeWithText(activity.connectivitySettingsStore.resolvedLocalDirectLinkBaseURL).assertExists()
        val store = activity.bluetoothStore
        connect("connectivityBluetoothScanButton")
        tap("connectivityWiFiScanButton")
        waitFor { store.wifiScan != null && !store.isWiFiScanning }
        settle()
        tap(compose.onNodeWithContentDescription("Wi‑Fi 网络：Lucy-WiFi", substring = true))
        val fields = compose.onAllNodes(hasSetTextAction())
        // The password field is taken as the second-to-last text field on the page, so typeLast is
        // not used here.
        fields[fields.fetchSemanticsNodes().size - 2].performTextInput("lucy-stand-in")
        settle()
        tap("connectivityWiFiSwitchButton")
        // The page confirms right after the tap that the Wi‑Fi configuration was sent; the device
        // joining the network is awaited separately below.
        compose.onNodeWithText("已发送 Wi‑Fi 配置，等待设备连接。").assertExists()
        waitFor { device.connectedSSID == "Lucy-WiFi" }
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            // Runs once before any test in the class, ahead of the rule launching the activity.
            StandIns.start()
        }
    }
}
