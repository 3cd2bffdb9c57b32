/*
 * Puts the signed-in chat screen together inside a modal navigation drawer. Inside are the top
 * bar, a gesture-aware message area that shows either the empty state or the message list, and the
 * composer. The Add and Skills sheets, the image viewer, the reward celebration and the device
 * sheet are composed afterwards as siblings of the drawer. Local state covers only the drawer
 * position, the open composer sheet and whether the device sheet is visible. Everything else comes
 * from arguments. Drawer choices close the drawer and then call their callback. The image viewer
 * and the celebration appear exactly while their state arguments are non-null.
 */
package run.lucy.app.ui.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Surface
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import run.lucy.app.ui.HorizontalGestureDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import run.lucy.app.BusyInputMode
import run.lucy.app.CephalonModelOption
import run.lucy.app.ChatMarkdownRenderStyle
import run.lucy.app.ChatSearchHighlightRequest
import run.lucy.app.ComposerAttachmentUploadUiState
import run.lucy.app.ConnectivitySettingsStore
import run.lucy.app.HermesAuxiliaryModelPreference
import run.lucy.app.HermesChatAttachment
import run.lucy.app.HermesPlatformKind
import run.lucy.app.LucyBluetoothProvisioningStore
import run.lucy.app.ui.device.DeviceAccountRowState
import run.lucy.app.ui.device.DeviceMediaAssetRowState
import run.lucy.app.ui.device.DeviceMediaFilter
import run.lucy.app.ui.device.DeviceScreenState
import run.lucy.app.ui.device.DeviceSheetHost
import run.lucy.app.ui.device.DeviceSheetInitialPage
import run.lucy.app.ui.device.DeviceSheetPresentation

/**
 * The signed-in screen: top bar with the device status chip, drawer with threads and search,
 * message list, follow-up suggestions, composer, the composer's sheets, the image viewer, the
 * daily-reward celebration and the device sheet. It holds only view state (drawer, open sheet,
 * active search highlight); every user action goes out through a callback.
 */
