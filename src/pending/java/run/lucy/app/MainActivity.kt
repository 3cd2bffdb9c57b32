/*
 * MainActivity holds the state of a Compose-capable Android activity. It keeps Compose
 * MutableState holders that composables can read, coroutine Job handles and keyed Job maps for
 * background work, and plain flags, counters, pending files and media objects. Assigning a
 * MutableState notifies its readers and can trigger recomposition, while the plain var and map
 * fields change without notifying anyone, so only the state holders drive the UI. Most holders are
 * lateinit, so each must be assigned before its first read or Kotlin throws
 * UninitializedPropertyAccessException. None of the plain maps or vars is synchronized.
 */
package run.lucy.app

import android.media.MediaPlayer
import android.media.MediaRecorder
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import run.lucy.app.ui.chat.ChatPromptSuggestionItem
import run.lucy.app.ui.recharge.RechargeStateHolder
import run.lucy.app.ui.settings.SettingsViewModel

/**
 * ComponentActivity supplies the lifecycle, the activity result API behind the
 * ActivityResultLauncher field, and the host for Compose content.
 */
class MainActivity : ComponentActivity() {
    /**
     * Created at construction with Unknown, so a presence value exists before any status arrives;
     * each assignment notifies readers.
     */
    private val claimedDevicePresenceStatusState = mutableStateOf(ClaimedDevicePresenceStatus.Unknown)
    /**
     * Holds one Job per run id. Putting a new Job under an existing key replaces the entry without
     * cancelling the old Job, so any cancellation has to happen before the replacement.
     */
    private val sendJobsByRunId = mutableMapOf<String, Job>()
    /**
     * This map is separate from sendJobsByRunId, so the same run id can have a send Job and a
     * durable completion Job at the same time.
     */
    private val durableCompletionJobsByRunId = mutableMapOf<String, Job>()
    /**
     * linkedMapOf keeps insertion order, so iteration returns requests in the order their keys
     * were first added. Putting an existing key again updates the value but keeps its original
     * position.
     */
    private val pendingDurableMessageSyncRequests = linkedMapOf<String, AndroidDurableMessageSyncRequest>()
    /**
     * The state holds a read-only List, so a change only reaches Compose when a whole new list is
     * assigned.
     */
    private val dynamicSlashCommandsState = mutableStateOf<List<DynamicChatSlashCommand>>(emptyList())
    /**
     * A plain map keyed by string. Changes to it are not observed by Compose.
     */
    private val composerUploadJobs = mutableMapOf<String, Job>()
    /**
     * The labeled run block returns ChatUiState.initial() during construction, so unlike the
     * lateinit holders this state can be read before any lifecycle callback.
     */
    private val chatUiStateState = mutableStateOf(
        run lu@ {
            val initial = ChatUiState.initial()
            return@lu initial
        }
    )
    /**
     * These stores are public lateinit fields, so code outside the class can reach them. Any read
     * before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var sessionStore: SessionStore
    lateinit var connectivitySettingsStore: ConnectivitySettingsStore
    lateinit var rechargeState: RechargeStateHolder
    lateinit var settingsState: SettingsViewModel
    lateinit var bluetoothStore: LucyBluetoothProvisioningStore
    lateinit var chatReplyNotificationManager: ChatReplyNotificationManager
    /**
     * A null value means no session is held, so every use has to handle that case.
     */
    private var session: CephalonSession? = null
    private var claimedDevice: ClaimedLucyDevice? = null
    /**
     * Starts at 0L and is paired with claimedDevicePresenceRefreshJob on the next line.
     */
    private var claimedDevicePresenceRefreshGeneration = 0L
    private var claimedDevicePresenceRefreshJob: Job? = null
    private var cephalonModelOptionsLoadedBaseUrl: String? = null
    private var chatCacheScopeIdentifier: String? = null
    private var lastChatPreviewDeviceState: DeviceUiState? = null
    /**
     * Stays 0L until a revision is recorded.
     */
    private var lastPersistedChatRevision = 0L
    /**
     * Null until set; otherwise it pairs a String with a Boolean.
     */
    private var loginInitialStatus: Pair<String, Boolean>? = null
    private var loginJob: Job? = null
    private var uploadJob: Job? = null
    /**
     * Unlike the eagerly created holders above, this MutableState does not exist until it is
     * assigned.
     */
    private lateinit var isRecordingAudioState: MutableState<Boolean>
    private lateinit var chatAudioPlaybackStatesState: MutableState<Map<String, ChatAudioPlaybackState>>
    private lateinit var chatDocumentOpenStatesState: MutableState<Map<String, ChatDocumentOpenState>>
    /**
     * The recorder and its output file are both nullable, with null meaning none is held.
     */
    private var audioRecorder: MediaRecorder? = null
    private var audioRecordingFile: File? = null
    /**
     * These three flags start false and are plain vars, so flipping them does not recompose
     * anything.
     */
    private var audioRecordingUploadInFlight = false
    private var audioRecordingPermissionRequestInFlight = false
    private var pendingAudioRecordingAfterPermission = false
    /**
     * The player and its key are separate nullable fields, so both have to be updated together to
     * stay consistent.
     */
    private var chatAudioPlayer: MediaPlayer? = null
    private var chatAudioPlayerKey: String? = null
    private var chatAudioProgressJob: Job? = null
    private var deviceMediaDeleteJob: Job? = null
    private var deviceMediaExportJob: Job? = null
    private var deviceMediaOpenJob: Job? = null
    /**
     * A Long counter that starts at 0L.
     */
    private var deviceMediaOpenRequestId: Long = 0L
    private var deviceMediaThumbnailJob: Job? = null
    private var deviceMediaThumbnailGeneration = 0L
    /**
     * A null Boolean here is distinct from false, which gives three states: unset, enabled and
     * disabled.
     */
    private var deviceTerminalCapabilityOverrideDeviceId: String? = null
    private var deviceTerminalCapabilityOverrideEnabled: Boolean? = null

