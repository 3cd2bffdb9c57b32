/*
 * Holds the main screen's state as Compose snapshot state holders, so any composable that reads a
 * holder's value recomposes when that value is replaced. The session, connectivity and Bluetooth
 * stores are lateinit and must be assigned before first use. Background work is tracked as
 * nullable Job handles, launched from a scope that runs on the main thread. Most features follow
 * one pattern: a loading flag, an optional error string and a result value, each in its own holder
 * so the UI can show them separately. A few values are plain fields, and Compose does not observe
 * them.
 */
package run.lucy.app

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import run.lucy.app.ui.chat.ChatPromptSuggestionItem
import run.lucy.app.ui.device.DeviceAlbumPhotoAuthorization
import run.lucy.app.ui.device.HermesPrivilegeActionPhase

/**
 * An androidx ComponentActivity, so it can register activity-result launchers and has a lifecycle;
 * all the state below lives as long as this instance.
 */
class MainActivity : ComponentActivity() {
    /**
     * Reading any of these three stores before it is assigned throws
     * UninitializedPropertyAccessException, so they must be set before any code path touches them.
     */
    internal lateinit var sessionStore: SessionStore
    internal lateinit var connectivitySettingsStore: ConnectivitySettingsStore
    internal lateinit var bluetoothStore: LucyBluetoothProvisioningStore
    /**
     * Both start null and are plain fields, not snapshot state, so changing them alone does not
     * recompose the UI.
     */
    internal var session: CephalonSession? = null
    internal var claimedDevice: ClaimedLucyDevice? = null
    /**
     * Handles to running coroutines, kept so that earlier work can be checked or cancelled before
     * new work starts; each is null until a job is first stored.
     */
    internal var loginJob: Job? = null
    internal var bindJob: Job? = null
    internal var accountDeviceRefreshJob: Job? = null
    internal var accountDeviceRefreshGeneration: Long = 0L
    private val isRecordingAudioState = mutableStateOf(false)
    /**
     * Keyed by string ids. The holder only notices when a new map is assigned, so an update must
     * build a fresh map rather than change one in place; the declared Map type is read-only
     * anyway.
     */
    private val chatAudioPlaybackStatesState = mutableStateOf<Map<String, AndroidAudioPlaybackState>>(emptyMap())
    private val chatDocumentOpenStatesState = mutableStateOf<Map<String, AndroidAttachmentOpenState>>(emptyMap())
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings.
     * Dispatchers.Main runs launched work on the main thread, which is where the state holders
     * below are written.
     */
    private val activityScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * mutableIntStateOf stores a primitive Int without boxing; it starts at 0, and any new value
     * notifies its readers.
     */
    private val appRenderVersionState = mutableIntStateOf(0)
    /**
     * A plain list, not state, so replacing it does not trigger recomposition by itself.
     */
    private var chatPromptSuggestionSelection: List<ChatPromptSuggestionItem> = emptyList()
    private val accountDevicesState = mutableStateOf<List<ClaimedDeviceRecord>>(emptyList())
    private val accountDevicesLoadingState = mutableStateOf(false)
    private val accountDevicesErrorState = mutableStateOf<String?>(null)
    private val deviceMediaAssetsState = mutableStateOf<List<DeviceMediaAssetRecord>>(emptyList())
    private val deviceMediaUploadFallbackAssetsState = mutableStateOf<Map<String, ChatPendingImageAttachment>>(emptyMap())
    private val deviceMediaAssetsLoadingState = mutableStateOf(false)
    private val deviceMediaAssetsErrorState = mutableStateOf<String?>(null)
    private val deviceMediaRequiredAssetIdsState = mutableStateOf<Set<String>>(emptySet())
    private val deviceMediaPendingRefreshAssetIdsState = mutableStateOf<Set<String>>(emptySet())
    /**
     * Raw thumbnail bytes per asset id. ByteArray compares by reference, so a new map holding
     * freshly loaded but identical bytes still counts as a changed value and notifies readers.
     */
    private val deviceMediaThumbnailBytesState = mutableStateOf<Map<String, ByteArray>>(emptyMap())
    private val deviceMediaThumbnailLoadingIdsState = mutableStateOf<Set<String>>(emptySet())
    private val deviceMediaThumbnailStatusTextState = mutableStateOf<Map<String, String>>(emptyMap())
    private val chatImageAttachmentPreviewsState = mutableStateOf<Map<String, AndroidChatImageAttachmentPreview>>(emptyMap())
    private val activeChatImageAttachmentPreviewState = mutableStateOf<AndroidChatImageAttachmentPreview?>(null)
    private val deviceMediaImportingState = mutableStateOf(false)
    private val deviceMediaImportStatusState = mutableStateOf<String?>(null)
    private val deviceMediaExportingState = mutableStateOf(false)
    private val deviceMediaExportStatusState = mutableStateOf<String?>(null)
    private val deviceMediaDeletingState = mutableStateOf(false)
    private val deviceMediaOpeningState = mutableStateOf(false)
    private val deviceMediaOpenStatusState = mutableStateOf<String?>(null)
    private val deviceMediaTransferPausedState = mutableStateOf(false)
    private val deviceMediaTransferTasksState = mutableStateOf<List<AndroidDeviceMediaTransferTask>>(emptyList())
    private val managedMediaFoldersState = mutableStateOf<List<ManagedMediaFolderRecord>>(emptyList())
    private val managedMediaFoldersLoadingState = mutableStateOf(false)
    private val managedMediaFoldersErrorState = mutableStateOf<String?>(null)
    private val managedMediaIndexRefreshingState = mutableStateOf(false)
    private val managedMediaIndexNoticeState = mutableStateOf<String?>(null)
    /**
     * Asset ids kept as a plain field that the UI does not observe; it starts empty.
     */
    private var pendingDeviceMediaExportAssetIds: List<String> = emptyList()
    private val deviceInfoLoadingState = mutableStateOf(false)
    private val deviceInfoErrorState = mutableStateOf<String?>(null)
    private val deviceInfoSnapshotState = mutableStateOf<ClaimedDeviceInfoSnapshot?>(null)
    private val deviceUpdateCheckLoadingState = mutableStateOf(false)
    private val deviceUpdateCheckErrorState = mutableStateOf<String?>(null)
    private val deviceUpdateCheckUpdaterState = mutableStateOf<ClaimedDeviceUpdaterRecord?>(null)
    private val deviceUpdateCheckCheckedAtMillisecondsState = mutableStateOf<Long?>(null)
    private val deviceUpdateApplyLoadingState = mutableStateOf(false)
    private val deviceUpdateApplyErrorState = mutableStateOf<String?>(null)
    private val deviceUpdateApplyMessageState = mutableStateOf<String?>(null)
    private val deviceAppListLoadingState = mutableStateOf(false)
    private val deviceAppListErrorState = mutableStateOf<String?>(null)
    private val deviceAppRecordsState = mutableStateOf<List<ClaimedDeviceAppStorageRecord>>(emptyList())
    private val deviceAppListRefreshedAtMillisecondsState = mutableStateOf<Long?>(null)
    private val deviceAppLifecycleLoadingAppIdState = mutableStateOf<String?>(null)
    private val deviceAppLifecycleLoadingOperationState = mutableStateOf<ClaimedDeviceNativeAppOperation?>(null)
    private val deviceAppLifecycleErrorAppIdState = mutableStateOf<String?>(null)
    private val deviceAppLifecycleErrorOperationState = mutableStateOf<ClaimedDeviceNativeAppOperation?>(null)
    private val deviceAppLifecycleErrorMessageState = mutableStateOf<String?>(null)
    private val deviceAppLifecycleSuccessAppIdState = mutableStateOf<String?>(null)
    private val deviceAppLifecycleSuccessMessageState = mutableStateOf<String?>(null)
    private val deviceTerminalCapabilityLoadingState = mutableStateOf(false)
    private val deviceTerminalCapabilityTargetEnabledState = mutableStateOf<Boolean?>(null)
    private val deviceTerminalCapabilityErrorMessageState = mutableStateOf<String?>(null)
    private val deviceTerminalCapabilitySuccessMessageState = mutableStateOf<String?>(null)
    /**
     * Starts at the Idle phase, while the target, status and error holders beside it start null.
     */
    private val hermesPrivilegePhaseState = mutableStateOf(HermesPrivilegeActionPhase.Idle)
    private val hermesPrivilegeTargetEnabledState = mutableStateOf<Boolean?>(null)
    private val hermesPrivilegeStatusState = mutableStateOf<String?>(null)
    private val hermesPrivilegeErrorMessageState = mutableStateOf<String?>(null)
    private val deviceNetworkSpeedTestingState = mutableStateOf(false)
    private val deviceNetworkSpeedErrorState = mutableStateOf<String?>(null)
    private val deviceNetworkSpeedResultState = mutableStateOf<AndroidRealtimePathSpeedTestResult?>(null)
    private val deviceTransportPathState = mutableStateOf(AndroidRealtimePath.Unknown)
    /**
     * A plain field that starts at the Composer target; changing it does not recompose anything.
     */
    private var pendingAttachmentPickerTarget = AttachmentPickerTarget.Composer
    private val isAddAccountAuthVisibleState = mutableStateOf(false)
    /**
     * Starts true and is a plain Boolean, so Compose never observes it.
     */
    private var isAppInForeground = true
    private val hasAcceptedInitialLegalConsentState = mutableStateOf(false)
    private val isClaimingCephalonDailyRewardState = mutableStateOf(false)
    private val dailyRewardCelebrationState = mutableStateOf<CephalonDailyRewardCelebration?>(null)
    /**
     * Starts with a fixed default model id, while the pending selection holder beside it starts
     * null.
     */
    private val selectedCephalonModelIdState = mutableStateOf("kimi-k2.5")
    private val pendingSelectedCephalonModelIdState = mutableStateOf<String?>(null)
    private val pendingHermesImageInputModeState = mutableStateOf<HermesModelImageInputMode?>(null)
    private val cephalonModelOptionsState = mutableStateOf<List<CephalonModelOptionRecord>>(emptyList())
    private val cephalonModelOptionsLoadingState = mutableStateOf(false)
    private val cephalonModelOptionsErrorState = mutableStateOf<String?>(null)
    private val observedHermesModelConfigState = mutableStateOf<CephalonHermesModelConfigSnapshot?>(null)
    private val modelConfigurationReadInProgressState = mutableStateOf(false)
    private val modelConfigurationWriteInProgressState = mutableStateOf(false)
    private val pendingCustomModelProvisioningEnabledState = mutableStateOf<Boolean?>(null)
    private val pendingCustomModelProviderProfileState = mutableStateOf<CephalonHermesCustomModelProviderProfile?>(null)
    private val pendingAuxiliaryModelPreferencesState = mutableStateOf<Map<String, Boolean>>(emptyMap())
    private val modelProvisioningStatusMessageState = mutableStateOf<String?>(null)
    private val modelProvisioningStatusIsErrorState = mutableStateOf(false)
    private val modelProvisioningStatusRetryableState = mutableStateOf(false)
    private val selectedHermesPlatformState = mutableStateOf(HermesPlatformKind.Feishu)
    /**
     * The map values are nullable, so a platform can be present as a key with a null config, which
     * is different from the key being absent.
     */
    private val observedHermesPlatformConfigsState = mutableStateOf<Map<HermesPlatformKind, HermesPlatformConfig?>>(emptyMap())
    private val hermesPlatformWeixinQrLoginState = mutableStateOf<HermesPlatformWeixinQrLoginSnapshot?>(null)
    private val platformProvisioningStatusMessageState = mutableStateOf<String?>(null)
    private val platformProvisioningStatusIsErrorState = mutableStateOf(false)
    private val platformProvisioningBusyState = mutableStateOf(false)
    /**
     * An Int counter starting at 0, stored without boxing like the render version above.
     */
    private val platformProvisioningSuccessVersionState = mutableIntStateOf(0)
    private val platformProvisioningLastSucceededPlatformState = mutableStateOf<HermesPlatformKind?>(null)
    private val appearancePreferenceState = mutableStateOf(AppAppearancePreference.System)
    private val appLogoChoiceState = mutableStateOf(AppLogoChoice.Primary)
    private val appTextSizePreferenceState = mutableStateOf(AppTextSizePreference.Standard)
    private val chatMarkdownRenderStyleState = mutableStateOf(ChatMarkdownRenderStyle.LucyChat)
    private val albumPhotoAuthorizationState = mutableStateOf(DeviceAlbumPhotoAuthorization.NotDetermined)
    private val albumSyncStatusState = mutableStateOf<Map<String, Any?>?>(null)
    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED. The callback ignores the per-permission grant map and calls
     * refreshPhotoPermissionState instead, so the authorization state is worked out again rather
     * than taken from the result.
     */
    private val photoPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ ->
        refreshPhotoPermissionState()
    }
    /**
     * A computed property with no field of its own: the getter and setter go straight to
     * claimedDevicePresenceStatusState, so any assignment through it notifies the Compose readers
     * of that holder.
     */
    internal var claimedDevicePresenceStatus: ClaimedDevicePresenceStatus
        get() = claimedDevicePresenceStatusState.value
        set(value) {
            claimedDevicePresenceStatusState.value = value
        }
    /**
     * Handle to the presence refresh coroutine, null until one is stored.
     */
    internal var claimedDevicePresenceRefreshJob: Job? = null
}
