/*
 * Hosts the device sheet as a small page navigator: one remembered page value decides which device
 * screen is drawn, and each child gets lambdas that set that value instead of navigating on its
 * own. The host keeps no device data itself. It forwards the screen state, the two stores and the
 * many action callbacks unchanged to whichever page is showing. Two presentations share the same
 * page value and back handling. A bottom drawer offers only the claim list and the four binding
 * flows, while a full-screen view adds the home hub and the settings pages with animated slides.
 * Every binding flow in both presentations ends through finishBindingAndReturnToChat, which
 * refreshes devices and then closes the sheet.
 */
package run.lucy.app.ui.device

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import run.lucy.app.BusyInputMode
import run.lucy.app.CephalonModelOption
import run.lucy.app.ConnectivitySettingsStore
import run.lucy.app.HermesAuxiliaryModelPreference
import run.lucy.app.HermesPlatformKind
import run.lucy.app.LucyBluetoothProvisioningStore
import run.lucy.app.ui.blockPointerPassThrough

/**
 * The caller owns all device data and actions, and this composable only chooses a page and wires
 * callbacks to it. In the BottomDrawer presentation only the claim list and the four binding pages
 * can be reached, so most settings callbacks go unused there. initialPage picks the starting page,
 * and modifier is applied to the outermost container of whichever presentation is drawn.
 */
