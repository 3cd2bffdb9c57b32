/*
 * Builds the app's root screen stack from hoisted state: one base screen chosen by
 * isAuthenticated, then up to three full-screen overlays for settings, recharge and adding an
 * account, each sliding up from the bottom. It keeps no state of its own. Every visibility flag,
 * screen state and callback comes from the caller and is forwarded to the chat shell, auth,
 * settings or recharge screen, sometimes under a shorter name. Overlays are painted in declaration
 * order inside one Box, so add-account sits above recharge, which sits above settings, and the
 * system bar color is picked with the same priority. Nothing disappears until the caller flips the
 * matching flag in answer to a close callback.
 */
package run.lucy.app.ui.navigation

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import run.lucy.app.AppAppearancePreference
import run.lucy.app.AppLogoChoice
import run.lucy.app.AppTextSizePreference
import run.lucy.app.BusyInputMode
import run.lucy.app.CephalonCaptchaSolution
import run.lucy.app.CephalonClickCaptchaChallenge
import run.lucy.app.CephalonModelOption
import run.lucy.app.ChatMarkdownRenderStyle
import run.lucy.app.ChatSearchHighlightRequest
import run.lucy.app.ComposerAttachmentUploadUiState
import run.lucy.app.ConnectivitySettingsStore
import run.lucy.app.FeedbackImageDraft
import run.lucy.app.HermesAuxiliaryModelPreference
import run.lucy.app.HermesChatAttachment
import run.lucy.app.HermesPlatformKind
import run.lucy.app.LucyBluetoothProvisioningStore
import run.lucy.app.PaymentMethod
import run.lucy.app.SavedCephalonAccount
import run.lucy.app.ui.LucyDesignTokens
import run.lucy.app.ui.LucySystemBarsEffect
import run.lucy.app.ui.isLucyDarkTheme
import run.lucy.app.ui.blockPointerPassThrough
import run.lucy.app.ui.auth.CephalonAuthScreen
import run.lucy.app.ui.chat.ChatAudioAttachmentPlaybackState
import run.lucy.app.ui.chat.ChatComposerChromeState
import run.lucy.app.ui.chat.ChatDailyRewardCelebrationState
import run.lucy.app.ui.chat.ChatDeviceChromeState
import run.lucy.app.ui.chat.ChatDocumentAttachmentOpenState
import run.lucy.app.ui.chat.ChatDrawerThreadItem
import run.lucy.app.ui.chat.ChatImageAttachmentPreviewState
import run.lucy.app.ui.chat.ChatImageAttachmentViewerState
import run.lucy.app.ui.chat.ChatMessageUiItem
import run.lucy.app.ui.chat.ChatPromptSuggestionItem
import run.lucy.app.ui.chat.ChatShellScreen
import run.lucy.app.ui.chat.ChatSlashCommand
import run.lucy.app.ui.device.DeviceAccountRowState
import run.lucy.app.ui.device.DeviceMediaAssetRowState
import run.lucy.app.ui.device.DeviceMediaFilter
import run.lucy.app.ui.device.DeviceScreenState
import run.lucy.app.ui.recharge.RechargeScreen
import run.lucy.app.ui.recharge.RechargeScreenState
import run.lucy.app.ui.settings.SettingsScreen
import run.lucy.app.ui.settings.SettingsScreenState

/**
 * Composes the root stack from the given state; the parameters fall into groups by the screen that
 * reads them. The auth callbacks, login initial values and savedAccounts go to both auth screen
 * instances. The chat, device, media, model and platform parameters go only to ChatShellScreen.
 * settingsState and the account, appearance, logout and feedback callbacks go to SettingsScreen,
 * and rechargeState with the recharge callbacks go to RechargeScreen. Lambda arguments inside
 * callback types, such as (Boolean) -> Unit or (String, Boolean) -> Unit, are passed through
 * untouched. Only chatApprovalActionMessageId (null) and modifier have defaults.
 */