    /**
     * Launching on this scope before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var activityScope: CoroutineScope
    /**
     * MutableIntState stores a primitive Int, so reads and writes avoid boxing.
     */
    private lateinit var appRenderVersionState: MutableIntState
    /**
     * A null catalog is distinct from an empty list, while the selection below defaults to an
     * empty list rather than null.
     */
    private var chatPromptSuggestionCatalog: List<ChatPromptSuggestionItem>? = null
    private var chatPromptSuggestionSelection: List<ChatPromptSuggestionItem> = emptyList()
    private var chatPromptSuggestionThreadId: String? = null
    private var durableInboxPollingJob: Job? = null
    private var durableMessageSyncJob: Job? = null
    private var durableInboxSyncJob: Job? = null
    private var pendingDurableInboxSyncRequest: AndroidDurableInboxSyncRequest? = null
    /**
     * A single nullable slot, so it holds at most one queued submission at a time.
     */
    private var queuedBusySubmission: PendingBusySubmission? = null
    private var slashCommandCatalogRefreshJob: Job? = null
    private var dailyRewardCelebrationJob: Job? = null
    /**
     * Created eagerly with an empty list, while its loading and error holders are lateinit.
     */
    private val accountDevicesState = mutableStateOf<List<AccountDevice>>(emptyList())
    private lateinit var accountDevicesLoadingState: MutableState<Boolean>
    private lateinit var accountDevicesErrorState: MutableState<String?>
    private var accountDeviceRefreshJob: Job? = null
    private var accountDeviceRefreshGeneration = 0L
    private lateinit var deviceMediaAssetsState: MutableState<List<RemoteDeviceMediaAsset>>
    private lateinit var deviceMediaUploadFallbackAssetsState: MutableState<List<RemoteDeviceMediaAsset>>
    private lateinit var deviceMediaAssetsLoadingState: MutableState<Boolean>
    private lateinit var deviceMediaAssetsErrorState: MutableState<String?>
    /**
     * Sets collapse duplicate asset ids, so adding the same id twice leaves one entry.
     */
    private lateinit var deviceMediaRequiredAssetIdsState: MutableState<Set<String>>
    private lateinit var deviceMediaPendingRefreshAssetIdsState: MutableState<Set<String>>
    /**
     * The default structural equality policy compares maps by value, but ByteArray values compare
     * by identity. An equal-content array that is a different instance therefore counts as a
     * change.
     */
    private lateinit var deviceMediaThumbnailBytesState: MutableState<Map<String, ByteArray>>
    private lateinit var deviceMediaThumbnailLoadingIdsState: MutableState<Set<String>>
    private lateinit var deviceMediaThumbnailStatusTextState: MutableState<String?>
    private lateinit var chatImageAttachmentPreviewsState: MutableState<Map<String, ByteArray>>
    private lateinit var activeChatImageAttachmentPreviewState: MutableState<ChatImageAttachmentPreview?>
    private lateinit var deviceMediaImportingState: MutableState<Boolean>
    private lateinit var deviceMediaImportStatusState: MutableState<String?>
    private lateinit var deviceMediaExportingState: MutableState<Boolean>
    private lateinit var deviceMediaExportStatusState: MutableState<String?>
    private lateinit var deviceMediaDeletingState: MutableState<Boolean>
    private lateinit var deviceMediaOpeningState: MutableState<Boolean>
    private lateinit var deviceMediaOpenStatusState: MutableState<String?>
    private lateinit var deviceMediaTransferPausedState: MutableState<Boolean>
    private lateinit var deviceMediaTransferTasksState: MutableState<List<DeviceMediaTransferTask>>
    private lateinit var managedMediaFoldersState: MutableState<List<ManagedMediaFolder>>
    private lateinit var managedMediaFoldersLoadingState: MutableState<Boolean>
    private lateinit var managedMediaFoldersErrorState: MutableState<String?>
    private lateinit var managedMediaIndexRefreshingState: MutableState<Boolean>
    private lateinit var managedMediaIndexNoticeState: MutableState<String?>
    private var pendingCameraCaptureFile: File? = null
    private var pendingDeviceMediaExportAssetIds: List<String>? = null
    private lateinit var deviceInfoLoadingState: MutableState<Boolean>
    private lateinit var deviceInfoErrorState: MutableState<String?>
    private lateinit var deviceInfoSnapshotState: MutableState<DeviceInfoSnapshot?>
    private lateinit var deviceUpdateCheckLoadingState: MutableState<Boolean>
    private lateinit var deviceUpdateCheckErrorState: MutableState<String?>
    /**
     * Nullable Boolean, so null stays distinct from false.
     */
    private lateinit var deviceUpdateCheckUpdaterState: MutableState<Boolean?>
    /**
     * Null until a value in milliseconds is stored.
     */
    private lateinit var deviceUpdateCheckCheckedAtMillisecondsState: MutableState<Long?>
    private lateinit var deviceUpdateApplyLoadingState: MutableState<Boolean>
    private lateinit var deviceUpdateApplyErrorState: MutableState<String?>
    private lateinit var deviceUpdateApplyMessageState: MutableState<String?>
    private lateinit var deviceAppListLoadingState: MutableState<Boolean>
    private lateinit var deviceAppListErrorState: MutableState<String?>
    private lateinit var deviceAppRecordsState: MutableState<List<DeviceAppRecord>>
    private lateinit var deviceAppListRefreshedAtMillisecondsState: MutableState<Long?>
    private lateinit var deviceAppLifecycleLoadingAppIdState: MutableState<String?>
    private lateinit var deviceAppLifecycleLoadingOperationState: MutableState<String?>
    private lateinit var deviceAppLifecycleErrorAppIdState: MutableState<String?>
    private lateinit var deviceAppLifecycleErrorOperationState: MutableState<String?>
    private lateinit var deviceAppLifecycleErrorMessageState: MutableState<String?>
    private lateinit var deviceAppLifecycleSuccessAppIdState: MutableState<String?>
    private lateinit var deviceAppLifecycleSuccessMessageState: MutableState<String?>
    private lateinit var deviceTerminalCapabilityLoadingState: MutableState<Boolean>
    private lateinit var deviceTerminalCapabilityTargetEnabledState: MutableState<Boolean>
    private lateinit var deviceTerminalCapabilityErrorMessageState: MutableState<String?>
    private lateinit var deviceTerminalCapabilitySuccessMessageState: MutableState<String?>
    private lateinit var hermesPrivilegePhaseState: MutableState<HermesPrivilegePhase>
    private lateinit var hermesPrivilegeTargetEnabledState: MutableState<Boolean>
    private lateinit var hermesPrivilegeStatusState: MutableState<HermesTerminalPrivilegeStatus?>
    private lateinit var hermesPrivilegeErrorMessageState: MutableState<String?>
    private lateinit var deviceNetworkSpeedTestingState: MutableState<Boolean>
    private lateinit var deviceNetworkSpeedErrorState: MutableState<String?>
    private lateinit var deviceNetworkSpeedResultState: MutableState<DeviceNetworkSpeedTestResult?>
    private lateinit var deviceTransportPathState: MutableState<DeviceTransportPath?>
    private var pendingAttachmentPickerTarget: AttachmentPickerTarget? = null
    /**
     * The launcher takes an Array<String> as input. ActivityResultLaunchers have to be registered
     * before the activity reaches STARTED.
     */
    private lateinit var photoPermissionLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var isAddAccountAuthVisibleState: MutableState<Boolean>
    /**
     * Both flags start false and are plain vars that Compose does not observe.
     */
    private var isAppInForeground = false
    private var hasRequestedNotificationPermission = false
    private lateinit var hasAcceptedInitialLegalConsentState: MutableState<Boolean>
    private lateinit var isClaimingCephalonDailyRewardState: MutableState<Boolean>
    private lateinit var dailyRewardCelebrationState: MutableState<DailyRewardCelebrationState?>
    private lateinit var selectedCephalonModelIdState: MutableState<String?>
    private lateinit var pendingSelectedCephalonModelIdState: MutableState<String?>
    private lateinit var pendingHermesImageInputModeState: MutableState<HermesImageInputMode?>
    private lateinit var cephalonModelOptionsState: MutableState<List<CephalonModelOption>>
    private lateinit var cephalonModelOptionsLoadingState: MutableState<Boolean>
    private lateinit var cephalonModelOptionsErrorState: MutableState<String?>
    private lateinit var observedHermesModelConfigState: MutableState<ObservedHermesModelConfig?>
    private lateinit var modelConfigurationReadInProgressState: MutableState<Boolean>
    private lateinit var modelConfigurationWriteInProgressState: MutableState<Boolean>
    private lateinit var pendingCustomModelProvisioningEnabledState: MutableState<Boolean>
    private lateinit var pendingCustomModelProviderProfileState: MutableState<CustomModelProviderProfile?>
    private lateinit var pendingAuxiliaryModelPreferencesState: MutableState<SessionAuxiliaryModelPreferences?>
    private lateinit var modelProvisioningStatusMessageState: MutableState<String?>
    private lateinit var modelProvisioningStatusIsErrorState: MutableState<Boolean>
    private lateinit var modelProvisioningStatusRetryableState: MutableState<Boolean>
    private lateinit var selectedHermesPlatformState: MutableState<HermesPlatform?>
    private lateinit var observedHermesPlatformConfigsState: MutableState<List<HermesPlatformConfig>>
    private lateinit var hermesPlatformWeixinQrLoginState: MutableState<HermesWeixinQrLoginState?>
    private lateinit var platformProvisioningStatusMessageState: MutableState<String?>
    private lateinit var platformProvisioningStatusIsErrorState: MutableState<Boolean>
    private lateinit var platformProvisioningBusyState: MutableState<Boolean>
    /**
     * Stores an Int counter as a primitive MutableIntState.
     */
    private lateinit var platformProvisioningSuccessVersionState: MutableIntState
    private lateinit var platformProvisioningLastSucceededPlatformState: MutableState<HermesPlatform?>
    /**
     * These preference holders are nullable, so null remains distinct from every enum choice.
     */
    private lateinit var appearancePreferenceState: MutableState<AppearancePreference?>
    private lateinit var appLogoChoiceState: MutableState<AppLogoChoice?>
    private lateinit var appTextSizePreferenceState: MutableState<AppTextSizePreference?>
    private lateinit var chatMarkdownRenderStyleState: MutableState<ChatMarkdownRenderStyle?>
    private lateinit var albumPhotoAuthorizationState: MutableState<AlbumPhotoAuthorization?>
    private lateinit var albumSyncStatusState: MutableState<AlbumSyncStatus?>
    private var albumSyncRunGeneration = 0L

