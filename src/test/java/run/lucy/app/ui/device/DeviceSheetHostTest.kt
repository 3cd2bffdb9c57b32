/*
 * Shows DeviceSheetHost with a fixed DeviceScreenState of two account devices and two media
 * assets, real connectivity and Bluetooth stores, and callbacks that record binds, deletions and
 * close requests in test fields. Each test calls showHost first, then walks one part of the sheet
 * by tag: the device list and the manual bind form, or the album with its select-and-delete flow.
 * The bind callback runs its onBound continuation before returning, so whatever the host does
 * after a bind has run by the time of the assertions.
 */
package run.lucy.app.ui.device

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import run.lucy.app.ConnectivitySettingsStore
import run.lucy.app.LucyBluetoothProvisioningStore

// DeviceSheetHost over a real DeviceScreenState and Bluetooth store, driven through its pages.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DeviceSheetHostTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * dev-1 is current and online and dev-2 is neither, so their rows should show different
     * presence labels.
     */
    private val devices = listOf(
        DeviceAccountRowState("dev-1", "客厅龙虾派", "设备", "", "", isCurrent = true, isOnline = true, artwork = DeviceClaimTarget.LucyPi),
        DeviceAccountRowState("dev-2", "书房 NPC", "AI NPC", "", "", isCurrent = false, isOnline = false, artwork = DeviceClaimTarget.AiNpc),
    )
    /**
     * Two image assets with distinct ids. Only a2 is selected later, so the delete payload shows
     * the selection is passed on and not the whole list.
     */
    private val assets = listOf(
        DeviceMediaAssetRowState("a1", "beach.jpg", "1.2 MB", "", "image", "image/jpeg", 1_200_000, 1L),
        DeviceMediaAssetRowState("a2", "cat.png", "300 KB", "", "image", "image/png", 300_000, 2L),
    )
    /**
     * Shared by both tests: deviceAlbumEnabled is true and mediaAssets holds the two assets for
     * the album test.
     */
    private val state = DeviceScreenState(
        connectionKind = DeviceConnectionKind.Ready, accountId = "user-1", currentDeviceId = "dev-1", deviceTitle = "客厅龙虾派",
        deviceStatusText = "已连接", deviceStatusDetail = "", claimedAtLabel = null, accountDevices = devices,
        accountDevicesLoading = false, accountDevicesError = null, selectedModel = "m", selectedModelTitle = "m",
        modelOptions = emptyList(), modelOptionsLoading = false, modelOptionsError = null, modelPricingLines = emptyList(),
        attachmentStorageLabel = "", localConnectionLabel = "", bluetoothTerminalLabel = "", remoteTerminalLabel = "",
        backendConnectionLabel = "", transportPathLabel = "", backendModeLabel = "", mediaConnectionLabel = "",
        forceP2POnly = false, remoteTerminalAvailability = RemoteTerminalAvailability.Ready, remoteTerminalRuntime = null,
        networkSpeedTesting = false, networkSpeedError = null, networkSpeedResult = null, albumAutoSync = false,
        albumWifiOnly = false, albumLowPowerPause = false, localTestAddress = "", deviceAlbumEnabled = true,
        mediaAssets = assets, mediaAssetsLoading = false, mediaAssetsError = null, mediaImporting = false,
        mediaImportStatus = null, mediaExporting = false, mediaExportStatus = null,
    )
    /**
     * Links handed to onBindDevice, in call order.
     */
    private val bound = mutableListOf<String>()
    /**
     * One entry per delete call, holding the ids of the assets passed.
     */
    private val deleted = mutableListOf<List<String>>()
    /**
     * Counts onClose calls.
     */
    private var closed = 0

    /**
     * JUnit creates a new instance for each test method, so the recording fields start empty every
     * time. showHost must run before any node lookup because it sets the content.
     */
    private fun showHost() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val connectivity = ConnectivitySettingsStore(context)
        val bluetooth = LucyBluetoothProvisioningStore(context)
        compose.setContent {
            MaterialTheme {
                // onBindDevice records the link, then uses runBlocking so that onBound completes
                // on the calling thread before the callback returns.
                DeviceSheetHost(
                    state = state, connectivitySettingsStore = connectivity, bluetoothStore = bluetooth,
                    onClose = { closed++ }, onRefreshDevices = {},
                    onBindDevice = { link, _, _, onBound -> bound += link; runBlocking { onBound() } },
                    onAdoptCloudDevice = { _, _, _ -> }, onSaveDeviceName = {}, onWiFiRecoverySecretSynced = {},
                    onUnbindDevice = { _, _, _, _ -> }, onDeviceSelected = {}, onUnavailableAction = {},
                    onRefreshDeviceInfo = {}, onCheckDeviceUpdate = {}, onApplyDeviceUpdate = {}, onRefreshDeviceApps = {},
                    onApplyDeviceAppLifecycle = { _, _ -> }, onSetRemoteTerminalCapability = {}, onSetHermesAllPermissions = { _, _ -> },
                    onRefreshModelOptions = {}, onSelectModel = {}, onToggleAlbumAutoSync = {}, onToggleAlbumWifiOnly = {},
                    onToggleAlbumLowPowerPause = {}, onRequestPhotoPermission = {}, onRefreshHermesModelConfig = {},
                    onSaveModelConfiguration = {}, onDiscardModelConfiguration = {}, onRetryModelProvisioning = {},
                    onToggleHermesNativeImageInput = {}, onToggleCustomModelProvisioning = {}, onToggleAutomaticModelProvisioning = {},
                    onSelectBusyInputMode = {}, onToggleAttachmentStorageToDeviceFiles = {}, onSelectCustomModelProviderProfile = {},
                    onRemoveCustomModelProviderProfile = {}, onSaveCustomModelProvisioningSettings = { _, _, _, _, _ -> },
                    onSaveCustomModelProvisioningSettingsAndConfiguration = { _, _, _, _, _ -> },
                    onSaveAuxiliaryModelPreferenceAndConfiguration = {}, onClearMediaRenderCache = {}, onSelectHermesPlatform = {},
                    onRefreshHermesPlatformConfig = {}, onSaveHermesPlatformConfiguration = { _, _ -> }, onDisconnectHermesPlatform = {},
                    onRequestWeixinPlatformQrLogin = {}, onCheckWeixinPlatformQrStatus = {}, onCopyWeixinPlatformQrData = {},
                    onShareWeixinPlatformQr = {}, onSaveWeixinPlatformQrToPhotoLibrary = {}, onRefreshMediaAssets = {},
                    onOpenMediaAsset = {}, onImportMediaAsset = {}, onExportMediaAssets = {}, onSaveMediaAssetsToPhotoLibrary = {},
                    onDeleteMediaAssets = { picked -> deleted += picked.map { it.id } }, onRefreshManagedMediaFolders = {},
                    onAddManagedMediaFolder = {}, onRemoveManagedMediaFolder = {}, onRefreshManagedMediaIndex = {},
                    onPauseMediaTransfer = {}, onResumeMediaTransfer = {}, onCancelMediaTransfer = {}, onTestHttpMedia = {},
                )
            }
        }
    }

    @Test
    fun homeListsDevicesAndManualBindingRefusesAMalformedLinkAndBindsAGoodOne() {
        showHost()
        // The online device's row must contain 在线 (online) and the offline one 离线 (offline).
        compose.onNodeWithTag("chatSettingsDeviceAccountRow_dev-1").assertTextContains("在线")
        compose.onNodeWithTag("chatSettingsDeviceAccountRow_dev-2").assertTextContains("离线")

        // Scrolled into view first, since the claim button may sit below the visible part of the
        // home list.
        compose.onNodeWithTag("chatSettingsDeviceClaimButton").performScrollTo().performClick()
        // Every claim target's label must be on the claim page.
        listOf("龙虾派", "AI NPC", "AI 软件", "端脑云").forEach { compose.onNodeWithText(it).assertExists() }

        compose.onNodeWithTag("chatSettingsDeviceClaimOptionManualInstall").performClick()
        compose.onNodeWithTag("chatSettingsManualBindCodeField").performTextInput("https://uc.example/bind?cdi=CDI-42")
        compose.onNodeWithTag("chatSettingsManualBindSubmitButton").performClick()
        // The status reads: this is not a Lucy device binding link.
        compose.onNodeWithTag("chatSettingsManualBindStatus").assertTextContains("这不是 Lucy 设备绑定链接。")

        val link = "lucy://bind?cdi=CDI-42&user_center_base_url=https%3A%2F%2Fuc.example%2Fuser-center&device_type=lucy_pi"
        // Cleared first; otherwise the new link would be added to the refused text still in the
        // field.
        compose.onNodeWithTag("chatSettingsManualBindCodeField").performTextClearance()
        compose.onNodeWithTag("chatSettingsManualBindCodeField").performTextInput(link)
        compose.onNodeWithTag("chatSettingsManualBindSubmitButton").performClick()
        // Exactly one bind with the link unchanged, and the host closed once after the bind's
        // onBound ran.
        compose.runOnIdle {
            assertEquals(listOf(link), bound)
            assertEquals(1, closed)
        }
    }

    @Test
    fun albumListsMediaAndHandsTheSelectionToDelete() {
        showHost()
        // Opens the album page from its row, which is scrolled to first because it lies further
        // down the home list.
        compose.onNodeWithTag("chatSettingsDeviceAlbumRow").performScrollTo().performClick()
        compose.onNodeWithText("beach.jpg").assertExists()
        // Selection mode first; the row tap below then counts as selecting a2.
        compose.onNodeWithTag("deviceMediaSelectButton").performClick()
        compose.onNodeWithTag("deviceMediaAssetRow_a2").performScrollTo().performClick()
        // Delete goes through a confirmation; the callback is expected only after the confirm
        // button.
        compose.onNodeWithTag("deviceMediaDeleteSelectionButton").performScrollTo().performClick()
        compose.onNodeWithTag("deviceMediaDeleteConfirmButton").performClick()
        // A single delete call carrying only a2.
        compose.runOnIdle { assertEquals(listOf(listOf("a2")), deleted) }
    }
}
