/*
 * Builds the app's root Compose UI from state and callbacks that all come from the caller, and
 * holds no state of its own. It applies LucyTheme with the caller's dark-mode override and text
 * scale. Inside that theme it hands nearly every value and callback to LucyNavGraph unchanged. It
 * then lays the initial legal-consent dialog over the navigation graph while the caller's flag
 * asks for it. Data only flows down through parameters and user actions only flow up through the
 * lambdas, so a new screen input must be added to this signature, to the LucyNavGraph call below
 * and to LucyNavGraph itself.
 */
package run.lucy.app.ui

import android.net.Uri
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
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
import run.lucy.app.ui.auth.InitialAppLegalConsentDialog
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
import run.lucy.app.ui.chat.ChatSlashCommand
import run.lucy.app.ui.device.DeviceAccountRowState
import run.lucy.app.ui.device.DeviceMediaAssetRowState
import run.lucy.app.ui.device.DeviceMediaFilter
import run.lucy.app.ui.device.DeviceScreenState
import run.lucy.app.ui.navigation.LucyNavGraph
import run.lucy.app.ui.recharge.RechargeScreenState
import run.lucy.app.ui.settings.SettingsScreenState

/**
 * The opt-in is needed because the semantics property testTagsAsResourceId, set on the navigation
 * graph's modifier below, is marked ExperimentalComposeUiApi. Parameters come in three groups:
 * plain UI state, which is read at recomposition; store objects such as connectivitySettingsStore
 * and bluetoothStore, which are forwarded as they are; and callbacks, none of which this function
 * calls, wraps or replaces. Callbacks with nested function types, such as (Boolean) -> Unit,
 * (String, Boolean) -> Unit or suspend () -> Boolean, reach the screens as the same objects, so
 * their contract is set wholly by the caller and the screens that call them. Only
 * chatApprovalActionMessageId, darkThemeOverride, appTextScale and modifier have defaults, which
 * are null, null, 1f and Modifier. Callers that leave those out must pass the parameters that
 * follow them by name.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun LucyAndroidApp(
    isAuthenticated: Boolean,
    showInitialLegalConsent: Boolean,
    onAcceptInitialLegalConsent: () -> Unit,
    onDeclineInitialLegalConsent: () -> Unit,
    loginInitialStatus: Pair<String, Boolean>?,
    loginDebugInitiallyBusy: Boolean,
    loginDebugInitialPasswordVisible: Boolean,
    onCheckPhoneRegistered: (String, (Boolean) -> Unit, (String, Boolean) -> Unit, (Boolean) -> Unit) -> Unit,
    onRequestPhoneCode: (String, String, CephalonCaptchaSolution?, (Boolean) -> Unit, (String, Boolean) -> Unit, (CephalonClickCaptchaChallenge) -> Unit, (String) -> Unit) -> Unit,
    onPhoneCodeLogin: (String, String, String, (Boolean) -> Unit, (String, Boolean) -> Unit) -> Unit,
    onPhoneLogin: (String, String, String, (Boolean) -> Unit, (String, Boolean) -> Unit) -> Unit,
    onRequestPhoneRegisterCode: (String, String, CephalonCaptchaSolution?, (Boolean) -> Unit, (String, Boolean) -> Unit, (CephalonClickCaptchaChallenge) -> Unit, (String) -> Unit) -> Unit,
    onPhoneRegister: (String, String, String, String, String, (Boolean) -> Unit, (String, Boolean) -> Unit) -> Unit,
    onEmailLogin: (String, String, (Boolean) -> Unit, (String, Boolean) -> Unit) -> Unit,
    onRequestEmailRegisterCode: (String, CephalonCaptchaSolution?, (Boolean) -> Unit, (String, Boolean) -> Unit, (CephalonClickCaptchaChallenge) -> Unit, (String) -> Unit) -> Unit,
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
    darkThemeOverride: Boolean? = null,
    appTextScale: Float = 1f,
    isRechargeVisible: Boolean,
    rechargeState: RechargeScreenState,
    onOpenRecharge: () -> Unit,
    onCloseRecharge: () -> Unit,
    onSelectRechargePreset: (String) -> Unit,
    onSelectPaymentMethod: (PaymentMethod) -> Unit,
    onSubmitRechargeOrder: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // darkThemeOverride and appTextScale are read only here and are not forwarded to LucyNavGraph.
    // The theme is therefore the only path by which they reach the screens, and any screen that
    // needs them must get them from the theme. The default appTextScale of 1f is passed straight
    // through as fontScale, for example. Because the consent dialog below also sits inside this
    // content lambda, it picks up the same colour scheme and text scale as the rest of the app.
    LucyTheme(
        darkThemeOverride = darkThemeOverride,
        fontScale = appTextScale
    ) {
        // Nearly every argument is a one-to-one named pass-through, so renaming a parameter here
        // without changing LucyNavGraph breaks compilation, not behaviour. The one derived value
        // is chatMarkdownRenderStyle, which is read from settingsState rather than taken as its
        // own parameter. As a result, the chat screen and the settings screen always read the same
        // style from the same state object, and a change made through
        // onChatMarkdownRenderStyleSelected reaches chat once the caller issues a new
        // settingsState. The caller's modifier comes first in the chain. fillMaxSize and the
        // semantics block are appended after it, so any size or padding the caller sets is applied
        // before the graph is stretched to fill the space that remains. Setting
        // testTagsAsResourceId on this root node exposes the testTag values in the whole subtree
        // as view resource IDs. UI Automator-style tests can then find those elements by ID.
        LucyNavGraph(
            isAuthenticated = isAuthenticated,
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
            onSwitchSavedAccountFromAuth = onSwitchSavedAccountFromAuth,
            isAddAccountAuthVisible = isAddAccountAuthVisible,
            onDismissAddAccountAuth = onDismissAddAccountAuth,
            chatTitle = chatTitle,
            chatDeviceState = chatDeviceState,
            chatDrawerThreads = chatDrawerThreads,
            chatSelectedThreadId = chatSelectedThreadId,
            chatMessages = chatMessages,
            chatPromptSuggestions = chatPromptSuggestions,
            chatSkillSuggestions = chatSkillSuggestions,
            chatMarkdownRenderStyle = settingsState.chatMarkdownRenderStyle,
            chatComposerState = chatComposerState,
            showDailyReward = showDailyReward,
            isClaimingDailyReward = isClaimingDailyReward,
            dailyRewardCelebration = dailyRewardCelebration,
            chatNewThreadContentDescription = chatNewThreadContentDescription,
            chatSearchHighlightRequest = chatSearchHighlightRequest,
            chatImagePreviewStates = chatImagePreviewStates,
            chatAudioPlaybackStates = chatAudioPlaybackStates,
            chatDocumentOpenStates = chatDocumentOpenStates,
            activeChatImagePreview = activeChatImagePreview,
            deviceScreenState = deviceScreenState,
            connectivitySettingsStore = connectivitySettingsStore,
            bluetoothStore = bluetoothStore,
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
            onSelectChatThread = onSelectChatThread,
            onOpenChatSearchResult = onOpenChatSearchResult,
            onSearchHighlightRequestHandled = onSearchHighlightRequestHandled,
            onRenameChatThread = onRenameChatThread,
            onArchiveChatThread = onArchiveChatThread,
            onDeleteChatThread = onDeleteChatThread,
            onPromptSuggestionSelected = onPromptSuggestionSelected,
            onEditUserMessage = onEditUserMessage,
            onLoadChatImageAttachmentPreview = onLoadChatImageAttachmentPreview,
            onOpenChatImageAttachment = onOpenChatImageAttachment,
            onOpenChatAudioAttachment = onOpenChatAudioAttachment,
            onOpenChatDocumentAttachment = onOpenChatDocumentAttachment,
            onCloseChatImageAttachmentPreview = onCloseChatImageAttachmentPreview,
            chatApprovalActionMessageId = chatApprovalActionMessageId,
            onChatApprovalAction = onChatApprovalAction,
            onChatClarificationSubmit = onChatClarificationSubmit,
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
            isSettingsVisible = isSettingsVisible,
            settingsState = settingsState,
            onCloseSettings = onCloseSettings,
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
            isRechargeVisible = isRechargeVisible,
            rechargeState = rechargeState,
            onOpenRecharge = onOpenRecharge,
            onCloseRecharge = onCloseRecharge,
            onSelectRechargePreset = onSelectRechargePreset,
            onSelectPaymentMethod = onSelectPaymentMethod,
            onSubmitRechargeOrder = onSubmitRechargeOrder,
            modifier = modifier
                .fillMaxSize()
                .semantics { testTagsAsResourceId = true }
        )
        // The dialog is added after LucyNavGraph in the same content lambda, so it is composed on
        // top of whatever screen the graph is showing; it does not replace that screen. The
        // isAuthenticated flow underneath keeps composing and stays unaffected. This function
        // never clears showInitialLegalConsent itself. The dialog stays in composition until the
        // caller recomposes with the flag set to false. When that happens, the dialog leaves
        // composition on the next pass, along with any state it holds.
        if (showInitialLegalConsent) {
            // The accept and decline lambdas are passed directly, with no extra work around them.
            // Whatever the caller does on either choice is the only result of tapping it, and that
            // includes hiding the dialog by clearing showInitialLegalConsent. These two callbacks
            // and the flag are the only parameters that never reach LucyNavGraph.
            InitialAppLegalConsentDialog(
                onAccept = onAcceptInitialLegalConsent,
                onDecline = onDeclineInitialLegalConsent
            )
        }
    }
}