@Composable
internal fun ChatShellScreen(
    title: String,
    deviceState: ChatDeviceChromeState,
    drawerThreads: List<ChatDrawerThreadItem>,
    selectedThreadId: String,
    messages: List<ChatMessageUiItem>,
    promptSuggestions: List<ChatPromptSuggestionItem>,
    skillSuggestions: List<ChatPromptSuggestionItem>,
    markdownRenderStyle: ChatMarkdownRenderStyle,
    composerState: ChatComposerChromeState,
    showDailyReward: Boolean,
    isClaimingDailyReward: Boolean,
    dailyRewardCelebration: ChatDailyRewardCelebrationState?,
    newThreadContentDescription: String,
    deviceScreenState: DeviceScreenState,
    connectivitySettingsStore: ConnectivitySettingsStore,
    bluetoothStore: LucyBluetoothProvisioningStore,
    searchHighlightRequest: ChatSearchHighlightRequest?,
    imagePreviewStates: Map<String, ChatImageAttachmentPreviewState>,
    audioPlaybackStates: Map<String, ChatAudioAttachmentPlaybackState>,
    documentOpenStates: Map<String, ChatDocumentAttachmentOpenState>,
    activeImagePreview: ChatImageAttachmentViewerState?,
    onOpenDeviceConnection: () -> Unit,
    onRefreshDeviceList: () -> Unit,
    onBindDevice: (String, (Boolean) -> Unit, (String, Boolean) -> Unit, suspend () -> Boolean) -> Unit,
    onAdoptCloudDevice: ((Boolean) -> Unit, (String, Boolean) -> Unit, suspend () -> Boolean) -> Unit,
    onSaveDeviceName: (String) -> Unit,
    onWiFiRecoverySecretSynced: (String) -> Unit,
    onUnbindDevice: (DeviceAccountRowState, (Boolean) -> Unit, (String, Boolean) -> Unit, () -> Unit) -> Unit,
    onDeviceSelected: (DeviceAccountRowState) -> Unit,
    onDeviceUnavailableAction: (String) -> Unit,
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
    onSelectCustomModelProviderProfile: (String) -> Unit,
    onRemoveCustomModelProviderProfile: (String) -> Unit,
    onSaveCustomModelProvisioningSettings: (String, String, String, String, String) -> Unit,
    onSaveCustomModelProvisioningSettingsAndConfiguration: (String, String, String, String, String) -> Unit,
    onSaveAuxiliaryModelPreferenceAndConfiguration: (HermesAuxiliaryModelPreference) -> Unit,
    onClearDeviceConversationMediaRenderCache: () -> Unit,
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
    onOpenSettings: () -> Unit,
    onSelectThread: (String) -> Unit,
    onOpenSearchResult: (String, String?, String) -> Unit,
    onSearchHighlightRequestHandled: (String) -> Unit,
    onRenameThread: (String, String) -> Unit,
    onArchiveThread: (String) -> Unit,
    onDeleteThread: (String) -> Unit,
    onPromptSuggestionSelected: (ChatPromptSuggestionItem) -> Unit,
    onEditUserMessage: (String) -> Unit,
    onLoadImageAttachmentPreview: (HermesChatAttachment) -> Unit,
    onOpenImageAttachment: (HermesChatAttachment) -> Unit,
    onOpenAudioAttachment: (HermesChatAttachment) -> Unit,
    onOpenDocumentAttachment: (HermesChatAttachment) -> Unit,
    onCloseImageAttachmentPreview: () -> Unit,
    approvalActionMessageId: String?,
    onApprovalAction: (String) -> Unit,
    onClarificationSubmit: (String) -> Unit,
    onComposerDraftChanged: (String) -> Unit,
    onPickComposerAttachment: () -> Unit,
    onPickComposerFileAttachment: () -> Unit,
    onPickComposerAudioAttachment: () -> Unit,
    onRemoveComposerAttachment: (HermesChatAttachment) -> Unit,
    onRetryComposerAttachmentUpload: (ComposerAttachmentUploadUiState) -> Unit,
    onDismissComposerAttachmentUpload: (ComposerAttachmentUploadUiState) -> Unit,
    onClearComposerSkill: () -> Unit,
    onSlashCommandSelected: (ChatSlashCommand) -> Unit,
    onComposerCameraCapture: () -> Unit,
    onToggleComposerAudioRecording: () -> Boolean,
    onSendComposerMessage: () -> Unit,
    onNewThread: () -> Unit,
    onClaimDailyReward: () -> Unit,
    onDismissDailyRewardCelebration: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Drawer open and close are suspending animations, so click and gesture handlers launch them
    // in this scope.
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // Plain `remember`, so the flag resets to hidden when this screen leaves composition.
    var deviceSheetVisible by remember { mutableStateOf(false) }
    var composerSheet by remember { mutableStateOf<ComposerBottomSheet?>(null) }
    // Launches the close animation without waiting for it and then runs the action right away. The
    // action never waits for the drawer to finish closing.
    val closeDrawerThen: (() -> Unit) -> Unit = { action ->
        scope.launch { drawerState.close() }
        action()
    }
    // Enabled only while the drawer is open, so back closes the drawer first. Otherwise back goes
    // to whatever handler sits below.
    BackHandler(enabled = drawerState.isOpen) { scope.launch { drawerState.close() } }

    ModalNavigationDrawer(
        drawerState = drawerState,
        modifier = modifier,
        drawerContent = {
            ModalDrawerSheet(modifier = Modifier.testTag("chatDrawer")) {
                ChatDrawerContent(
                    threads = drawerThreads,
                    onSelectThread = { threadId -> closeDrawerThen { threadId?.let(onSelectThread) } },
                    onOpenSearchResult = { threadId, messageId, query ->
                        closeDrawerThen { threadId?.let { onOpenSearchResult(it, messageId, query) } }
                    },
                    onRenameThread = onRenameThread,
                    onArchiveThread = onArchiveThread,
                    onDeleteThread = onDeleteThread,
                    onOpenSettings = { closeDrawerThen(onOpenSettings) },
                )
            }
        },
    ) {
        Surface(modifier = Modifier.fillMaxSize()) {
            // The IME padding is on the whole column, so the keyboard shrinks the message area and
            // lifts the composer above it.
            Column(modifier = Modifier.fillMaxSize().imePadding()) {
                ChatTopBar(
                    title = title,
                    deviceState = deviceState,
                    showDailyReward = showDailyReward,
                    isClaimingDailyReward = isClaimingDailyReward,
                    newThreadContentDescription = newThreadContentDescription,
                    onOpenDrawer = { scope.launch { drawerState.open() } },
                    onOpenDevice = {
                        deviceSheetVisible = true
                        onOpenDeviceConnection()
                    },
                    onClaimDailyReward = onClaimDailyReward,
                    onNewThread = onNewThread,
                )
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        // A right swipe over the messages opens the drawer; a tap no child took
                        // closes the keyboard.
                        .pointerInput(Unit) {
                            // The swipe detector runs in the Initial pass, so it sees pointer
                            // events before the message list does. 72 dp is converted with the
                            // current density; at density 2.75 that is 198 px.
                            awaitEachGesture {
                                awaitChatHorizontalSwipe(
                                    pass = PointerEventPass.Initial,
                                    thresholdPx = 72.dp.toPx(),
                                    direction = HorizontalGestureDirection.Right,
                                ) { scope.launch { drawerState.open() } }
                            }
                        }
                        .pointerInput(Unit) {
                            // A separate `pointerInput` with its own gesture loop, so the
                            // tap-to-clear-focus check runs beside the swipe detector.
                            awaitEachGesture { awaitDismissComposerInputOnTap { focusManager.clearFocus() } }
                        },
                ) {
                    // The list is composed only when there are messages. Going from empty to
                    // non-empty creates a fresh list with its scroll and per-thread flags reset.
                    if (messages.isEmpty()) {
                        ChatEmptyState(
                            promptSuggestions = promptSuggestions,
                            onPromptSuggestionSelected = onPromptSuggestionSelected,
                        )
                    } else {
                        ChatMessageList(
                            selectedThreadId = selectedThreadId,
                            messages = messages,
                            markdownRenderStyle = markdownRenderStyle,
                            deviceState = deviceState,
                            searchHighlightRequest = searchHighlightRequest,
                            imagePreviewStates = imagePreviewStates,
                            audioPlaybackStates = audioPlaybackStates,
                            documentOpenStates = documentOpenStates,
                            approvalActionMessageId = approvalActionMessageId,
                            onSearchHighlightRequestHandled = onSearchHighlightRequestHandled,
                            onEditUserMessage = onEditUserMessage,
                            onLoadImageAttachmentPreview = onLoadImageAttachmentPreview,
                            onOpenImageAttachment = onOpenImageAttachment,
                            onOpenAudioAttachment = onOpenAudioAttachment,
                            onOpenDocumentAttachment = onOpenDocumentAttachment,
                            onApprovalAction = onApprovalAction,
                            onClarificationSubmit = onClarificationSubmit,
                            onPromptSuggestionSelected = onPromptSuggestionSelected,
                        )
                    }
                }
                // The composer's attach action only opens the Add sheet. The actual pickers are
                // reached through the sheet rows.
                ChatComposer(
                    state = composerState,
                    onDraftChanged = onComposerDraftChanged,
                    onPickAttachment = { composerSheet = ComposerBottomSheet.Add },
                    onRemoveAttachment = onRemoveComposerAttachment,
                    onRetryUpload = onRetryComposerAttachmentUpload,
                    onDismissUpload = onDismissComposerAttachmentUpload,
                    onClearSkill = onClearComposerSkill,
                    onSlashCommandSelected = onSlashCommandSelected,
                    onCameraCapture = onComposerCameraCapture,
                    onToggleAudioRecording = onToggleComposerAudioRecording,
                    onSend = onSendComposerMessage,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                )
            }
        }
    }

    // Composed outside the drawer. A picked skill goes out through the same callback as a tapped
    // prompt suggestion.
    ChatComposerSheets(
        sheet = composerSheet,
        skillSuggestions = skillSuggestions,
        onSheetChange = { composerSheet = it },
        onPickPhoto = onPickComposerAttachment,
        onCameraCapture = onComposerCameraCapture,
        onPickFile = onPickComposerFileAttachment,
        onPickAudio = onPickComposerAudioAttachment,
        onSkillSelected = onPromptSuggestionSelected,
    )
    // Shown whenever the caller passes a preview state. Closing only calls back, so the caller
    // must clear the preview for the viewer to go away.
    activeImagePreview?.let { preview ->
        ChatImageAttachmentViewer(state = preview, onClose = onCloseImageAttachmentPreview)
    }
    // Same contract as the viewer: the dialog stays until the caller stops passing a celebration.
    dailyRewardCelebration?.let { celebration ->
        ChatDailyRewardCelebration(state = celebration, onDismiss = onDismissDailyRewardCelebration)
    }
    if (deviceSheetVisible) {
        // Worked out from the current device kind each time this runs. An unbound device opens on
        // the Claim page in a bottom drawer, and any other kind opens on Home full screen.
        val unbound = deviceState.kind == ChatDeviceStatusKind.Unbound
        // This screen owns the sheet's visibility. Only `onClose` hides it again, while every
        // other device action is passed straight to the caller.
        DeviceSheetHost(
            state = deviceScreenState,
            connectivitySettingsStore = connectivitySettingsStore,
            bluetoothStore = bluetoothStore,
            initialPage = if (unbound) DeviceSheetInitialPage.Claim else DeviceSheetInitialPage.Home,
            presentation = if (unbound) DeviceSheetPresentation.BottomDrawer else DeviceSheetPresentation.FullScreen,
            onClose = { deviceSheetVisible = false },
            onRefreshDevices = onRefreshDeviceList,
            onBindDevice = onBindDevice,
            onAdoptCloudDevice = onAdoptCloudDevice,
            onSaveDeviceName = onSaveDeviceName,
            onWiFiRecoverySecretSynced = onWiFiRecoverySecretSynced,
            onUnbindDevice = onUnbindDevice,
            onDeviceSelected = onDeviceSelected,
            onUnavailableAction = onDeviceUnavailableAction,
            onRefreshDeviceInfo = onRefreshDeviceInfo,
            onCheckDeviceUpdate = onCheckDeviceUpdate,
            onApplyDeviceUpdate = onApplyDeviceUpdate,
            onRefreshDeviceApps = onRefreshDeviceApps,
            onApplyDeviceAppLifecycle = onApplyDeviceAppLifecycle,
            onSetRemoteTerminalCapability = onSetRemoteTerminalCapability,
            onSetHermesAllPermissions = onSetHermesAllPermissions,
            onRefreshModelOptions = onRefreshModelOptions,
            onSelectModel = onSelectModel,
            onToggleAlbumAutoSync = onToggleAlbumAutoSync,
            onToggleAlbumWifiOnly = onToggleAlbumWifiOnly,
            onToggleAlbumLowPowerPause = onToggleAlbumLowPowerPause,
            onRequestPhotoPermission = onRequestPhotoPermission,
            onRefreshHermesModelConfig = onRefreshHermesModelConfig,
            onSaveModelConfiguration = onSaveModelConfiguration,
            onDiscardModelConfiguration = onDiscardModelConfiguration,
            onRetryModelProvisioning = onRetryModelProvisioning,
            onToggleHermesNativeImageInput = onToggleHermesNativeImageInput,
            onToggleCustomModelProvisioning = onToggleCustomModelProvisioning,
            onToggleAutomaticModelProvisioning = onToggleAutomaticModelProvisioning,
            onSelectBusyInputMode = onSelectBusyInputMode,
            onToggleAttachmentStorageToDeviceFiles = onToggleAttachmentStorageToDeviceFiles,
            onSelectCustomModelProviderProfile = { providerId -> providerId?.let(onSelectCustomModelProviderProfile) },
            onRemoveCustomModelProviderProfile = onRemoveCustomModelProviderProfile,
            onSaveCustomModelProvisioningSettings = onSaveCustomModelProvisioningSettings,
            onSaveCustomModelProvisioningSettingsAndConfiguration = onSaveCustomModelProvisioningSettingsAndConfiguration,
            onSaveAuxiliaryModelPreferenceAndConfiguration = onSaveAuxiliaryModelPreferenceAndConfiguration,
            onClearMediaRenderCache = onClearDeviceConversationMediaRenderCache,
            onSelectHermesPlatform = onSelectHermesPlatform,
            onRefreshHermesPlatformConfig = onRefreshHermesPlatformConfig,
            onSaveHermesPlatformConfiguration = onSaveHermesPlatformConfiguration,
            onDisconnectHermesPlatform = onDisconnectHermesPlatform,
            onRequestWeixinPlatformQrLogin = onRequestWeixinPlatformQrLogin,
            onCheckWeixinPlatformQrStatus = onCheckWeixinPlatformQrStatus,
            onCopyWeixinPlatformQrData = onCopyWeixinPlatformQrData,
            onShareWeixinPlatformQr = onShareWeixinPlatformQr,
            onSaveWeixinPlatformQrToPhotoLibrary = onSaveWeixinPlatformQrToPhotoLibrary,
            onRefreshMediaAssets = onRefreshMediaAssets,
            onOpenMediaAsset = onOpenMediaAsset,
            onImportMediaAsset = onImportMediaAsset,
            onExportMediaAssets = onExportMediaAssets,
            onSaveMediaAssetsToPhotoLibrary = onSaveMediaAssetsToPhotoLibrary,
            onDeleteMediaAssets = onDeleteMediaAssets,
            onRefreshManagedMediaFolders = onRefreshManagedMediaFolders,
            onAddManagedMediaFolder = onAddManagedMediaFolder,
            onRemoveManagedMediaFolder = onRemoveManagedMediaFolder,
            onRefreshManagedMediaIndex = onRefreshManagedMediaIndex,
            onPauseMediaTransfer = onPauseMediaTransfer,
            onResumeMediaTransfer = onResumeMediaTransfer,
            onCancelMediaTransfer = onCancelMediaTransfer,
            onTestHttpMedia = onTestHttpMedia,
            modifier = Modifier.fillMaxSize(),
        )
    }
}