@Composable
internal fun LucyNavGraph(
    isAuthenticated: Boolean,
    loginInitialStatus: Pair<String, Boolean>?,
    loginDebugInitiallyBusy: Boolean,
    loginDebugInitialPasswordVisible: Boolean,
    onCheckPhoneRegistered: (String, (Boolean) -> Unit, (String, Boolean) -> Unit, (Boolean) -> Unit) -> Unit,
    onRequestPhoneCode: (
        String,
        String,
        CephalonCaptchaSolution?,
        (Boolean) -> Unit,
        (String, Boolean) -> Unit,
        (CephalonClickCaptchaChallenge) -> Unit,
        (String) -> Unit,
    ) -> Unit,
    onPhoneCodeLogin: (String, String, String, (Boolean) -> Unit, (String, Boolean) -> Unit) -> Unit,
    onPhoneLogin: (String, String, String, (Boolean) -> Unit, (String, Boolean) -> Unit) -> Unit,
    onRequestPhoneRegisterCode: (
        String,
        String,
        CephalonCaptchaSolution?,
        (Boolean) -> Unit,
        (String, Boolean) -> Unit,
        (CephalonClickCaptchaChallenge) -> Unit,
        (String) -> Unit,
    ) -> Unit,
    onPhoneRegister: (String, String, String, String, String, (Boolean) -> Unit, (String, Boolean) -> Unit) -> Unit,
    onEmailLogin: (String, String, (Boolean) -> Unit, (String, Boolean) -> Unit) -> Unit,
    onRequestEmailRegisterCode: (
        String,
        CephalonCaptchaSolution?,
        (Boolean) -> Unit,
        (String, Boolean) -> Unit,
        (CephalonClickCaptchaChallenge) -> Unit,
        (String) -> Unit,
    ) -> Unit,
    onEmailRegister: (String, String, String, (Boolean) -> Unit, (String, Boolean) -> Unit) -> Unit,
    onRefreshCaptcha: ((Boolean) -> Unit, (String, Boolean) -> Unit, (CephalonClickCaptchaChallenge) -> Unit) -> Unit,
    savedAccounts: List<SavedCephalonAccount>,
    onSwitchSavedAccountFromAuth: (String, (Boolean) -> Unit, (String, Boolean) -> Unit) -> Unit,
    isAddAccountAuthVisible: Boolean,
    onDismissAddAccountAuth: () -> Unit,
    chatTitle: String,
    chatDeviceState: ChatDeviceChromeState,
    chatDrawerThreads: List<ChatDrawerThreadItem>,
    chatSelectedThreadId: String,
    chatMessages: List<ChatMessageUiItem>,
    chatPromptSuggestions: List<ChatPromptSuggestionItem>,
    chatSkillSuggestions: List<ChatPromptSuggestionItem>,
    chatMarkdownRenderStyle: ChatMarkdownRenderStyle,
    chatComposerState: ChatComposerChromeState,
    showDailyReward: Boolean,
    isClaimingDailyReward: Boolean,
    dailyRewardCelebration: ChatDailyRewardCelebrationState?,
    chatNewThreadContentDescription: String,
    chatSearchHighlightRequest: ChatSearchHighlightRequest?,
    chatImagePreviewStates: Map<String, ChatImageAttachmentPreviewState>,
    chatAudioPlaybackStates: Map<String, ChatAudioAttachmentPlaybackState>,
    chatDocumentOpenStates: Map<String, ChatDocumentAttachmentOpenState>,
    activeChatImagePreview: ChatImageAttachmentViewerState?,
    deviceScreenState: DeviceScreenState,
    connectivitySettingsStore: ConnectivitySettingsStore,
    bluetoothStore: LucyBluetoothProvisioningStore,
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
    onSelectCustomModelProviderProfile: (String?) -> Unit,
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
    onSelectChatThread: (String) -> Unit,
    onOpenChatSearchResult: (String, String?, String) -> Unit,
    onSearchHighlightRequestHandled: (String) -> Unit,
    onRenameChatThread: (String, String) -> Unit,
    onArchiveChatThread: (String) -> Unit,
    onDeleteChatThread: (String) -> Unit,
    onPromptSuggestionSelected: (ChatPromptSuggestionItem) -> Unit,
    onEditUserMessage: (String) -> Unit,
    onLoadChatImageAttachmentPreview: (HermesChatAttachment) -> Unit,
    onOpenChatImageAttachment: (HermesChatAttachment) -> Unit,
    onOpenChatAudioAttachment: (HermesChatAttachment) -> Unit,
    onOpenChatDocumentAttachment: (HermesChatAttachment) -> Unit,
    onCloseChatImageAttachmentPreview: () -> Unit,
    chatApprovalActionMessageId: String? = null,
    onChatApprovalAction: (String) -> Unit,
    onChatClarificationSubmit: (String) -> Unit,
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
    isSettingsVisible: Boolean,
    settingsState: SettingsScreenState,
    onCloseSettings: () -> Unit,
    onToggleBalanceExpanded: () -> Unit,
    onRefreshBalance: () -> Unit,
    onLoadModelUsageRecords: () -> Unit,
    onTogglePhoneRevealed: () -> Unit,
    onToggleAccountList: () -> Unit,
    onClearAccountClosureMessage: () -> Unit,
    onSendAccountClosureCode: (String, String, (String) -> Unit) -> Unit,
    onSubmitAccountClosure: (String, String, String) -> Unit,
    onCancelAccountClosure: () -> Unit,
    onRefreshAccountStatus: () -> Unit,
    onRestoreArchivedThread: (String) -> Unit,
    onDeleteArchivedThread: (String) -> Unit,
    onAppearancePreferenceSelected: (AppAppearancePreference) -> Unit,
    onAppLogoSelected: (AppLogoChoice, (String, Boolean) -> Unit) -> Unit,
    onAppTextSizeSelected: (AppTextSizePreference) -> Unit,
    onChatMarkdownRenderStyleSelected: (ChatMarkdownRenderStyle) -> Unit,
    onShowLogoutConfirmation: () -> Unit,
    onHideLogoutConfirmation: () -> Unit,
    onConfirmLogout: () -> Unit,
    onLogoutAndSwitchAccount: (String) -> Unit,
    onLogoutSavedAccount: (String) -> Unit,
    onClearLocalCache: () -> Unit,
    onPrepareFeedbackImages: (List<Uri>, Int, (Boolean) -> Unit, (String, Boolean) -> Unit, (List<FeedbackImageDraft>) -> Unit) -> Unit,
    onSubmitFeedback: (String, List<FeedbackImageDraft>, (Boolean) -> Unit, (String, Boolean) -> Unit, (String) -> Unit) -> Unit,
    onSwitchAccount: (String) -> Unit,
    onAddAccount: () -> Unit,
    isRechargeVisible: Boolean,
    rechargeState: RechargeScreenState,
    onOpenRecharge: () -> Unit,
    onCloseRecharge: () -> Unit,
    onSelectRechargePreset: (String) -> Unit,
    onSelectPaymentMethod: (PaymentMethod) -> Unit,
    onSubmitRechargeOrder: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // 按最上层的可见页面选系统栏颜色。
    val systemBarColor = when {
        // The first matching branch wins, in the same order the overlays are stacked further down.
        // For example, with isRechargeVisible and isSettingsVisible both true, the recharge branch
        // matches first, and recharge is also the one drawn on top. The branches read the flags,
        // not AnimatedVisibility's progress. So as soon as a flag turns false the bars take the
        // next layer's color, while that overlay is still sliding out.
        isAddAccountAuthVisible -> LucyDesignTokens.Auth.colors().pageBackground
        // Recharge uses the general background token rather than a token from the Auth or Device
        // groups; this branch only runs when the add-account overlay is hidden.
        isRechargeVisible -> LucyDesignTokens.background
        // Settings takes the Device token group's grouped background. It applies only when neither
        // add-account nor recharge is visible, even though those overlays may be drawn over
        // settings.
        isSettingsVisible -> LucyDesignTokens.Device.colors().groupedBackground
        // The chat shell with no overlay open gets pure black or pure white, chosen by
        // isLucyDarkTheme(). When signed out with no overlay visible, the else branch reuses the
        // Auth page background, the same color as the add-account case, so the bars look the same
        // for both auth screens.
        isAuthenticated -> if (isLucyDarkTheme()) Color.Black else Color.White
        else -> LucyDesignTokens.Auth.colors().pageBackground
    }
    // Status and navigation bars always receive the same color. That color is recomputed each time
    // this function recomposes, so a change to any of the three overlay flags or to
    // isAuthenticated reruns the when above and passes the new value here.
    LucySystemBarsEffect(
        statusBarColor = systemBarColor,
        navigationBarColor = systemBarColor,
    )
    // The caller's modifier sizes only this Box; every child fills it with its own
    // Modifier.fillMaxSize(). Children paint in order: the base screen is at the bottom and each
    // later AnimatedVisibility is drawn over the earlier ones. Reordering the blocks changes which
    // overlay covers which, and the when above would then no longer match the visual order.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // Exactly one base screen is composed at a time. Flipping isAuthenticated removes the
        // other screen from composition along with any state it remembered. The three overlays
        // below are not gated by this flag; each shows whenever its own flag is true, whether the
        // base is the chat shell or the auth screen.
        if (isAuthenticated) {
            // Forwards the chat, device, media, model-provisioning and platform parameters
            // unchanged. Some names lose the chat prefix on the way, e.g. onSelectChatThread
            // becomes onSelectThread, chatSearchHighlightRequest becomes searchHighlightRequest
            // and chatApprovalActionMessageId becomes approvalActionMessageId. The shell receives
            // onOpenSettings but none of the recharge or add-account callbacks. It is the only
            // screen given connectivitySettingsStore and bluetoothStore.
            ChatShellScreen(
                title = chatTitle,
                deviceState = chatDeviceState,
                drawerThreads = chatDrawerThreads,
                selectedThreadId = chatSelectedThreadId,
                messages = chatMessages,
                promptSuggestions = chatPromptSuggestions,
                skillSuggestions = chatSkillSuggestions,
                markdownRenderStyle = chatMarkdownRenderStyle,
                composerState = chatComposerState,
                showDailyReward = showDailyReward,
                isClaimingDailyReward = isClaimingDailyReward,
                dailyRewardCelebration = dailyRewardCelebration,
                newThreadContentDescription = chatNewThreadContentDescription,
                deviceScreenState = deviceScreenState,
                connectivitySettingsStore = connectivitySettingsStore,
                bluetoothStore = bluetoothStore,
                searchHighlightRequest = chatSearchHighlightRequest,
                imagePreviewStates = chatImagePreviewStates,
                audioPlaybackStates = chatAudioPlaybackStates,
                documentOpenStates = chatDocumentOpenStates,
                activeImagePreview = activeChatImagePreview,
                onOpenDeviceConnection = onOpenDeviceConnection,
                onRefreshDeviceList = onRefreshDeviceList,
                onBindDevice = onBindDevice,
                onAdoptCloudDevice = onAdoptCloudDevice,
                onSaveDeviceName = onSaveDeviceName,
                onWiFiRecoverySecretSynced = onWiFiRecoverySecretSynced,
                onUnbindDevice = onUnbindDevice,
                onDeviceSelected = onDeviceSelected,
                onDeviceUnavailableAction = onDeviceUnavailableAction,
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
                onSelectCustomModelProviderProfile = onSelectCustomModelProviderProfile,
                onRemoveCustomModelProviderProfile = onRemoveCustomModelProviderProfile,
                onSaveCustomModelProvisioningSettings = onSaveCustomModelProvisioningSettings,
                onSaveCustomModelProvisioningSettingsAndConfiguration = onSaveCustomModelProvisioningSettingsAndConfiguration,
                onSaveAuxiliaryModelPreferenceAndConfiguration = onSaveAuxiliaryModelPreferenceAndConfiguration,
                onClearDeviceConversationMediaRenderCache = onClearDeviceConversationMediaRenderCache,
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
                onOpenSettings = onOpenSettings,
                onSelectThread = onSelectChatThread,
                onOpenSearchResult = onOpenChatSearchResult,
                onSearchHighlightRequestHandled = onSearchHighlightRequestHandled,
                onRenameThread = onRenameChatThread,
                onArchiveThread = onArchiveChatThread,
                onDeleteThread = onDeleteChatThread,
                onPromptSuggestionSelected = onPromptSuggestionSelected,
                onEditUserMessage = onEditUserMessage,
                onLoadImageAttachmentPreview = onLoadChatImageAttachmentPreview,
                onOpenImageAttachment = onOpenChatImageAttachment,
                onOpenAudioAttachment = onOpenChatAudioAttachment,
                onOpenDocumentAttachment = onOpenChatDocumentAttachment,
                onCloseImageAttachmentPreview = onCloseChatImageAttachmentPreview,
                approvalActionMessageId = chatApprovalActionMessageId,
                onApprovalAction = onChatApprovalAction,
                onClarificationSubmit = onChatClarificationSubmit,
                onComposerDraftChanged = onComposerDraftChanged,
                onPickComposerAttachment = onPickComposerAttachment,
                onPickComposerFileAttachment = onPickComposerFileAttachment,
                onPickComposerAudioAttachment = onPickComposerAudioAttachment,
                onRemoveComposerAttachment = onRemoveComposerAttachment,
                onRetryComposerAttachmentUpload = onRetryComposerAttachmentUpload,
                onDismissComposerAttachmentUpload = onDismissComposerAttachmentUpload,
                onClearComposerSkill = onClearComposerSkill,
                onSlashCommandSelected = onSlashCommandSelected,
                onComposerCameraCapture = onComposerCameraCapture,
                onToggleComposerAudioRecording = onToggleComposerAudioRecording,
                onSendComposerMessage = onSendComposerMessage,
                onNewThread = onNewThread,
                onClaimDailyReward = onClaimDailyReward,
                onDismissDailyRewardCelebration = onDismissDailyRewardCelebration,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // 未登录时显示登录页。
            CephalonAuthScreen(
                loginInitialStatus = loginInitialStatus,
                loginDebugInitiallyBusy = loginDebugInitiallyBusy,
                loginDebugInitialPasswordVisible = loginDebugInitialPasswordVisible,
                onCheckPhoneRegistered = onCheckPhoneRegistered,
                onRequestPhoneCode = onRequestPhoneCode,
                onPhoneCodeLogin = onPhoneCodeLogin,
                onPhoneLogin = onPhoneLogin,
                onRequestPhoneRegisterCode = onRequestPhoneRegisterCode,
                onPhoneRegister = onPhoneRegister,
                onEmailLogin = onEmailLogin,
                onRequestEmailRegisterCode = onRequestEmailRegisterCode,
                onEmailRegister = onEmailRegister,
                onRefreshCaptcha = onRefreshCaptcha,
                savedAccounts = savedAccounts,
                onSwitchSavedAccount = onSwitchSavedAccountFromAuth,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // 设置页作为覆盖层从底部升起。
        AnimatedVisibility(
            visible = isSettingsVisible,
            enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { it }) + fadeOut(),
            modifier = Modifier
                .fillMaxSize()
                .blockPointerPassThrough(),
        ) {
            // 系统返回键关闭设置页。
            BackHandler(enabled = isSettingsVisible) { onCloseSettings() }
            // Settings receives onCloseSettings both as onClose and through the BackHandler above,
            // so the close button and system back end in the same caller callback. It is the only
            // screen here handed onOpenRecharge and onAddAccount. Its onSwitchAccount is a
            // separate callback from the auth screens' onSwitchSavedAccountFromAuth.
            // AnimatedVisibility keeps this content composed while it slides out, so settingsState
            // must still be usable after isSettingsVisible turns false.
            SettingsScreen(
                state = settingsState,
                onClose = onCloseSettings,
                onOpenRecharge = onOpenRecharge,
                onToggleBalanceExpanded = onToggleBalanceExpanded,
                onRefreshBalance = onRefreshBalance,
                onLoadModelUsageRecords = onLoadModelUsageRecords,
                onTogglePhoneRevealed = onTogglePhoneRevealed,
                onToggleAccountList = onToggleAccountList,
                onClearAccountClosureMessage = onClearAccountClosureMessage,
                onSendAccountClosureCode = onSendAccountClosureCode,
                onSubmitAccountClosure = onSubmitAccountClosure,
                onCancelAccountClosure = onCancelAccountClosure,
                onRefreshAccountStatus = onRefreshAccountStatus,
                onRestoreArchivedThread = onRestoreArchivedThread,
                onDeleteArchivedThread = onDeleteArchivedThread,
                onAppearancePreferenceSelected = onAppearancePreferenceSelected,
                onAppLogoSelected = onAppLogoSelected,
                onAppTextSizeSelected = onAppTextSizeSelected,
                onChatMarkdownRenderStyleSelected = onChatMarkdownRenderStyleSelected,
                onShowLogoutConfirmation = onShowLogoutConfirmation,
                onHideLogoutConfirmation = onHideLogoutConfirmation,
                onConfirmLogout = onConfirmLogout,
                onLogoutAndSwitchAccount = onLogoutAndSwitchAccount,
                onLogoutSavedAccount = onLogoutSavedAccount,
                onClearLocalCache = onClearLocalCache,
                onPrepareFeedbackImages = onPrepareFeedbackImages,
                onSubmitFeedback = onSubmitFeedback,
                onSwitchAccount = onSwitchAccount,
                onAddAccount = onAddAccount,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // 充值页覆盖层。
        AnimatedVisibility(
            visible = isRechargeVisible,
            enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { it }) + fadeOut(),
            modifier = Modifier
                .fillMaxSize()
                .blockPointerPassThrough(),
        ) {
            // 下单期间不响应返回键。
            BackHandler(enabled = isRechargeVisible) { if (!rechargeState.isCreatingOrder) onCloseRecharge() }
            // The BackHandler above stays enabled while an order is being created, so it still
            // consumes the back press, and the press reaches neither settings nor the base screen.
            // For example, with isRechargeVisible and rechargeState.isCreatingOrder both true,
            // back is swallowed. Once isCreatingOrder is false, back calls onCloseRecharge, and
            // the overlay leaves only when the caller then clears isRechargeVisible.
            RechargeScreen(
                state = rechargeState,
                onSelectPreset = onSelectRechargePreset,
                onSelectPaymentMethod = onSelectPaymentMethod,
                onSubmitRechargeOrder = onSubmitRechargeOrder,
                onClose = onCloseRecharge,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // Drawn last, the add-account overlay covers recharge, settings and the base screen. Like
        // the other two overlays, it rises by its own full height: the offset lambda receives the
        // content height. For example, an overlay 2400 px tall starts at y = 2400 and animates to
        // 0 while fading in. On exit it slides back down to 2400 and fades out.
        AnimatedVisibility(
            visible = isAddAccountAuthVisible,
            enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { it }) + fadeOut(),
            modifier = Modifier
                .fillMaxSize()
                .blockPointerPassThrough(),
        ) {
            // The back dispatcher hands the press to the most recently registered enabled
            // callback. Normally that is the overlay opened last. If settings were opened while
            // this overlay was already up, the settings handler would take back first even though
            // settings is drawn below. Because enabled follows isAddAccountAuthVisible, back falls
            // through to the layer beneath during the exit animation, when this content is still
            // composed but the flag is false.
            BackHandler(enabled = isAddAccountAuthVisible) { onDismissAddAccountAuth() }
            // Receives the same auth callbacks, saved accounts and login initial values as the
            // base auth screen. So when both are composed, which happens if the caller shows this
            // overlay while isAuthenticated is false, a value such as loginInitialStatus appears
            // in both. The differences are the added onClose, wired to onDismissAddAccountAuth
            // exactly like the back handler, and the overlay host with its slide animation.
            CephalonAuthScreen(
                loginInitialStatus = loginInitialStatus,
                loginDebugInitiallyBusy = loginDebugInitiallyBusy,
                loginDebugInitialPasswordVisible = loginDebugInitialPasswordVisible,
                onCheckPhoneRegistered = onCheckPhoneRegistered,
                onRequestPhoneCode = onRequestPhoneCode,
                onPhoneCodeLogin = onPhoneCodeLogin,
                onPhoneLogin = onPhoneLogin,
                onRequestPhoneRegisterCode = onRequestPhoneRegisterCode,
                onPhoneRegister = onPhoneRegister,
                onEmailLogin = onEmailLogin,
                onRequestEmailRegisterCode = onRequestEmailRegisterCode,
                onEmailRegister = onEmailRegister,
                onRefreshCaptcha = onRefreshCaptcha,
                savedAccounts = savedAccounts,
                onSwitchSavedAccount = onSwitchSavedAccountFromAuth,
                onClose = onDismissAddAccountAuth,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