    /**
     * Each const val is a compile-time constant. The request codes fall in the 4001–4003 and
     * 4101–4103 ranges, so every result and permission callback can be told apart by its code.
     * MAX_FEEDBACK_IMAGE_COUNT is 6.
     */
    companion object {
        const val MAX_FEEDBACK_IMAGE_COUNT = 6
        const val REQUEST_PICK_ATTACHMENT = 4001
        const val REQUEST_CAPTURE_PHOTO = 4002
        const val REQUEST_EXPORT_DEVICE_MEDIA_DIRECTORY = 4003
        const val REQUEST_CAMERA_PERMISSION = 4101
        const val REQUEST_NOTIFICATION_PERMISSION = 4102
        const val REQUEST_AUDIO_RECORDING_PERMISSION = 4103
    }

    /**
     * Each of these fields holds at most one Job handle, and assigning a new one does not cancel
     * the previous Job.
     */
    private var bindJob: Job? = null
    private var albumSyncJob: Job? = null
    private var weixinPlatformQrPollingJob: Job? = null
    private var platformProvisioningJob: Job? = null
    private var modelProvisioningJob: Job? = null
    private var pendingModelProvisioningDeviceID: String? = null
    /**
     * The retry key and the delay are separate nullable fields, so setting or clearing one leaves
     * the other unchanged.
     */
    private var deferredModelProvisioningRetryKey: String? = null
    private var deferredModelProvisioningRetryAfterMilliseconds: Long? = null
    /**
     * Starts false and is a plain flag that is not observed by Compose.
     */
    private var hasUserSelectedHermesPlatform = false
}