@Composable
fun DeviceSheetHost(
    state: DeviceScreenState,
    connectivitySettingsStore: ConnectivitySettingsStore,
    bluetoothStore: LucyBluetoothProvisioningStore,
    initialPage: DeviceSheetInitialPage = DeviceSheetInitialPage.Home,
    presentation: DeviceSheetPresentation = DeviceSheetPresentation.FullScreen,
    onClose: () -> Unit,
    onRefreshDevices: () -> Unit,
    onBindDevice: (String, (Boolean) -> Unit, (String, Boolean) -> Unit, suspend () -> Boolean) -> Unit,
    onAdoptCloudDevice: ((Boolean) -> Unit, (String, Boolean) -> Unit, suspend () -> Boolean) -> Unit,
    onSaveDeviceName: (String) -> Unit,
    onWiFiRecoverySecretSynced: (String) -> Unit,
    onUnbindDevice: (DeviceAccountRowState, (Boolean) -> Unit, (String, Boolean) -> Unit, () -> Unit) -> Unit,
    onDeviceSelected: (DeviceAccountRowState) -> Unit,
    onUnavailableAction: (String) -> Unit,
    onRefreshDeviceInfo: () -> Unit,
    onCheckDeviceUpdate: () -> Unit,
    onApplyDeviceUpdate: () -> Unit,
    onRefreshDeviceApps: () -> Unit,
    onApplyDeviceAppLifecycle: (String, String) -> Unit,
    onSetRemoteTerminalCapability: (Boolean) -> Unit,
    onSetHermesAllPermissions: (Boolean, String) -> Unit,
    onRefreshModelOptions: () -> Unit,
    onSelectModel: (CephalonModelOption) -> Unit,
    onToggleAlbumAutoSync: (Boolean) -> Unit,
    onToggleAlbumWifiOnly: (Boolean) -> Unit,
    onToggleAlbumLowPowerPause: (Boolean) -> Unit,
    onRequestPhotoPermission: () -> Unit,
    onRefreshHermesModelConfig: () -> Unit,
    onSaveModelConfiguration: () -> Unit,
    onDiscardModelConfiguration: () -> Unit,
    onRetryModelProvisioning: () -> Unit,
    onToggleHermesNativeImageInput: (Boolean) -> Unit,
    onToggleCustomModelProvisioning: (Boolean) -> Unit,
    onToggleAutomaticModelProvisioning: (Boolean) -> Unit,
    onSelectBusyInputMode: (BusyInputMode) -> Unit,
    onToggleAttachmentStorageToDeviceFiles: (Boolean) -> Unit,
    onSelectCustomModelProviderProfile: (String?) -> Unit,
    onRemoveCustomModelProviderProfile: (String) -> Unit,
    onSaveCustomModelProvisioningSettings: (String, String, String, String, String) -> Unit,
    onSaveCustomModelProvisioningSettingsAndConfiguration: (String, String, String, String, String) -> Unit,
    onSaveAuxiliaryModelPreferenceAndConfiguration: (HermesAuxiliaryModelPreference) -> Unit,
    onClearMediaRenderCache: () -> Unit,
    onSelectHermesPlatform: (HermesPlatformKind) -> Unit,
    onRefreshHermesPlatformConfig: () -> Unit,
    onSaveHermesPlatformConfiguration: (HermesPlatformKind, Map<String, String>) -> Unit,
    onDisconnectHermesPlatform: (HermesPlatformKind) -> Unit,
    onRequestWeixinPlatformQrLogin: (Map<String, String>) -> Unit,
    onCheckWeixinPlatformQrStatus: () -> Unit,
    onCopyWeixinPlatformQrData: () -> Unit,
    onShareWeixinPlatformQr: () -> Unit,
    onSaveWeixinPlatformQrToPhotoLibrary: () -> Unit,
    onRefreshMediaAssets: () -> Unit,
    onOpenMediaAsset: (DeviceMediaAssetRowState) -> Unit,
    onImportMediaAsset: (DeviceMediaFilter) -> Unit,
    onExportMediaAssets: (List<DeviceMediaAssetRowState>) -> Unit,
    onSaveMediaAssetsToPhotoLibrary: (List<DeviceMediaAssetRowState>) -> Unit,
    onDeleteMediaAssets: (List<DeviceMediaAssetRowState>) -> Unit,
    onRefreshManagedMediaFolders: () -> Unit,
    onAddManagedMediaFolder: (String) -> Unit,
    onRemoveManagedMediaFolder: (String) -> Unit,
    onRefreshManagedMediaIndex: () -> Unit,
    onPauseMediaTransfer: () -> Unit,
    onResumeMediaTransfer: () -> Unit,
    onCancelMediaTransfer: () -> Unit,
    onTestHttpMedia: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keep setup claim, child, and preference navigation scoped to the session that opened it.
    val page = remember(state.sessionIdentifier, initialPage, state.accountId) {
        // The page lives in composition state keyed on the session identifier, the initial page
        // and the account id. When any of these changes, the remembered value is dropped and
        // navigation restarts at the initial page, so a child page opened for one account or
        // session does not stay visible for another.
        mutableStateOf(
            when (initialPage) {
                // Only two entry points exist: Home starts on the device hub and Claim starts on
                // the claim target list. Every other page is reached by taps inside the sheet.
                DeviceSheetInitialPage.Home -> DevicePage.Home
                DeviceSheetInitialPage.Claim -> DevicePage.Claim
            },
        )
    }

    // Back handling is always enabled, so while the sheet is composed this handler consumes the
    // system back gesture. It is registered before the presentation branch, so both presentations
    // share it.
    BackHandler(enabled = true) {
        if (presentation == DeviceSheetPresentation.BottomDrawer) {
            // In the drawer, back from the claim list closes the sheet. Back from any other page,
            // including Home when the drawer was opened with initialPage Home, first returns to
            // the claim list, and a second back then closes.
            if (page.value == DevicePage.Claim) onClose() else page.value = DevicePage.Claim
            // Returning here keeps the full-screen rules below from also running for the drawer.
            return@BackHandler
        }
        // Full-screen back mirrors the onBack lambdas passed below. The four binding pages step
        // back to the claim list, Home closes the sheet, and every other page, including Claim,
        // returns to Home.
        when (page.value) {
            DevicePage.Home -> onClose()
            DevicePage.LucyPiBinding,
            DevicePage.AiNpcBinding,
            DevicePage.ManualInstallBinding,
            DevicePage.CephalonHermesBinding -> page.value = DevicePage.Claim
            else -> page.value = DevicePage.Home
        }
    }

    // The drawer shell receives onClose and the caller's modifier directly. Its content is a plain
    // when without transition animation.
    if (presentation == DeviceSheetPresentation.BottomDrawer) {
        DeviceBottomDrawerShell(
            onClose = onClose,
            modifier = modifier,
        ) {
            // Every drawer page is given claimOnly = true and onClose. The else branch draws the
            // same claim list for Home and for the settings pages, which have no drawer version,
            // but it leaves the page value unchanged.
            when (page.value) {
                // Each tap handler only changes the page value. The binding work itself starts
                // inside the chosen binding page.
                DevicePage.Claim -> DeviceClaimTargetListPage(
                    onClose = onClose,
                    claimOnly = true,
                    onLucyPiTap = { page.value = DevicePage.LucyPiBinding },
                    onAiNpcTap = { page.value = DevicePage.AiNpcBinding },
                    onAiSoftwareTap = { page.value = DevicePage.ManualInstallBinding },
                    onUnifiedCephalonTap = { page.value = DevicePage.CephalonHermesBinding },
                )
                // The Lucy Pi and AI NPC binding pages get the screen state and the Bluetooth
                // store along with the bind, refresh and selection callbacks. Completion closes
                // the whole sheet rather than returning to the claim list.
                DevicePage.LucyPiBinding -> LucyPiBindingPage(
                    state = state,
                    bluetoothStore = bluetoothStore,
                    onBack = { page.value = DevicePage.Claim },
                    onClose = onClose,
                    claimOnly = true,
                    onBindDevice = onBindDevice,
                    onRefreshDevices = onRefreshDevices,
                    onDeviceSelected = onDeviceSelected,
                    onFinished = { finishBindingAndReturnToChat(onRefreshDevices, onClose) },
                )
                DevicePage.AiNpcBinding -> AiNpcBindingPage(
                    state = state,
                    bluetoothStore = bluetoothStore,
                    onBack = { page.value = DevicePage.Claim },
                    onClose = onClose,
                    claimOnly = true,
                    onBindDevice = onBindDevice,
                    onRefreshDevices = onRefreshDevices,
                    onDeviceSelected = onDeviceSelected,
                    onFinished = { finishBindingAndReturnToChat(onRefreshDevices, onClose) },
                )
                // The manual install page and the cloud adoption page get neither the state nor
                // the Bluetooth store. The cloud page uses onAdoptCloudDevice, which takes no
                // device string, instead of onBindDevice.
                DevicePage.ManualInstallBinding -> ManualInstallBindingPage(
                    onBack = { page.value = DevicePage.Claim },
                    onClose = onClose,
                    claimOnly = true,
                    onBindDevice = onBindDevice,
                    onFinished = { finishBindingAndReturnToChat(onRefreshDevices, onClose) },
                )
                DevicePage.CephalonHermesBinding -> CephalonHermesBindingPage(
                    onBack = { page.value = DevicePage.Claim },
                    onClose = onClose,
                    claimOnly = true,
                    onAdoptCloudDevice = onAdoptCloudDevice,
                    onFinished = { finishBindingAndReturnToChat(onRefreshDevices, onClose) },
                )
                else -> DeviceClaimTargetListPage(
                    onClose = onClose,
                    claimOnly = true,
                    onLucyPiTap = { page.value = DevicePage.LucyPiBinding },
                    onAiNpcTap = { page.value = DevicePage.AiNpcBinding },
                    onAiSoftwareTap = { page.value = DevicePage.ManualInstallBinding },
                    onUnifiedCephalonTap = { page.value = DevicePage.CephalonHermesBinding },
                )
            }
        }
        // Leaving early skips the full-screen Box, so only one presentation is ever composed for a
        // given call.
        return
    }

    // The full-screen container fills its space and carries a fixed test tag and accessibility
    // description. Tests and accessibility services therefore find the same node whichever child
    // page is showing.
    Box(
        modifier = modifier
            .fillMaxSize()
            .blockPointerPassThrough()
            .background(deviceGroupedBackground())
            .testTag("chatSettingsDeviceAndNetworkPage")
            .semantics { contentDescription = "设备页面" },
        contentAlignment = Alignment.TopStart,
    ) {
        // Direction rule traced: Home to Detail matches the first clause, so it counts as forward.
        // The new page enters from the right at an offset of the full width while the old one
        // leaves to the left. For any page going back to Home, the negated group is false when the
        // ordinal rises and the last ordinal test fails when it falls, so returning Home always
        // slides backward. Between two non-Home pages, the direction follows enum ordinal order.
        // Entry takes 280 ms, exit 240 ms and both fades 120 ms.
        AnimatedContent(
            targetState = page.value,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = {
                val forward = (initialState == DevicePage.Home && targetState != DevicePage.Home) ||
                    (
                        targetState == DevicePage.Home &&
                            initialState != DevicePage.Home &&
                            targetState.ordinal > initialState.ordinal
                        ).not() &&
                    targetState.ordinal > initialState.ordinal
                (
                    slideInHorizontally(animationSpec = tween(280)) { if (forward) it else -it } +
                        fadeIn(animationSpec = tween(120))
                    ) togetherWith (
                    slideOutHorizontally(animationSpec = tween(240)) { if (forward) -it else it } +
                        fadeOut(animationSpec = tween(120))
                    ) using SizeTransform(clip = false)
            },
            label = "devicePageTransition",
        ) { target ->
            when (target) {
                // In full screen, the claim list's back goes to Home instead of closing, and the
                // claimOnly flag and onClose are not passed.
                DevicePage.Claim -> DeviceClaimTargetListPage(
                    onBack = { page.value = DevicePage.Home },
                    onLucyPiTap = { page.value = DevicePage.LucyPiBinding },
                    onAiNpcTap = { page.value = DevicePage.AiNpcBinding },
                    onAiSoftwareTap = { page.value = DevicePage.ManualInstallBinding },
                    onUnifiedCephalonTap = { page.value = DevicePage.CephalonHermesBinding },
                )
                // These binding pages use the same wiring as in the drawer, minus onClose and
                // claimOnly. Back still lands on the claim list, and finishing still closes the
                // sheet.
                DevicePage.LucyPiBinding -> LucyPiBindingPage(
                    state = state,
                    bluetoothStore = bluetoothStore,
                    onBack = { page.value = DevicePage.Claim },
                    onBindDevice = onBindDevice,
                    onRefreshDevices = onRefreshDevices,
                    onDeviceSelected = onDeviceSelected,
                    onFinished = { finishBindingAndReturnToChat(onRefreshDevices, onClose) },
                )
                DevicePage.AiNpcBinding -> AiNpcBindingPage(
                    state = state,
                    bluetoothStore = bluetoothStore,
                    onBack = { page.value = DevicePage.Claim },
                    onBindDevice = onBindDevice,
                    onRefreshDevices = onRefreshDevices,
                    onDeviceSelected = onDeviceSelected,
                    onFinished = { finishBindingAndReturnToChat(onRefreshDevices, onClose) },
                )
                DevicePage.ManualInstallBinding -> ManualInstallBindingPage(
                    onBack = { page.value = DevicePage.Claim },
                    onBindDevice = onBindDevice,
                    onFinished = { finishBindingAndReturnToChat(onRefreshDevices, onClose) },
                )
                DevicePage.CephalonHermesBinding -> CephalonHermesBindingPage(
                    onBack = { page.value = DevicePage.Claim },
                    onAdoptCloudDevice = onAdoptCloudDevice,
                    onFinished = { finishBindingAndReturnToChat(onRefreshDevices, onClose) },
                )
                // Home is the hub: each onX navigation lambda only sets the page, while naming,
                // selecting, unbinding, refreshing and unavailable actions go straight to the
                // caller.
                DevicePage.Home -> DeviceHomePage(
                    state = state,
                    onClose = onClose,
                    onRefreshDevices = onRefreshDevices,
                    onRefreshDeviceApps = onRefreshDeviceApps,
                    onClaimDevice = { page.value = DevicePage.Claim },
                    onAlbum = { page.value = DevicePage.Album },
                    onDetail = { page.value = DevicePage.Detail },
                    onApps = { page.value = DevicePage.Apps },
                    onConversation = { page.value = DevicePage.Conversation },
                    onImService = { page.value = DevicePage.ImService },
                    onConnectivity = { page.value = DevicePage.Connectivity },
                    onRemoteTerminal = { page.value = DevicePage.RemoteTerminal },
                    onBluetoothTerminal = { page.value = DevicePage.BluetoothTerminal },
                    onSaveDeviceName = onSaveDeviceName,
                    onDeviceSelected = onDeviceSelected,
                    onUnbindDevice = onUnbindDevice,
                    onUnavailableAction = onUnavailableAction,
                )
                // The conversation page receives all model, provisioning, busy-input and
                // attachment callbacks unchanged. The host adds only the back navigation.
                DevicePage.Conversation -> ConversationSettingsPage(
                    state = state,
                    onBack = { page.value = DevicePage.Home },
                    onRefreshModelOptions = onRefreshModelOptions,
                    onSelectModel = onSelectModel,
                    onRefreshHermesModelConfig = onRefreshHermesModelConfig,
                    onSaveModelConfiguration = onSaveModelConfiguration,
                    onDiscardModelConfiguration = onDiscardModelConfiguration,
                    onRetryModelProvisioning = onRetryModelProvisioning,
                    onToggleHermesNativeImageInput = onToggleHermesNativeImageInput,
                    onToggleCustomModelProvisioning = onToggleCustomModelProvisioning,
                    onToggleAutomaticModelProvisioning = onToggleAutomaticModelProvisioning,
                    onSelectBusyInputMode = onSelectBusyInputMode,
                    onToggleAttachmentStorageToDeviceFiles = onToggleAttachmentStorageToDeviceFiles,
                    onSelectCustomModelProviderProfile = onSelectCustomModelProviderProfile,
                    onRemoveCustomModelProviderProfile = onRemoveCustomModelProviderProfile,
                    onSaveCustomModelProvisioningSettings = onSaveCustomModelProvisioningSettings,
                    onSaveCustomModelProvisioningSettingsAndConfiguration = onSaveCustomModelProvisioningSettingsAndConfiguration,
                    onSaveAuxiliaryModelPreferenceAndConfiguration = onSaveAuxiliaryModelPreferenceAndConfiguration,
                    onClearMediaRenderCache = onClearMediaRenderCache,
                )
                // The IM service page receives the platform configuration and QR login callbacks
                // unchanged and returns to Home on back.
                DevicePage.ImService -> ImServicePage(
                    state = state,
                    onBack = { page.value = DevicePage.Home },
                    onSelectHermesPlatform = onSelectHermesPlatform,
                    onRefreshHermesPlatformConfig = onRefreshHermesPlatformConfig,
                    onSaveHermesPlatformConfiguration = onSaveHermesPlatformConfiguration,
                    onDisconnectHermesPlatform = onDisconnectHermesPlatform,
                    onRequestWeixinPlatformQrLogin = onRequestWeixinPlatformQrLogin,
                    onCheckWeixinPlatformQrStatus = onCheckWeixinPlatformQrStatus,
                    onCopyWeixinPlatformQrData = onCopyWeixinPlatformQrData,
                    onShareWeixinPlatformQr = onShareWeixinPlatformQr,
                    onSaveWeixinPlatformQrToPhotoLibrary = onSaveWeixinPlatformQrToPhotoLibrary,
                )
                // Connectivity is the only page given the connectivity settings store, and it also
                // gets the Bluetooth store and the recovery secret callback.
                DevicePage.Connectivity -> DeviceConnectivityPage(
                    state = state,
                    connectivitySettingsStore = connectivitySettingsStore,
                    bluetoothStore = bluetoothStore,
                    onRefreshDevices = onRefreshDevices,
                    onWiFiRecoverySecretSynced = onWiFiRecoverySecretSynced,
                    onBack = { page.value = DevicePage.Home },
                )
                // The detail page bundles device info refresh, update check and apply, and the
                // HTTP media test.
                DevicePage.Detail -> DeviceDetailPage(
                    state = state,
                    onBack = { page.value = DevicePage.Home },
                    onRefreshDeviceInfo = onRefreshDeviceInfo,
                    onCheckDeviceUpdate = onCheckDeviceUpdate,
                    onApplyDeviceUpdate = onApplyDeviceUpdate,
                    onTestHttpMedia = onTestHttpMedia,
                )
                // App management receives the lifecycle callback with its two strings and the two
                // capability setters unchanged.
                DevicePage.Apps -> DeviceAppManagementPage(
                    state = state,
                    onBack = { page.value = DevicePage.Home },
                    onRefreshDeviceApps = onRefreshDeviceApps,
                    onApplyDeviceAppLifecycle = onApplyDeviceAppLifecycle,
                    onSetRemoteTerminalCapability = onSetRemoteTerminalCapability,
                    onSetHermesAllPermissions = onSetHermesAllPermissions,
                )
                // The Bluetooth terminal is the only page that does not get the full state. It
                // gets the Bluetooth store and just the setup authorization taken from state.
                DevicePage.BluetoothTerminal -> BluetoothTerminalPage(
                    store = bluetoothStore,
                    setupAuthorization = state.bluetoothTerminalSetupAuthorization,
                    onBack = { page.value = DevicePage.Home },
                )
                // onOpenApps jumps straight to Apps. Since the Apps page's back goes to Home,
                // pressing back from there does not return to the remote terminal.
                DevicePage.RemoteTerminal -> RemoteTerminalPage(
                    state = state,
                    onBack = { page.value = DevicePage.Home },
                    onOpenApps = { page.value = DevicePage.Apps },
                )
                // The album page receives every media, sync-toggle, folder and transfer callback
                // unchanged. The album toggle callbacks are passed under shorter parameter names.
                DevicePage.Album -> DeviceAlbumPage(
                    state = state,
                    onBack = { page.value = DevicePage.Home },
                    onRefreshMediaAssets = onRefreshMediaAssets,
                    onImportMediaAsset = onImportMediaAsset,
                    onExportMediaAssets = onExportMediaAssets,
                    onSaveMediaAssetsToPhotoLibrary = onSaveMediaAssetsToPhotoLibrary,
                    onDeleteMediaAssets = onDeleteMediaAssets,
                    onToggleAutoSync = onToggleAlbumAutoSync,
                    onToggleWifiOnly = onToggleAlbumWifiOnly,
                    onToggleLowPowerPause = onToggleAlbumLowPowerPause,
                    onRequestPhotoPermission = onRequestPhotoPermission,
                    onRefreshManagedMediaFolders = onRefreshManagedMediaFolders,
                    onAddManagedMediaFolder = onAddManagedMediaFolder,
                    onRemoveManagedMediaFolder = onRemoveManagedMediaFolder,
                    onRefreshManagedMediaIndex = onRefreshManagedMediaIndex,
                    onPauseMediaTransfer = onPauseMediaTransfer,
                    onResumeMediaTransfer = onResumeMediaTransfer,
                    onCancelMediaTransfer = onCancelMediaTransfer,
                    onOpenMediaAsset = onOpenMediaAsset,
                )
            }
        }
    }
}

/**
 * This is the shared completion step for all four binding flows in both presentations, so a
 * successful bind always leaves the device sheet.
 */
private fun finishBindingAndReturnToChat(
    onRefreshDevices: () -> Unit,
    onClose: () -> Unit,
) {
    // The refresh callback is invoked first and the close callback second. Because both are plain
    // callbacks, this function does not wait for any work the refresh starts before closing.
    onRefreshDevices()
    onClose()
}
