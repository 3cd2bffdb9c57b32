/*
 * MainActivity holds the state of a Compose-capable Android activity. It keeps Compose
 * MutableState holders that composables can read, coroutine Job handles and keyed Job maps for
 * background work, and plain flags, counters, pending files and media objects. Assigning a
 * MutableState notifies its readers and can trigger recomposition, while the plain var and map
 * fields change without notifying anyone, so only the state holders drive the UI. The lateinit
 * stores must be assigned before their first read or Kotlin throws
 * UninitializedPropertyAccessException. None of the plain maps or vars is synchronized.
 *
 * Holds the main screen's state as Compose snapshot state holders, so any composable that reads a
 * holder's value recomposes when that value is replaced. The session, connectivity and Bluetooth
 * stores are lateinit and must be assigned before first use. Background work is tracked as
 * nullable Job handles, launched from a scope that runs on the main thread. Most features follow
 * one pattern: a loading flag, an optional error string and a result value, each in its own holder
 * so the UI can show them separately. A few values are plain fields, and Compose does not observe
 * them.
 *
 * Fields declared with `by mutableStateOf` or `mutableIntStateOf` are Compose snapshot state, so a
 * read during composition is tracked and each reassignment schedules recomposition, while plain vars
 * and maps are not observed. Collections stored in state fields are read-only values, so a change
 * must assign a new list, set or map. Job fields and job maps keep coroutine handles so they can
 * later be checked or cancelled. Every member is internal, so any code in the same module may read
 * or write it.
 *
 * Holds the activity's screen state, mostly as Compose snapshot state, so any composable reading
 * these properties recomposes when they are assigned. Most features follow a loading flag, a
 * nullable error message and a nullable result, where null means nothing is recorded yet. The
 * plain fields (jobs, request ids, pending lists, some flags) are not observed, so changing them
 * triggers no recomposition. Internal visibility lets code anywhere in the module read and write
 * this state directly.
 *
 * MainActivity holds app-wide state for model choice, model and platform provisioning, appearance
 * and album sync, mostly as Compose observable properties that other code reads and writes through
 * internal access. onCreate creates the stores first, then restores saved preferences, the session
 * and the claimed device, then starts chat, inbox and command-catalog work. It then builds the
 * settings and recharge holders and only after that sets the Compose content. The photo permission
 * launcher writes its result into albumPhotoAuthorization, then either restarts album auto-sync or
 * refreshes the chrome. Coroutine work shares activityScope.
 *
 * Builds the app's single Compose screen tree from the activity's state. On each composition,
 * onCreateContent reads the session, the legal-consent flag, the recharge and settings holders and
 * the chat state into plain values. It then hands them to LucyAndroidApp together with a callback
 * for every user action. Data flows one way into the UI. Events come back through method
 * references on this activity, or through lambdas that call the settings and recharge state
 * holders. Those change the state that the next composition reads. The signed-in state depends
 * only on whether session is non-null, so sign-in and sign-out work through that one field.
 *
 * Maps device, media-asset, folder and chat-attachment models into the row and target states the
 * device screens render, and holds a few activity-level actions. The extension functions are
 * members, so they can read activity state: the terminal-capability override pair and the
 * per-asset thumbnail maps feed into what they return. The capability override works in two steps.
 * The list version applies the stored device id and flag to the matching device, and
 * withTerminalCapability rewrites that device's capability list. Activity results arrive through
 * onActivityResult and are sent to a handler chosen by request code.
 *
 * Runs the main screen's lifecycle and passes system callbacks to helper methods on this same
 * activity. onStart sets the foreground flag and restarts presence monitoring, album auto-sync and
 * inbox polling. onStop stops polling and presence monitoring. onDestroy cancels every tracked
 * job, closes the Bluetooth store if it was created, and cancels activityScope. Permission and
 * picker results are routed by request code and by a picker target that is read once and then
 * reset. The EdgeMediaAsset extensions classify media by normalized kind or MIME type, using the
 * display name and the asset's URLs as extra inputs.
 */
package run.lucy.app

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import run.lucy.app.ui.LucyAndroidApp
import run.lucy.app.ui.chat.ChatAudioAttachmentPlaybackState
import run.lucy.app.ui.chat.ChatDailyRewardCelebrationState
import run.lucy.app.ui.chat.ChatDocumentAttachmentOpenState
import run.lucy.app.ui.chat.ChatImageAttachmentPreviewState
import run.lucy.app.ui.chat.ChatImageAttachmentViewerState
import run.lucy.app.ui.chat.ChatPromptSuggestionItem
import run.lucy.app.ui.chat.ChatSlashCommand
import run.lucy.app.ui.device.DeviceAccountRowState
import run.lucy.app.ui.device.DeviceAlbumPhotoAuthorization
import run.lucy.app.ui.device.DeviceAlbumSyncStatusState
import run.lucy.app.ui.device.DeviceAppRecordState
import run.lucy.app.ui.device.DeviceClaimTarget
import run.lucy.app.ui.device.DeviceInfoSnapshotState
import run.lucy.app.ui.device.DeviceMediaAssetRowState
import run.lucy.app.ui.device.DeviceMediaManagedFolderState
import run.lucy.app.ui.device.DeviceMediaTransferTaskState
import run.lucy.app.ui.device.DeviceNetworkSpeedResultState
import run.lucy.app.ui.device.DeviceUpdaterSnapshotState
import run.lucy.app.ui.device.HermesPrivilegeActionPhase
import run.lucy.app.ui.device.HermesPrivilegeStatusState
import run.lucy.app.ui.device.deviceArtworkTarget
import run.lucy.app.ui.recharge.RechargeStateHolder
import run.lucy.app.ui.settings.SettingsArchivedThreadItem
import run.lucy.app.ui.settings.SettingsViewModel

/**
 * ComponentActivity supplies the lifecycle, the activity result API behind the
 * ActivityResultLauncher field, and the host for Compose content.
 *
 * An androidx ComponentActivity, so it can register activity-result launchers and has a lifecycle;
 * all the state below lives as long as this instance.
 *
 * Activity that owns the session and the login and prompt fields that onCreateContent reads. Every
 * callback passed to the UI is bound to this instance. Work triggered from the UI therefore runs
 * against this activity's state, and the recharge submit lambda passes the activity itself to the
 * recharge holder.
 */
class MainActivity : ComponentActivity() {
    /**
     * Created at construction with Unknown, so a presence value exists before any status arrives;
     * each assignment notifies readers.
     *
     * Any assignment to it notifies the Compose readers of this state.
     */
    internal var claimedDevicePresenceStatus by mutableStateOf(ClaimedDevicePresenceStatus.Unknown)
    /**
     * Holds one Job per run id. Putting a new Job under an existing key replaces the entry without
     * cancelling the old Job, so any cancellation has to happen before the replacement.
     *
     * A map holds at most one Job per run id, so putting a second job under an existing id
     * replaces the stored handle without cancelling the earlier coroutine.
     */
    internal val sendJobsByRunId = mutableMapOf<String, Job>()
    /**
     * This map is separate from sendJobsByRunId, so the same run id can have a send Job and a
     * durable completion Job at the same time.
     */
    internal val durableCompletionJobsByRunId = mutableMapOf<String, Job>()
    internal var durableInboxSyncJob: Job? = null
    internal var pendingDurableInboxSyncRequest: AndroidDurableInboxSyncRequest? = null
    internal var durableInboxPollingJob: Job? = null

    /**
     * linkedMapOf keeps insertion order, so iteration returns requests in the order their keys
     * were first added. Putting an existing key again updates the value but keeps its original
     * position.
     *
     * LinkedHashMap keeps insertion order, so iteration yields keys oldest first, and putting a
     * request under a key already present updates its value but keeps its original position.
     */
    internal val pendingDurableMessageSyncRequests = LinkedHashMap<String, AndroidDurableMessageSyncRequest>()
    internal var durableMessageSyncJob: Job? = null
    /**
     * The state holds a read-only List, so a change only reaches Compose when a whole new list is
     * assigned.
     */
    internal var dynamicSlashCommands by mutableStateOf(emptyList<ChatSlashCommand>())
    /**
     * Handle to the presence refresh coroutine, null until one is stored.
     */
    internal var claimedDevicePresenceRefreshJob: Job? = null
    /**
     * Starts at 0L and is paired with claimedDevicePresenceRefreshJob above.
     *
     * Plain Long rather than snapshot state, so changing it never triggers recomposition.
     */
    internal var claimedDevicePresenceRefreshGeneration = 0L

    internal var uploadJob: Job? = null
    /**
     * A plain map keyed by string. Changes to it are not observed by Compose.
     */
    internal val composerUploadJobs = mutableMapOf<String, Job>()
    /**
     * The recorder and its output file are both nullable, with null meaning none is held.
     */
    internal var audioRecorder: MediaRecorder? = null
    internal var audioRecordingFile: File? = null
    /**
     * These three flags start false and are plain vars, so flipping them does not recompose
     * anything.
     */
    internal var pendingAudioRecordingAfterPermission = false
    internal var audioRecordingPermissionRequestInFlight = false
    internal var audioRecordingUploadInFlight = false
    internal var pendingCameraCaptureFile: File? = null
    /**
     * Null until set; otherwise it pairs a String with a Boolean.
     *
     * Passed unchanged to LucyAndroidApp as loginInitialStatus on every composition.
     */
    internal var loginInitialStatus: Pair<String, Boolean>? = null

    /**
     * ChatUiState.initial() is assigned during construction, so this state can be read before any
     * lifecycle callback.
     */
    internal var chatUiState by mutableStateOf(ChatUiState.initial())
    internal var chatCacheScopeIdentifier: String? = null
    /**
     * Stays 0L until a revision is recorded.
     */
    internal var lastPersistedChatRevision = 0L
    /**
     * A plain list, not state, so replacing it does not trigger recomposition by itself.
     */
    internal var chatPromptSuggestionSelection: List<ChatPromptSuggestionItem> = emptyList()
    internal var chatPromptSuggestionThreadId: String? = null
    /**
     * A null catalog is distinct from an empty list, while the selection above defaults to an
     * empty list rather than null.
     *
     * Holds the full list of prompt suggestion items.
     */
    internal var chatPromptSuggestionCatalog: List<ChatPromptSuggestionItem>? = null
    internal var isRecordingAudio by mutableStateOf(false)
    /**
     * Keyed by string ids. The holder only notices when a new map is assigned, so an update must
     * build a fresh map rather than change one in place; the declared Map type is read-only
     * anyway.
     */
    internal var chatAudioPlaybackStates by mutableStateOf(emptyMap<String, ChatAudioAttachmentPlaybackState>())
    internal var chatAudioProgressJob: Job? = null
    /**
     * The player and its key are separate nullable fields, so both have to be updated together to
     * stay consistent.
     *
     * A MediaPlayer holds native resources until release() is called, and null here means no
     * player is held.
     */
    internal var chatAudioPlayer: MediaPlayer? = null
    internal var chatAudioPlayerKey: String? = null
    internal var chatDocumentOpenStates by mutableStateOf(emptyMap<String, ChatDocumentAttachmentOpenState>())
    internal var slashCommandCatalogRefreshJob: Job? = null
    internal var lastChatPreviewDeviceState: DeviceUiState? = null

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings.
     * Dispatchers.Main runs launched work on the main thread, which is where the state holders
     * below are written.
     *
     * MainScope() combines a SupervisorJob with Dispatchers.Main, so coroutines launched here run
     * on the main thread and one child's failure does not cancel its siblings; the scope is not
     * tied to the lifecycle and stays active until cancelled explicitly.
     *
     * MainScope runs on the main dispatcher under a SupervisorJob, so one failing child does not
     * cancel the others; the same scope is handed to SettingsViewModel and RechargeStateHolder.
     *
     * MainScope runs on the main dispatcher and is cancelled only in onDestroy.
     */
    internal val activityScope: CoroutineScope = MainScope()
    /**
     * MutableIntState stores a primitive Int, so reads and writes avoid boxing.
     *
     * mutableIntStateOf stores a primitive Int without boxing; it starts at 0, and any new value
     * notifies its readers.
     *
     * mutableIntStateOf stores a primitive Int without boxing, and any new value forces
     * recomposition of every reader.
     */
    internal var appRenderVersion by mutableIntStateOf(0)

    /**
     * Created eagerly with an empty list, like its loading and error holders.
     */
    internal var accountDevices by mutableStateOf(emptyList<RegisteredLucyDevice>())
    internal var accountDevicesLoading by mutableStateOf(false)
    internal var accountDevicesError by mutableStateOf<String?>(null)
    internal var deviceMediaAssets by mutableStateOf(emptyList<EdgeMediaAsset>())
    internal var deviceMediaUploadFallbackAssets by mutableStateOf(emptyMap<String, EdgeMediaAsset>())
    internal var deviceMediaAssetsLoading by mutableStateOf(false)
    internal var deviceMediaAssetsError by mutableStateOf<String?>(null)
    /**
     * Sets collapse duplicate asset ids, so adding the same id twice leaves one entry.
     */
    internal var deviceMediaRequiredAssetIds by mutableStateOf(emptySet<String>())
    internal var deviceMediaPendingRefreshAssetIds by mutableStateOf(emptySet<String>())
    /**
     * The default equality policy compares maps by value, but ByteArray values compare
     * by identity. An equal-content array that is a different instance therefore counts as a
     * change.
     *
     * Raw thumbnail bytes per asset id. ByteArray compares by reference, so a new map holding
     * freshly loaded but identical bytes still counts as a changed value and notifies readers.
     *
     * The default structural policy compares maps with equals, and ByteArray equality is by
     * reference, so a map holding the same array instances triggers no recomposition, and editing
     * an array in place is never observed.
     */
    internal var deviceMediaThumbnailBytes by mutableStateOf(emptyMap<String, ByteArray>())
    internal var deviceMediaThumbnailLoadingIds by mutableStateOf(emptySet<String>())
    internal var deviceMediaThumbnailStatusText by mutableStateOf(emptyMap<String, String>())
    internal var deviceMediaThumbnailJob: Job? = null
    /**
     * Plain Long like the presence generation above, so bumping it does not recompose anything.
     */
    internal var deviceMediaThumbnailGeneration = 0L
    internal var chatImageAttachmentPreviews by mutableStateOf(emptyMap<String, ChatImageAttachmentPreviewState>())
    internal var activeChatImageAttachmentPreview by mutableStateOf<ChatImageAttachmentViewerState?>(null)
    internal var deviceMediaImporting by mutableStateOf(false)
    internal var deviceMediaImportStatus by mutableStateOf<String?>(null)
    internal var deviceMediaExporting by mutableStateOf(false)
    internal var deviceMediaExportStatus by mutableStateOf<String?>(null)
    internal var deviceMediaDeleting by mutableStateOf(false)
    internal var deviceMediaOpening by mutableStateOf(false)
    internal var deviceMediaOpenStatus by mutableStateOf<String?>(null)
    internal var deviceMediaTransferPaused by mutableStateOf(false)
    internal var deviceMediaTransferTasks by mutableStateOf(emptyList<DeviceMediaTransferTaskState>())

    /**
     * The folder list starts empty, so an empty list alone does not show that loading finished;
     * check the loading and error fields as well.
     */
    internal var managedMediaFolders by mutableStateOf<List<ManagedMediaFolderPath>>(emptyList())
    internal var managedMediaFoldersLoading by mutableStateOf(false)
    internal var managedMediaFoldersError by mutableStateOf<String?>(null)
    internal var managedMediaIndexRefreshing by mutableStateOf(false)
    internal var managedMediaIndexNotice by mutableStateOf<String?>(null)

    /**
     * Asset ids kept as a plain field that the UI does not observe; it starts empty.
     *
     * This is a plain field, not snapshot state, so assigning it does not redraw any UI.
     */
    internal var pendingDeviceMediaExportAssetIds: List<String> = emptyList()
    /**
     * These fields hold handles to running coroutines and are null when no job has been stored.
     */
    internal var deviceMediaExportJob: Job? = null
    internal var deviceMediaDeleteJob: Job? = null
    internal var deviceMediaOpenJob: Job? = null

    /**
     * A Long counter that starts at 0L.
     */
    // Identifies the latest open request so results of superseded requests can be ignored.
    internal var deviceMediaOpenRequestId: Long = 0L

    /**
     * The null snapshot and null error together mean no device info has been fetched yet.
     */
    internal var deviceInfoLoading by mutableStateOf(false)
    internal var deviceInfoError by mutableStateOf<String?>(null)
    internal var deviceInfoSnapshot by mutableStateOf<DeviceInfoSnapshotState?>(null)

    internal var deviceUpdateCheckLoading by mutableStateOf(false)
    internal var deviceUpdateCheckError by mutableStateOf<String?>(null)
    /**
     * Nullable, so null stays distinct from any updater snapshot.
     */
    internal var deviceUpdateCheckUpdater by mutableStateOf<DeviceUpdaterSnapshotState?>(null)
    /**
     * Null until a value in milliseconds is stored.
     *
     * Holds epoch-style milliseconds and stays null until a check time is recorded.
     */
    internal var deviceUpdateCheckCheckedAtMilliseconds by mutableStateOf<Long?>(null)
    internal var deviceUpdateApplyLoading by mutableStateOf(false)
    internal var deviceUpdateApplyError by mutableStateOf<String?>(null)
    internal var deviceUpdateApplyMessage by mutableStateOf<String?>(null)

    internal var deviceAppListLoading by mutableStateOf(false)
    internal var deviceAppListError by mutableStateOf<String?>(null)
    internal var deviceAppRecords by mutableStateOf<List<DeviceAppRecordState>>(emptyList())
    internal var deviceAppListRefreshedAtMilliseconds by mutableStateOf<Long?>(null)
    /**
     * Each status is stored as an app id plus an operation in single fields, so only one app's
     * in-flight, error or success status can be held at a time.
     */
    internal var deviceAppLifecycleLoadingAppId by mutableStateOf<String?>(null)
    internal var deviceAppLifecycleLoadingOperation by mutableStateOf<String?>(null)
    internal var deviceAppLifecycleErrorAppId by mutableStateOf<String?>(null)
    internal var deviceAppLifecycleErrorOperation by mutableStateOf<String?>(null)
    internal var deviceAppLifecycleErrorMessage by mutableStateOf<String?>(null)
    internal var deviceAppLifecycleSuccessAppId by mutableStateOf<String?>(null)
    internal var deviceAppLifecycleSuccessMessage by mutableStateOf<String?>(null)

    /**
     * The Boolean? target stays null until a desired enabled state is recorded.
     */
    internal var deviceTerminalCapabilityLoading by mutableStateOf(false)
    internal var deviceTerminalCapabilityTargetEnabled by mutableStateOf<Boolean?>(null)
    internal var deviceTerminalCapabilityErrorMessage by mutableStateOf<String?>(null)
    internal var deviceTerminalCapabilitySuccessMessage by mutableStateOf<String?>(null)
    /**
     * A null Boolean here is distinct from false, which gives three states: unset, enabled and
     * disabled.
     *
     * These two override fields are plain fields that pair a device id with a forced enabled value;
     * no UI observes them.
     *
     * Paired with the enabled flag below. The list override applies only when both are non-null,
     * so clearing either one turns it off.
     */
    internal var deviceTerminalCapabilityOverrideDeviceId: String? = null
    internal var deviceTerminalCapabilityOverrideEnabled: Boolean? = null

    /**
     * Starts at the Idle phase, while the target, status and error holders beside it start null.
     *
     * The phase starts at Idle, and the status stays null until a status is known.
     */
    internal var hermesPrivilegePhase by mutableStateOf(HermesPrivilegeActionPhase.Idle)
    internal var hermesPrivilegeTargetEnabled by mutableStateOf<Boolean?>(null)
    internal var hermesPrivilegeStatus by mutableStateOf<HermesPrivilegeStatusState?>(null)
    internal var hermesPrivilegeErrorMessage by mutableStateOf<String?>(null)

    internal var deviceNetworkSpeedTesting by mutableStateOf(false)
    internal var deviceNetworkSpeedError by mutableStateOf<String?>(null)
    internal var deviceNetworkSpeedResult by mutableStateOf<DeviceNetworkSpeedResultState?>(null)
    /**
     * The transport path starts as Unknown until a path is assigned.
     */
    internal var deviceTransportPath by mutableStateOf(AndroidRealtimePath.Unknown)

    /**
     * A plain field that starts at the Composer target; changing it does not recompose anything.
     *
     * The picker target defaults to Composer until another target is assigned.
     *
     * handleAttachmentPickerResult reads this and resets it to Composer, so a later result with no
     * newly set target goes to the composer.
     */
    internal var pendingAttachmentPickerTarget: AttachmentPickerTarget = AttachmentPickerTarget.Composer
    /**
     * These stores are internal lateinit fields, so code elsewhere in the module can reach them.
     * Any read before assignment throws UninitializedPropertyAccessException.
     *
     * Reading any of these three stores before it is assigned throws
     * UninitializedPropertyAccessException, so they must be set before any code path touches them.
     */
    internal lateinit var sessionStore: SessionStore
    internal lateinit var connectivitySettingsStore: ConnectivitySettingsStore
    /**
     * Both onDestroy and resetBluetoothBindingRuntimeForAccountChange check isInitialized first,
     * so neither fails if the store was never assigned.
     */
    internal lateinit var bluetoothStore: LucyBluetoothProvisioningStore
    /**
     * These lateinit fields throw UninitializedPropertyAccessException if they are read before they
     * are assigned.
     */
    internal lateinit var rechargeState: RechargeStateHolder
    internal lateinit var settingsState: SettingsViewModel
    internal var addAccountAuthVisible by mutableStateOf(false)
    internal lateinit var chatReplyNotificationManager: ChatReplyNotificationManager
    /**
     * A null value means no session is held, so every use has to handle that case.
     *
     * Both start null and are plain fields, not snapshot state, so changing them alone does not
     * recompose the UI.
     *
     * Null means signed out, and onCreateContent turns that directly into isLoggedIn. The lambdas
     * given to the UI read this property when they run, not when they are composed, so a callback
     * fired after a session change sees the new value. onRefreshBalance uses ?.let and
     * does nothing while this is null. The account-closure, model-usage and recharge lambdas pass
     * the nullable value on to their holders unchanged.
     */
    internal var session: CephalonSession? = null
    /**
     * session and claimedDevice are plain fields rather than Compose state, so assigning them
     * alone does not recompose the UI.
     */
    internal var claimedDevice: ClaimedLucyDevice? = null
    /**
     * Handles to running coroutines, kept so that earlier work can be checked or cancelled before
     * new work starts; each is null until a job is first stored.
     */
    internal var loginJob: Job? = null
    internal var accountDeviceRefreshJob: Job? = null
    internal var accountDeviceRefreshGeneration: Long = 0L
    /**
     * Both flags start false, and because they are plain fields the UI does not react when they
     * change.
     */
    internal var isAppInForeground: Boolean = false
    internal var hasAcceptedInitialLegalConsent by mutableStateOf(false)
    internal var hasRequestedNotificationPermission: Boolean = false
    internal var isClaimingCephalonDailyReward by mutableStateOf(false)
    /**
     * A non-null value holds the celebration currently shown, and the job field beside it keeps a
     * handle to the work tied to that celebration.
     */
    internal var dailyRewardCelebration by mutableStateOf<ChatDailyRewardCelebrationState?>(null)
    internal var dailyRewardCelebrationJob: Job? = null

    // ── App-level state ──
    /**
     * Writes to properties delegated to mutableStateOf recompose any UI that reads them;
     * undelegated fields such as cephalonModelOptionsLoadedBaseUrl change silently.
     *
     * Starts with a fixed default model id, while the pending selection holder beside it starts
     * null.
     */
    internal var selectedCephalonModelId by mutableStateOf(HERMES_DEFAULT_MODEL_ID)
    internal var pendingSelectedCephalonModelId by mutableStateOf<String?>(null)
    internal var pendingHermesImageInputMode by mutableStateOf<HermesImageInputMode?>(null)
    internal var cephalonModelOptions by mutableStateOf<List<CephalonModelOption>>(emptyList())
    internal var cephalonModelOptionsLoading by mutableStateOf(false)
    internal var cephalonModelOptionsError by mutableStateOf<String?>(null)
    internal var cephalonModelOptionsLoadedBaseUrl: String? = null
    /**
     * Starts false and is a plain flag that is not observed by Compose.
     */
    internal var hasUserSelectedHermesPlatform = false
    internal var observedHermesModelConfig by mutableStateOf<HermesModelConfigSnapshot?>(null)
    internal var modelConfigurationReadInProgress by mutableStateOf(false)
    internal var modelConfigurationWriteInProgress by mutableStateOf(false)
    internal var pendingCustomModelProvisioningEnabled by mutableStateOf<Boolean?>(null)
    internal var pendingCustomModelProviderProfile by mutableStateOf<CustomModelProviderProfile?>(null)
    internal var pendingAuxiliaryModelPreferences by mutableStateOf<Map<HermesModelSlot, HermesAuxiliaryModelPreference>>(emptyMap())
    internal var pendingModelProvisioningDeviceID: String? = null
    /**
     * The retry key and the delay are separate nullable fields, so setting or clearing one leaves
     * the other unchanged.
     */
    internal var deferredModelProvisioningRetryKey: String? = null
    internal var deferredModelProvisioningRetryAfterMilliseconds: Long? = null
    /**
     * Each Job field keeps a reference to its running coroutine, so that coroutine can later be
     * checked or cancelled.
     *
     * Each of these fields holds at most one Job handle, and assigning a new one does not cancel
     * the previous Job.
     */
    internal var modelProvisioningJob: Job? = null
    internal var bindJob: Job? = null
    internal var modelProvisioningStatusMessage by mutableStateOf<String?>(null)
    internal var modelProvisioningStatusIsError by mutableStateOf(false)
    internal var modelProvisioningStatusRetryable by mutableStateOf(false)
    internal var selectedHermesPlatform by mutableStateOf(HermesPlatformKind.Feishu)
    internal var observedHermesPlatformConfigs by mutableStateOf<Map<HermesPlatformKind, HermesPlatformConfigSnapshot>>(emptyMap())
    internal var hermesPlatformWeixinQrLogin by mutableStateOf<HermesPlatformQrLoginState?>(null)
    internal var platformProvisioningJob: Job? = null
    internal var weixinPlatformQrPollingJob: Job? = null
    internal var platformProvisioningStatusMessage by mutableStateOf<String?>(null)
    internal var platformProvisioningStatusIsError by mutableStateOf(false)
    internal var platformProvisioningBusy by mutableStateOf(false)
    /**
     * Stores an Int counter as a primitive MutableIntState.
     *
     * An Int counter starting at 0, stored without boxing like the render version above.
     *
     * mutableIntStateOf stores the Int unboxed; unlike the platform field below, a counter still
     * changes when the same platform succeeds twice in a row.
     */
    internal var platformProvisioningSuccessVersion by mutableIntStateOf(0)
    internal var platformProvisioningLastSucceededPlatform by mutableStateOf<HermesPlatformKind?>(null)
    /**
     * A single nullable slot, so it holds at most one queued submission at a time.
     */
    internal var queuedBusySubmission: PendingBusySubmission? = null
    internal var appearancePreference by mutableStateOf(AppAppearancePreference.System)
    internal var appLogoChoice by mutableStateOf(AppLogoChoice.Primary)
    internal var appTextSizePreference by mutableStateOf(AppTextSizePreference.Standard)
    internal var chatMarkdownRenderStyle by mutableStateOf(ChatMarkdownRenderStyle.LucyChat)
    internal var albumPhotoAuthorization by mutableStateOf(DeviceAlbumPhotoAuthorization.NotDetermined)
    internal var albumSyncStatus by mutableStateOf<DeviceAlbumSyncStatusState?>(null)
    internal var albumSyncJob: Job? = null
    internal var albumSyncRunGeneration: Long = 0
    /**
     * The launcher takes an Array<String> as input. ActivityResultLaunchers have to be registered
     * before the activity reaches STARTED.
     *
     * Registered in a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED.
     *
     * The launcher is created in a property initializer because registerForActivityResult must be
     * called before the activity reaches STARTED.
     */
    internal val photoPermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            val anyGranted = results.values.any { it }
            // The state is read back from the system instead of trusting results. If the dialog is
            // dismissed, every entry is false, so anyGranted is false; a NotDetermined reading is
            // then stored as Denied.
            val authorization = currentPhotoAuthorizationState()
            // A request answered without any grant counts as denied while the system still reports undetermined.
            albumPhotoAuthorization = if (authorization == DeviceAlbumPhotoAuthorization.NotDetermined && !anyGranted) {
                DeviceAlbumPhotoAuthorization.Denied
            } else {
                authorization
            }
            // With auto-sync on, the early return skips refreshComposeChrome and the restart path
            // runs instead; with it off, only the chrome is refreshed.
            if (sessionStore.loadAlbumAutoSync()) {
                restartAlbumAutoSyncIfNeeded("photo_permission_changed")
                return@registerForActivityResult
            }
            refreshComposeChrome()
        }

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
        internal const val HERMES_DEFAULT_MODEL_ID = "kimi-k2.5"
        private const val DURABLE_SYNC_LOG_TAG = "LucyDurableSync"
        private const val DURABLE_INBOX_POLL_INTERVAL_MS = 15_000L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The stores must exist first because every following load call reads from them.
        sessionStore = SessionStore(this)
        connectivitySettingsStore = ConnectivitySettingsStore(this)
        bluetoothStore = LucyBluetoothProvisioningStore(this)
        hasAcceptedInitialLegalConsent = sessionStore.loadInitialLegalConsentAccepted()
        selectedCephalonModelId = sessionStore.loadSelectedCephalonModelId()
        appearancePreference = sessionStore.loadAppearancePreference()
        appLogoChoice = sessionStore.loadAppLogoChoice()
        // runCatching discards any exception from applying the launcher icon, so a failure there
        // does not stop onCreate.
        runCatching { applyLauncherIconChoice(this, appLogoChoice) }
        appTextSizePreference = sessionStore.loadAppTextSizePreference()
        chatMarkdownRenderStyle = sessionStore.loadChatMarkdownRenderStyle()
        // load may return null when nothing is saved; the expiry check runs only for a non-null
        // session, which is assigned either way.
        session = sessionStore.load()?.also { storedSession ->
            // 本地令牌过期只作为提示，不直接清除登录态。
            if (storedSession.isExpired(System.currentTimeMillis())) {
                Log.w("LucySession", "本地账号 access token 已超过 expiresAt，暂保留登录态，等待账号服务确认是否失效。")
            }
        }
        claimedDevice = sessionStore.loadClaimedDevice()
        // Persisted device state is sanitized only when a session was restored; it runs after
        // claimedDevice is loaded.
        session?.let { sanitizePersistedDeviceStateForSession(it) }
        syncChatRuntimeContext()
        albumPhotoAuthorization = currentPhotoAuthorizationState()
        chatReplyNotificationManager = ChatReplyNotificationManager(this)
        loadChatThreadCacheForCurrentScope()
        scheduleDurableInboxSync(reason = "app_launch")
        refreshHermesSlashCommandCatalog(reason = "startup")
        handleChatNotificationIntent(intent)
        // The holders are built after the session is restored. The recharge callback reads session
        // each time it runs, so it uses the current session and does nothing when session is null.
        settingsState = SettingsViewModel(activityScope)
        rechargeState = RechargeStateHolder(activityScope, onRefreshBalance = {
            session?.let { s -> settingsState.refreshBalance(s) }
        })
        // The debug fixture loaders run after the state holders exist and before setContent, so
        // the first composition already includes what they load.
        loadDebugComposerStateFixture()
        loadDebugPendingAttachmentFixture()
        loadDebugAssistantExecutionDetailFixture()
        loadDebugAssistantTerminalErrorFixture()
        loadDebugAssistantAttachmentFixture()
        loadDebugAssistantEmptyTextFixture()

        // setContent follows all restoration so the first frame shows loaded values; device
        // reconciliation starts only afterwards.
        setContent { onCreateContent() }
        // 账号令牌已存在时立即同步当前设备绑定。
        session?.let { reconcileClaimedDeviceAfterAuthentication(it) }
    }

    /**
     * Main Compose content of the activity: reads the current app state and hands it,
     * together with the activity's callbacks, to [LucyAndroidApp].
     */
    @Composable
    private fun onCreateContent() {
                // Any non-null session counts as logged in, whatever it contains, so the UI
                // switches between the login flow and the main screens on this single check.
                val isLoggedIn = session != null
                // The consent screen is shown while consent has not been accepted. The accept
                // callback first saves the acceptance through sessionStore and then sets
                // hasAcceptedInitialLegalConsent. The next composition then gets false here, and
                // the saved value and the in-memory flag agree. Declining calls finishAffinity,
                // which finishes this activity and those below it in the task instead of leaving
                // the app behind the consent screen.
                val isVisible = !hasAcceptedInitialLegalConsent
                // Recharge visibility and recharge screen state are read as two separate calls on
                // the same holder, and both are passed to the UI. The close, preset and
                // payment-method callbacks change that holder, and the new values are read on the
                // next composition.
                val rechargeScreenVisible = rechargeState.isVisible
                val rechargeScreenState = rechargeState.currentState()
                // Settings visibility is read before the settings state is built, and both come
                // from settingsState. onCloseSettings and onConfirmLogout change it
                // through settingsState.close().
                val isSettingsScreenVisible = settingsState.isVisible

                // Rebuilds the settings screen state on every composition. The archived count and
                // the archived list both come from the same isArchived filter over
                // chatUiState.threads, so they always agree. For example, 5 threads with 2
                // archived give a count of 2 and two items. Each item's message label is the
                // thread's messages.size followed by a fixed suffix, so a thread with 3 messages
                // shows "3 条消息". Saved accounts are loaded from sessionStore again each time. The
                // version, build and application-id fields are fixed literals and are not read
                // from the installed package. appearanceSummary combines the appearance preference
                // with the text size and markdown style.
                val settingsScreenState = settingsState.currentState(
                    session = session,
                    archivedThreadCount = chatUiState.threads.count { it.isArchived },
                    archivedThreads = chatUiState.threads.filter { it.isArchived }.map { thread ->
                        SettingsArchivedThreadItem(
                            id = thread.id,
                            title = thread.title,
                            subtitle = thread.groupTitle,
                            detail = "${thread.messages.size} 条消息"
                        )
                    },
                    savedAccounts = sessionStore.loadSavedCephalonAccounts(),
                    appearancePreference = appearancePreference,
                    appLogoChoice = appLogoChoice,
                    appTextSizePreference = appTextSizePreference,
                    chatMarkdownRenderStyle = chatMarkdownRenderStyle,
                    appearanceSummary = appearancePreference.summary(appTextSizePreference, chatMarkdownRenderStyle),
                    appVersion = "0.1.0 (1)",
                    aboutAppVersion = "0.1.0",
                    buildTimestamp = "2026-06-23 19:02:38",
                    bundleId = "cloud.cephalon.app.naohua",
                    localCacheSize = formattedLocalCacheSize()
                )

                // Passes state and callbacks to the root composable. Most actions are bound
                // function references (the *Ref, *FromSheet and *From* classes, or this::handler).
                // Settings and recharge actions are small lambdas that call the holders and read
                // session only when invoked. The drawer threads, new-thread description and device
                // state each take appRenderVersion as an argument, so a new value of it gives those
                // calls a new input. The account-closure flows hand the updated session to a
                // SaveCephalonSessionFrom* class and a closed account to a HandleClosedAccountFrom* one.
                // Confirming logout closes settings before signOut runs, so the settings overlay is
                // not left open. darkThemeOverride and appTextScale are derived from the stored
                // appearance and text-size preferences.
                LucyAndroidApp(
                    isAuthenticated = isLoggedIn,
                    showInitialLegalConsent = isVisible,
                    onAcceptInitialLegalConsent = {
                        sessionStore.saveInitialLegalConsentAccepted(true)
                        hasAcceptedInitialLegalConsent = true
                    },
                    onDeclineInitialLegalConsent = { finishAffinity() },
                    loginInitialStatus = loginInitialStatus,
                    loginDebugInitiallyBusy = isDebugLoginInitiallyBusy(),
                    loginDebugInitialPasswordVisible = isDebugLoginPasswordVisible(),
                    onCheckPhoneRegistered = CheckPhoneRegisteredFromAuthRef(this),
                    onRequestPhoneCode = RequestPhoneLoginCodeFromSheet(this),
                    onPhoneCodeLogin = this::submitPhoneCodeLogin,
                    onPhoneLogin = this::submitPhoneLogin,
                    onRequestPhoneRegisterCode = this::requestPhoneRegisterCode,
                    onPhoneRegister = this::submitPhoneRegister,
                    onEmailLogin = SubmitEmailLoginRef(this),
                    onRequestEmailRegisterCode = RequestEmailRegisterCodeRef(this),
                    onEmailRegister = this::submitEmailRegister,
                    onRefreshCaptcha = RefreshCaptchaChallengeFromAuthRef(this),
                    savedAccounts = sessionStore.loadSavedCephalonAccounts(),
                    onSwitchSavedAccountFromAuth = SwitchCephalonAccountFromAuthRef(this),
                    isAddAccountAuthVisible = addAccountAuthVisible,
                    onDismissAddAccountAuth = DismissAddCephalonAccountFromSettingsRef(this),
                    chatTitle = "当前对话",
                    chatDeviceState = currentChatDeviceChromeState(),
                    chatDrawerThreads = currentChatDrawerThreads(appRenderVersion),
                    chatSelectedThreadId = chatUiState.selectedThreadId,
                    chatMessages = currentChatMessages(),
                    chatPromptSuggestions = currentChatPromptSuggestions(),
                    chatSkillSuggestions = chatPromptSuggestionCatalog(),
                    chatComposerState = currentChatComposerState(),
                    showDailyReward = shouldShowCephalonDailyRewardButton(),
                    isClaimingDailyReward = isClaimingCephalonDailyReward,
                    dailyRewardCelebration = dailyRewardCelebration,
                    chatNewThreadContentDescription = currentNewThreadEntryDescription(appRenderVersion),
                    chatSearchHighlightRequest = chatUiState.pendingSearchHighlightRequest,
                    chatImagePreviewStates = chatImageAttachmentPreviews,
                    chatAudioPlaybackStates = chatAudioPlaybackStates,
                    chatDocumentOpenStates = chatDocumentOpenStates,
                    activeChatImagePreview = activeChatImageAttachmentPreview,
                    deviceScreenState = currentDeviceScreenState(appRenderVersion),
                    connectivitySettingsStore = connectivitySettingsStore,
                    bluetoothStore = bluetoothStore,
                    onOpenDeviceConnection = OpenDeviceConnectionFromShell(this),
                    onRefreshDeviceList = RefreshAccountDevicesFromSheet(this),
                    onBindDevice = BindDeviceFromSheet(this),
                    onAdoptCloudDevice = AdoptCloudDeviceFromSheet(this),
                    onSaveDeviceName = SaveClaimedDeviceNameFromSheet(this),
                    onWiFiRecoverySecretSynced = SaveWiFiRecoverySecretFromSheet(this),
                    onUnbindDevice = UnbindClaimedDeviceFromSheet(this),
                    onDeviceSelected = SelectAccountDeviceFromSheet(this),
                    onDeviceUnavailableAction = ShowDeviceUnavailableMessage(this),
                    onRefreshDeviceInfo = RefreshDeviceInfoFromSheet(this),
                    onCheckDeviceUpdate = CheckDeviceUpdateFromSheet(this),
                    onApplyDeviceUpdate = ApplyDeviceUpdateFromSheet(this),
                    onRefreshDeviceApps = RefreshDeviceAppsFromSheet(this),
                    onApplyDeviceAppLifecycle = this::applyDeviceAppLifecycleFromDeviceSheet,
                    onSetRemoteTerminalCapability = this::setRemoteTerminalCapabilityFromDeviceSheet,
                    onSetHermesAllPermissions = this::setHermesAllPermissionsFromDeviceSheet,
                    onRefreshModelOptions = this::refreshCephalonModelOptionsFromDeviceSheet,
                    onSelectModel = this::selectCephalonModelFromDeviceSheet,
                    onToggleAlbumAutoSync = this::toggleAlbumAutoSyncFromDeviceSheet,
                    onToggleAlbumWifiOnly = this::toggleAlbumWifiOnlyFromDeviceSheet,
                    onToggleAlbumLowPowerPause = this::toggleAlbumLowPowerPauseFromDeviceSheet,
                    onRequestPhotoPermission = this::requestPhotoPermissionFromDeviceSheet,
                    onRefreshHermesModelConfig = this::refreshHermesModelConfigSnapshotFromDeviceSheet,
                    onSaveModelConfiguration = this::saveModelConfigurationFromDeviceSheet,
                    onDiscardModelConfiguration = this::discardPendingModelConfigurationFromDeviceSheet,
                    onRetryModelProvisioning = this::retryModelProvisioningFromDeviceSheet,
                    onToggleHermesNativeImageInput = this::toggleHermesNativeImageInputFromDeviceSheet,
                    onToggleCustomModelProvisioning = this::toggleCustomModelProvisioningFromDeviceSheet,
                    onToggleAutomaticModelProvisioning = this::setAutomaticModelProvisioningEnabledFromDeviceSheet,
                    onSelectBusyInputMode = this::selectBusyInputModeFromDeviceSheet,
                    onToggleAttachmentStorageToDeviceFiles = this::toggleAttachmentStorageToDeviceFilesFromDeviceSheet,
                    onSelectCustomModelProviderProfile = this::selectCustomModelProviderProfileFromDeviceSheet,
                    onRemoveCustomModelProviderProfile = this::removeCustomModelProviderProfileFromDeviceSheet,
                    onSaveCustomModelProvisioningSettings = this::saveCustomModelProvisioningSettingsFromDeviceSheet,
                    onSaveCustomModelProvisioningSettingsAndConfiguration = this::saveCustomModelProvisioningSettingsAndConfigurationFromDeviceSheet,
                    onSaveAuxiliaryModelPreferenceAndConfiguration = this::saveAuxiliaryModelPreferenceAndConfigurationFromDeviceSheet,
                    onClearDeviceConversationMediaRenderCache = this::clearDeviceConversationMediaRenderCacheFromDeviceSheet,
                    onSelectHermesPlatform = this::selectHermesPlatformFromDeviceSheet,
                    onRefreshHermesPlatformConfig = this::refreshHermesPlatformConfigSnapshotFromDeviceSheet,
                    onSaveHermesPlatformConfiguration = this::saveHermesPlatformConfigurationFromDeviceSheet,
                    onDisconnectHermesPlatform = this::disconnectHermesPlatformFromDeviceSheet,
                    onRequestWeixinPlatformQrLogin = this::requestWeixinPlatformQrLoginFromDeviceSheet,
                    onCheckWeixinPlatformQrStatus = this::checkWeixinPlatformQrStatusFromDeviceSheet,
                    onCopyWeixinPlatformQrData = this::copyWeixinPlatformQrDataFromDeviceSheet,
                    onShareWeixinPlatformQr = this::shareWeixinPlatformQrFromDeviceSheet,
                    onSaveWeixinPlatformQrToPhotoLibrary = this::saveWeixinPlatformQrToPhotoLibraryFromDeviceSheet,
                    onRefreshMediaAssets = this::refreshDeviceMediaAssets,
                    onOpenMediaAsset = this::openDeviceMediaAssetFromDeviceSheet,
                    onImportMediaAsset = this::importMediaAssetFromDeviceSheet,
                    onExportMediaAssets = this::exportDeviceMediaAssetsFromDeviceSheet,
                    onSaveMediaAssetsToPhotoLibrary = SaveDeviceMediaAssetsRef(this),
                    onDeleteMediaAssets = DeleteDeviceMediaAssetsRef(this),
                    onRefreshManagedMediaFolders = RefreshManagedMediaFoldersRef(this),
                    onAddManagedMediaFolder = AddManagedMediaFolderRef(this),
                    onRemoveManagedMediaFolder = RemoveManagedMediaFolderRef(this),
                    onRefreshManagedMediaIndex = RefreshManagedMediaIndexRef(this),
                    onPauseMediaTransfer = PauseDeviceMediaTransferRef(this),
                    onResumeMediaTransfer = ResumeDeviceMediaTransferRef(this),
                    onCancelMediaTransfer = CancelDeviceMediaTransferRef(this),
                    onTestHttpMedia = TestHttpMediaRef(this),
                    onOpenSettings = OpenSettingsRef(this),
                    onSelectChatThread = SelectChatThreadRef(this),
                    onOpenChatSearchResult = OpenChatSearchResultRef(this),
                    onSearchHighlightRequestHandled = ClearChatSearchHighlightRef(this),
                    onRenameChatThread = RenameChatThreadRef(this),
                    onArchiveChatThread = ArchiveChatThreadRef(this),
                    onDeleteChatThread = DeleteChatThreadRef(this),
                    onPromptSuggestionSelected = PrefillPromptSuggestionRef(this),
                    onEditUserMessage = EditUserMessageRef(this),
                    onLoadChatImageAttachmentPreview = LoadChatImageAttachmentPreviewRef(this),
                    onOpenChatImageAttachment = this::openChatImageAttachmentPreviewFromShell,
                    onOpenChatAudioAttachment = this::openChatAudioAttachmentFromShell,
                    onOpenChatDocumentAttachment = this::openChatDocumentAttachmentFromShell,
                    onCloseChatImageAttachmentPreview = this::closeChatImageAttachmentPreviewFromShell,
                    chatApprovalActionMessageId = currentChatApprovalActionMessageId(),
                    onChatApprovalAction = this::submitChatApprovalActionFromShell,
                    onChatClarificationSubmit = this::submitChatClarificationFromShell,
                    onComposerDraftChanged = this::updateComposerDraftFromShell,
                    onPickComposerAttachment = this::pickImageAttachmentFromShell,
                    onPickComposerFileAttachment = this::pickFileAttachmentFromShell,
                    onPickComposerAudioAttachment = this::pickAudioAttachmentFromShell,
                    onRemoveComposerAttachment = this::removePendingAttachment,
                    onRetryComposerAttachmentUpload = this::retryAttachmentUploadFromShell,
                    onDismissComposerAttachmentUpload = this::dismissAttachmentUploadFromShell,
                    onClearComposerSkill = this::clearComposerSkillFromShell,
                    onSlashCommandSelected = this::selectSlashCommandFromShell,
                    onComposerCameraCapture = this::startCameraCaptureFromShell,
                    onToggleComposerAudioRecording = this::toggleAudioRecordingFromShell,
                    onSendComposerMessage = SendComposerMessageFromShellRef(this),
                    onNewThread = RequestNewThreadFromShellRef(this),
                    onClaimDailyReward = ClaimCephalonDailyRewardFromShellRef(this),
                    onDismissDailyRewardCelebration = DismissDailyRewardCelebrationFromShellRef(this),
                    isSettingsVisible = isSettingsScreenVisible,
                    settingsState = settingsScreenState,
                    onCloseSettings = {
                        settingsState.close()
                    },
                    onToggleBalanceExpanded = {
                        settingsState.toggleBalanceExpanded()
                    },
                    onRefreshBalance = {
                        session?.let { currentSession ->
                            settingsState.refreshBalance(currentSession)
                        }
                    },
                    onLoadModelUsageRecords = {
                        settingsState.loadModelUsageRecords(session)
                    },
                    onTogglePhoneRevealed = {
                        settingsState.togglePhoneRevealed()
                    },
                    onToggleAccountList = {
                        settingsState.toggleAccountList()
                    },
                    onClearAccountClosureMessage = {
                        settingsState.clearAccountClosureMessage()
                    },
                    onSendAccountClosureCode = { phone, areaCode, onCodeSent ->
                        settingsState.sendAccountClosureCode(
                            session = session,
                            phone = phone,
                            areaCode = areaCode,
                            onCodeSent = onCodeSent
                        )
                    },
                    onSubmitAccountClosure = { phone, areaCode, code ->
                        settingsState.submitAccountClosure(
                            session = session,
                            phone = phone,
                            areaCode = areaCode,
                            code = code,
                            onProfileUpdated = SaveCephalonSessionFromClosureRequest(this),
                            onAccountClosed = HandleClosedAccountFromClosureRequest(this)
                        )
                    },
                    onCancelAccountClosure = {
                        settingsState.cancelAccountClosure(
                            session = session,
                            onProfileUpdated = SaveCephalonSessionFromClosureCancel(this),
                            onAccountClosed = HandleClosedAccountFromClosureCancel(this)
                        )
                    },
                    onRefreshAccountStatus = {
                        settingsState.refreshAccountStatus(
                            session = session,
                            onProfileUpdated = SaveCephalonSessionFromStatusRefresh(this),
                            onAccountClosed = HandleClosedAccountFromStatusRefresh(this)
                        )
                    },
                    onRestoreArchivedThread = RestoreArchivedChatThreadFromShellRef(this),
                    onDeleteArchivedThread = DeleteChatThreadFromShellRef(this),
                    onAppearancePreferenceSelected = SelectAppearancePreferenceRef(this),
                    onAppLogoSelected = SelectAppLogoChoiceRef(this),
                    onAppTextSizeSelected = SelectAppTextSizePreferenceRef(this),
                    onChatMarkdownRenderStyleSelected = SelectChatMarkdownRenderStyleRef(this),
                    onShowLogoutConfirmation = {
                        settingsState.showLogoutConfirmation()
                    },
                    onHideLogoutConfirmation = {
                        settingsState.hideLogoutConfirmation()
                    },
                    onConfirmLogout = {
                        settingsState.close()
                        signOut()
                    },
                    onLogoutAndSwitchAccount = LogoutAndSwitchCephalonAccountFromSettingsRef(this),
                    onLogoutSavedAccount = LogoutSavedCephalonAccountFromSettingsRef(this),
                    onClearLocalCache = ClearLocalChatCacheRef(this),
                    onPrepareFeedbackImages = PrepareFeedbackImagesFromSettingsRef(this),
                    onSubmitFeedback = SubmitFeedbackFromSettingsRef(this),
                    onSwitchAccount = SwitchCephalonAccountFromSettingsRef(this),
                    onAddAccount = AddCephalonAccountFromSettingsRef(this),
                    darkThemeOverride = appearancePreference.toDarkThemeOverride(),
                    appTextScale = appTextSizePreference.scaleFactor,
                    isRechargeVisible = rechargeScreenVisible,
                    rechargeState = rechargeScreenState,
                    onOpenRecharge = {
                        rechargeState.open(session, this)
                    },
                    onCloseRecharge = {
                        rechargeState.close()
                    },
                    onSelectRechargePreset = {
                        rechargeState.selectPreset(it)
                    },
                    onSelectPaymentMethod = {
                        rechargeState.selectPaymentMethod(it)
                    },
                    onSubmitRechargeOrder = {
                        rechargeState.submitOrder(session, this@MainActivity)
                    },
                )
    }

    /**
     * Matches by substring of message copy, so the result depends on the exact wording. Any one of
     * the three fragments is enough for a true result.
     */
    internal fun String.isModelProvisioningDeviceUnavailableCopy(): Boolean {
        return contains("当前不可连接") ||
            contains("没有任何可连接") ||
            contains("P2P/Relay")
    }

    /**
     * Uses the same substring approach: true if any of the three fragments appears anywhere in the
     * text.
     */
    internal fun String.isModelProvisioningMissingLiveConfigurationCopy(): Boolean {
        return contains("连接配置缺失") ||
            contains("服务连接缺失") ||
            contains("账号关联缺失")
    }

    internal fun openRechargeWebPage() {
        val url = "https://recharge.example/aigc".trim()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // If no activity can handle the VIEW intent, startActivity throws
        // ActivityNotFoundException. It is caught and reported with a long toast instead of
        // crashing.
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "无法打开充值网页：未找到可用浏览器", Toast.LENGTH_LONG).show()
        }
    }

    internal fun RegisteredLucyDevice.toDeviceAccountRowState(
        currentDevice: ClaimedLucyDevice?
    ): DeviceAccountRowState {
        // Short-circuits on null, so matchesClaimedDevice only ever sees a real claimed device.
        // With no current device, no row is marked current.
        val currentDeviceMatches = currentDevice != null && matchesClaimedDevice(currentDevice)
        val artworkTarget = deviceArtworkTarget(deviceType = deviceType, displayName = displayName)
        // Online state is read once against the wall clock and reused for both the status text and
        // the flag, so the two cannot disagree within one row.
        val isOnline = isOnlineAt(System.currentTimeMillis())
        // A null or blank channel id falls back to deviceId, while a blank cdi becomes null. For
        // example, a channelDeviceId of "  " yields the deviceId.
        return DeviceAccountRowState(
            id = deviceId,
            title = displayDeviceName(displayName),
            kindText = accountDeviceKindText(),
            statusText = if (isOnline) "在线" else "离线",
            detailText = channelDeviceId?.takeIf(String::isNotBlank) ?: deviceId,
            cdi = cdi?.takeIf(String::isNotBlank),
            isCurrent = currentDeviceMatches,
            isOnline = isOnline,
            artwork = artworkTarget
        )
    }

    internal fun RegisteredLucyDevice.accountDeviceKindText(): String {
        // The type is trimmed and lowercased with Locale.ROOT, so " MacOS " matches "macos". A
        // null type goes to the else branch.
        return when (deviceType?.trim()?.lowercase(Locale.ROOT)) {
            "cloud_hermes" -> "端脑云"
            "macos" -> "Mac 本地端脑"
            "raspberry_pi" -> "龙虾派"
            "nas_npc" -> "设备"
            else -> if (capabilities.map { it.trim().lowercase(Locale.ROOT) }.contains("nas_library")) {
                "设备"
            } else {
                "设备"
            }
        }
    }

    internal fun EdgeMediaAsset.toDeviceMediaAssetRowState(): DeviceMediaAssetRowState {
        // Pulls the thumbnail bytes, loading flag and status text for this assetId from the
        // activity's maps. An absent entry gives null bytes and status and a loading value of
        // false.
        return toDeviceMediaAssetRowState(
            thumbnailBytes = deviceMediaThumbnailBytes[assetId],
            thumbnailLoading = assetId in deviceMediaThumbnailLoadingIds,
            thumbnailStatusText = deviceMediaThumbnailStatusText[assetId]
        )
    }

    internal fun EdgeMediaAsset.toDeviceMediaAssetRowState(
        thumbnailBytes: ByteArray?,
        thumbnailLoading: Boolean,
        thumbnailStatusText: String?
    ): DeviceMediaAssetRowState {
        // Order matters. The name is resolved first and passed into MIME resolution, then both
        // feed kind resolution, so all three work from the same name.
        val resolvedDisplayName = displayAttachmentName(displayName)
        val resolvedMimeType = normalizedDeviceMediaMimeTypeForDisplay(
            displayNameOverride = resolvedDisplayName
        )
        val resolvedKind = normalizedDeviceMediaKindForDisplay(
            mimeTypeOverride = resolvedMimeType,
            displayNameOverride = resolvedDisplayName
        )
        // Kind is lowercased with Locale.US. Audio and video show a formatted duration, or a
        // generic label when formatting returns null. Other non-document kinds show the MIME type,
        // or the formatted byte size when the MIME type is null or blank.
        val sizeText = when (resolvedKind.lowercase(Locale.US)) {
            "audio" -> formattedDeviceMediaDuration(durationMilliseconds) ?: "音频"
            "video" -> formattedDeviceMediaDuration(durationMilliseconds) ?: "视频"
            "document" -> "文件"
            else -> resolvedMimeType?.takeIf { it.isNotBlank() } ?: formattedMediaAssetSize(sizeBytes)
        }
        // Null parts are dropped before joining. An asset with no formattable age shows only the
        // size text, with no leading separator.
        val cardPrimaryText = listOfNotNull(
            formattedMediaAssetRelativeAge(createdAtMilliseconds),
            sizeText
        ).joinToString(" · ")
        // subtitle carries the combined age-and-size text, and a blank storageMode is shown in
        // detail as edge_media.
        return DeviceMediaAssetRowState(
            id = assetId,
            title = resolvedDisplayName,
            subtitle = cardPrimaryText,
            detail = storageMode.ifBlank { "edge_media" },
            kind = resolvedKind,
            mimeType = resolvedMimeType,
            sizeBytes = sizeBytes,
            createdAtMilliseconds = createdAtMilliseconds,
            durationMilliseconds = durationMilliseconds,
            deviceId = deviceId,
            previewUrl = previewUrl,
            playbackUrl = playbackUrl,
            originalUrl = originalUrl,
            thumbnailBytes = thumbnailBytes,
            thumbnailLoading = thumbnailLoading,
            thumbnailStatusText = thumbnailStatusText
        )
    }

    internal fun ManagedMediaFolderPath.toDeviceMediaManagedFolderState(): DeviceMediaManagedFolderState {
        return DeviceMediaManagedFolderState(
            path = path,
            relativePath = relativePath,
            isDefault = isDefault,
            canRemove = canRemove
        )
    }

    internal fun ClaimedLucyDevice.toDeviceClaimTarget(): DeviceClaimTarget? {
        // Branches are checked in order and the first match wins. Any type or display name
        // containing npc becomes AiNpc before the cloud check runs, so a type of cloud_npc maps to
        // AiNpc. The pi test is a substring check on the type alone. A null type with a name
        // matching neither npc nor cloud words yields null.
        return when {
            deviceType.equals("nas_npc", ignoreCase = true) ||
                deviceType.equals("lucy_npc", ignoreCase = true) ||
                deviceType?.contains("npc", ignoreCase = true) == true ||
                effectiveDisplayName.contains("npc", ignoreCase = true) -> DeviceClaimTarget.AiNpc
            deviceType?.contains("cloud", ignoreCase = true) == true ||
                deviceType?.contains("cephalon", ignoreCase = true) == true ||
                effectiveDisplayName.contains("端脑云", ignoreCase = true) ||
                effectiveDisplayName.contains("cephalon", ignoreCase = true) ||
                effectiveDisplayName.contains("cloud", ignoreCase = true) -> DeviceClaimTarget.CephalonHermes
            deviceType.equals("lucy_pi5", ignoreCase = true) ||
                deviceType.equals("raspberry_pi", ignoreCase = true) ||
                deviceType?.contains("pi", ignoreCase = true) == true -> DeviceClaimTarget.LucyPi
            else -> null
        }
    }

    internal fun HermesChatAttachment.searchableText(): String {
        // Null parts and blank strings are dropped before joining with " · ". A null sizeBytes is
        // passed on as -1.
        return listOfNotNull(
            displayAttachmentName(name),
            kind,
            displayAttachmentMimeTypeForName(mimeType, name),
            displayAttachmentSize(sizeBytes ?: -1L)
        ).filter { it.isNotBlank() }.joinToString(" · ")
    }

    internal fun RegisteredLucyDevice.matchesRegisteredDeviceForDataPlane(
        other: RegisteredLucyDevice
    ): Boolean {
        // Devices in different accounts never match, even when their ids are equal.
        if (accountId != other.accountId) return false
        if (deviceId == other.deviceId) return true
        // Channel ids are trimmed, and null becomes empty. Two empty channels do not count as a
        // match, so devices without a channel id match only by deviceId.
        val leftChannel = channelDeviceId?.trim().orEmpty()
        val rightChannel = other.channelDeviceId?.trim().orEmpty()
        return leftChannel.isNotEmpty() && leftChannel == rightChannel
    }

    internal fun List<RegisteredLucyDevice>.withTerminalCapabilityOverride(): List<RegisteredLucyDevice> {
        // Returns the list unchanged unless both override fields are set. Otherwise only the
        // device whose deviceId equals the stored id is rewritten, and every other entry passes
        // through as the same instance.
        val overrideDeviceId = deviceTerminalCapabilityOverrideDeviceId ?: return this
        val overrideEnabled = deviceTerminalCapabilityOverrideEnabled ?: return this
        return map { device ->
            if (device.deviceId == overrideDeviceId) {
                device.copy(capabilities = device.capabilities.withTerminalCapability(overrideEnabled))
            } else {
                device
            }
        }
    }

    internal fun RegisteredLucyDevice.withTerminalCapabilityOverride(
        device: ClaimedLucyDevice,
        enabled: Boolean
    ): RegisteredLucyDevice {
        // Unlike the list version, this one matches through matchesClaimedDevice rather than by
        // deviceId, and it takes the flag as a parameter instead of reading the override fields.
        return if (matchesClaimedDevice(device)) {
            copy(capabilities = capabilities.withTerminalCapability(enabled))
        } else {
            this
        }
    }

    internal fun List<String>.withTerminalCapability(enabled: Boolean): List<String> {
        // Removes every cap.terminal entry, ignoring case and surrounding whitespace, then appends
        // one canonical entry when enabled, so duplicates collapse. For example, [" CAP.Terminal
        // ", "a"] with true gives ["a", "cap.terminal"].
        return filterNot { capability ->
            capability.trim().equals("cap.terminal", ignoreCase = true)
        }.let { baseCapabilities ->
            if (enabled) baseCapabilities + "cap.terminal" else baseCapabilities
        }
    }

    internal fun HermesChatAttachment.inlineImageBytesOrNull(): ByteArray? {
        // Each guard returns null: no locator, a non-inline locator, a non-image attachment, or
        // blank base64 text.
        val inlineLocator = locator ?: return null
        if (!inlineLocator.kind.equals("inline", ignoreCase = true)) return null
        if (!isChatImageAttachment(this)) return null
        val inlineText = inlineLocator.inlineBase64?.trim().orEmpty()
        if (inlineText.isBlank()) return null
        // Malformed base64 makes Base64.decode throw IllegalArgumentException. runCatching turns
        // that into null instead of letting it propagate.
        return runCatching {
            Base64.decode(inlineText, Base64.DEFAULT)
        }.getOrNull()
    }

    /**
     * Asks the device for its unread durable conversations. While a sync runs, a further request is
     * merged into the one waiting (AndroidDurableInboxSyncRequest.merging), so at most one sync runs
     * and one waits.
     */
    internal fun scheduleDurableInboxSync(
        reason: String,
        preferredConversationId: String? = null,
        selectsRecoveredThread: Boolean = false,
    ) {
        val request = AndroidDurableInboxSyncRequest(
            reason = reason,
            preferredConversationId = preferredConversationId,
            selectsRecoveredThread = selectsRecoveredThread,
        )
        if (durableInboxSyncJob?.isActive == true) {
            pendingDurableInboxSyncRequest = pendingDurableInboxSyncRequest?.merging(request) ?: request
            return
        }
        durableInboxSyncJob = activityScope.launch {
            var next: AndroidDurableInboxSyncRequest? = request
            while (next != null) {
                try {
                    syncDurableInbox(next)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Throwable) {
                    // A failed inbox sync leaves the threads as they are; the next sync asks again.
                    Log.w(DURABLE_SYNC_LOG_TAG, "durable inbox sync failed: reason=${next.reason}", error)
                }
                next = pendingDurableInboxSyncRequest
                pendingDurableInboxSyncRequest = null
            }
        }
    }

    private suspend fun syncDurableInbox(request: AndroidDurableInboxSyncRequest) {
        if (session == null) return
        val device = claimedDevice ?: return
        val bootstrap = sessionStore.loadRuntimeBootstrap()
        if (bootstrap == null || !bootstrap.isReadyForDevice(device)) return
        val result = HermesDurableMessageClient().listUnreadConversations(
            device = device,
            bootstrap = bootstrap,
            requesterInstallId = requesterInstallId(),
            forceDirectOnly = sessionStore.loadForceP2POnly(),
            connectionTarget = currentHermesConnectionTargetFromRegisteredDeviceSnapshotOrNull(device, bootstrap),
        )
        // The device may have changed while the request ran; its answer then belongs to no thread here.
        if (claimedDevice != device) return
        result.conversations.forEach { entry ->
            reduceChat(ChatAction.ApplyDurableInboxEntry(entry))
        }
        // Conversations with unread messages, and the one a notification named, get their
        // messages pulled.
        result.conversations
            .filter { entry -> entry.unreadCount > 0L || entry.conversationId == request.preferredConversationId }
            .forEach { entry ->
                val thread = chatUiState.threads.firstOrNull { it.matchesDurableConversationId(entry.conversationId) }
                    ?: return@forEach
                pendingDurableMessageSyncRequests[thread.id] = AndroidDurableMessageSyncRequest(
                    threadId = thread.id,
                    reason = request.reason,
                )
            }
        if (request.selectsRecoveredThread) {
            val conversationId = request.preferredConversationId
            val recovered = conversationId?.let { id ->
                chatUiState.threads.firstOrNull { it.matchesDurableConversationId(id) }
            }
            recovered?.let { reduceChat(ChatAction.SelectThread(it.id)) }
        }
        render()
        startDurableMessageSync()
    }

    /**
     * Pulls the durable messages of every queued thread, oldest request first, one at a time.
     */
    private fun startDurableMessageSync() {
        if (durableMessageSyncJob?.isActive == true) return
        if (pendingDurableMessageSyncRequests.isEmpty()) return
        durableMessageSyncJob = activityScope.launch {
            while (pendingDurableMessageSyncRequests.isNotEmpty()) {
                val threadId = pendingDurableMessageSyncRequests.keys.first()
                val request = pendingDurableMessageSyncRequests.remove(threadId) ?: continue
                try {
                    syncDurableMessages(request)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Throwable) {
                    Log.w(DURABLE_SYNC_LOG_TAG, "durable message sync failed: reason=${request.reason}", error)
                }
            }
        }
    }

    private suspend fun syncDurableMessages(request: AndroidDurableMessageSyncRequest) {
        val device = claimedDevice ?: return
        val bootstrap = sessionStore.loadRuntimeBootstrap()
        if (bootstrap == null || !bootstrap.isReadyForDevice(device)) return
        val thread = chatUiState.threads.firstOrNull { it.id == request.threadId } ?: return
        val conversationId = thread.remoteSessionKey?.takeIf { it.isNotBlank() } ?: thread.resolvedBackendSessionKey()
        val result = HermesDurableMessageClient().syncMessages(
            device = device,
            bootstrap = bootstrap,
            requesterInstallId = requesterInstallId(),
            conversationId = conversationId,
            afterSequence = null,
            forceDirectOnly = sessionStore.loadForceP2POnly(),
            connectionTarget = currentHermesConnectionTargetFromRegisteredDeviceSnapshotOrNull(device, bootstrap),
        )
        if (claimedDevice != device) return
        if (result.messages.isNotEmpty()) {
            reduceChat(ChatAction.MergeDurableConversationMessages(conversationId, result.messages))
            render()
        }
    }

    /**
     * Back in front: the inbox is asked again and the open thread, when it belongs to a device
     * conversation, pulls what arrived while the app was away.
     */
    internal fun refreshDurableMessagesAfterForeground() {
        if (session == null || claimedDevice == null) return
        scheduleDurableInboxSync(reason = "app_foreground")
        val thread = chatUiState.threads.firstOrNull { it.id == chatUiState.selectedThreadId } ?: return
        if (thread.remoteSessionKey.isNullOrBlank() && thread.backendSessionKey.isNullOrBlank()) return
        pendingDurableMessageSyncRequests[thread.id] = AndroidDurableMessageSyncRequest(
            threadId = thread.id,
            reason = "app_foreground",
        )
        startDurableMessageSync()
    }

    /**
     * Polls the inbox while the app is in front; onStop ends it.
     */
    internal fun startForegroundDurableInboxPolling() {
        if (!isAppInForeground) return
        if (durableInboxPollingJob?.isActive == true) return
        durableInboxPollingJob = activityScope.launch {
            while (isActive) {
                delay(DURABLE_INBOX_POLL_INTERVAL_MS)
                if (isAppInForeground && session != null && claimedDevice != null) {
                    scheduleDurableInboxSync(reason = "foreground_poll")
                }
            }
        }
    }

    internal fun stopForegroundDurableInboxPolling() {
        durableInboxPollingJob?.cancel()
        durableInboxPollingJob = null
    }

    /**
     * Stops every durable completion that waits for a reply whose stream is gone; the map is
     * emptied before the jobs are cancelled, so their own cleanup finds nothing left to remove.
     */
    internal fun cancelAllDetachedDurableCompletions() {
        val jobs = durableCompletionJobsByRunId.values.toList()
        durableCompletionJobsByRunId.clear()
        jobs.forEach { it.cancel() }
    }

    internal fun cancelSendJobs() {
        val jobs = sendJobsByRunId.values.toList()
        sendJobsByRunId.clear()
        jobs.forEach { it.cancel() }
    }

    /**
     * Another account signs in over the current one: everything that ran for the previous account
     * stops and its device state is dropped; completeAuthentication then restores what belongs to
     * the new session.
     */
    internal fun resetRuntimeForAccountChange() {
        // Saved before claimedDevice is dropped, so the previous account finds its device again.
        persistCurrentDeviceSelectionForSession(session)
        pauseClaimedDevicePresenceMonitoring()
        setClaimedDevicePresenceStatus(ClaimedDevicePresenceStatus.Unknown)
        cancelSendJobs()
        cancelAllDetachedDurableCompletions()
        uploadJob?.cancel()
        cancelComposerUploadJobs()
        modelProvisioningJob?.cancel()
        modelProvisioningJob = null
        albumSyncJob?.cancel()
        albumSyncJob = null
        accountDeviceRefreshJob?.cancel()
        accountDeviceRefreshJob = null
        accountDeviceRefreshGeneration += 1
        slashCommandCatalogRefreshJob?.cancel()
        slashCommandCatalogRefreshJob = null
        dynamicSlashCommands = emptyList()
        stopForegroundDurableInboxPolling()
        durableInboxSyncJob?.cancel()
        durableInboxSyncJob = null
        pendingDurableInboxSyncRequest = null
        durableMessageSyncJob?.cancel()
        durableMessageSyncJob = null
        pendingDurableMessageSyncRequests.clear()
        discardAudioRecording()
        claimedDevice = null
        accountDevices = emptyList()
        accountDevicesLoading = false
        accountDevicesError = null
        resetBluetoothBindingRuntimeForAccountChange()
        albumSyncStatus = null
        resetDeviceInfoRuntimeState()
        sessionStore.clearClaimedDevice()
        sessionStore.clearRuntimeBootstrap()
        clearPendingModelProvisioningState()
        clearPlatformProvisioningRuntimeState()
    }

    /**
     * The folder picked for an export (request 4003): the assets chosen before the picker opened
     * are downloaded into it.
     */
    internal fun handleDeviceMediaExportDirectoryResult(resultCode: Int, data: Intent?) {
        val directoryUri = data?.data
        if (resultCode != RESULT_OK || directoryUri == null) {
            pendingDeviceMediaExportAssetIds = emptyList()
            deviceMediaExportStatus = "已取消下载。"
            refreshComposeChrome()
            return
        }
        exportDeviceMediaAssetsToDirectory(directoryUri)
    }

    /**
     * Loads the device's own slash commands for the composer; they are merged into the built-in
     * catalog by currentSlashCommandCatalog.
     */
    internal fun refreshHermesSlashCommandCatalog(reason: String) {
        if (session == null) return
        val device = claimedDevice ?: return
        val bootstrap = sessionStore.loadRuntimeBootstrap()
        if (bootstrap == null || !bootstrap.isReadyForDevice(device)) return
        slashCommandCatalogRefreshJob?.cancel()
        slashCommandCatalogRefreshJob = activityScope.launch {
            try {
                val catalog = HermesCommandClient().fetchCommandCatalog(
                    device = device,
                    bootstrap = bootstrap,
                    requesterInstallId = requesterInstallId(),
                    forceDirectOnly = sessionStore.loadForceP2POnly(),
                    connectionTarget = currentHermesConnectionTargetFromRegisteredDeviceSnapshotOrNull(device, bootstrap),
                )
                if (claimedDevice == device) {
                    dynamicSlashCommands = catalog.commands
                    refreshComposeChrome()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // The built-in commands stay usable when the device does not answer.
                Log.w(DURABLE_SYNC_LOG_TAG, "slash command catalog refresh failed: reason=$reason", error)
            }
        }
    }

    /**
     * A tap on a reply notification opens its thread; a thread this phone does not hold yet is
     * recovered from the device inbox and then selected.
     */
    internal fun handleChatNotificationIntent(intent: Intent?) {
        if (intent?.getBooleanExtra(ChatReplyNotificationManager.EXTRA_CHAT_REPLY_NOTIFICATION, false) != true) return
        val localThreadId = intent.getStringExtra(ChatReplyNotificationManager.EXTRA_LOCAL_THREAD_ID)?.trim()
        val conversationId = intent.getStringExtra(ChatReplyNotificationManager.EXTRA_CONVERSATION_ID)?.trim()
        val thread = chatUiState.threads.firstOrNull { it.id == localThreadId }
            ?: conversationId?.let { id -> chatUiState.threads.firstOrNull { it.matchesDurableConversationId(id) } }
        if (thread != null) {
            selectChatThreadFromShell(thread.id)
            return
        }
        if (!conversationId.isNullOrBlank()) {
            scheduleDurableInboxSync(
                reason = "notification",
                preferredConversationId = conversationId,
                selectsRecoveredThread = true,
            )
        }
    }

    /**
     * The conversation settings' media render cache: the rendered image previews of the chat and
     * the device media prepared for preview or the system viewer.
     */
    internal fun clearDeviceConversationMediaRenderCacheFromDeviceSheet() {
        mediaRenderCacheDirectories().forEach { runCatching { it.deleteRecursively() } }
        chatImageAttachmentPreviews = emptyMap()
        activeChatImageAttachmentPreview = null
        deviceMediaThumbnailBytes = emptyMap()
        Toast.makeText(this, "已清理媒体渲染缓存。", Toast.LENGTH_SHORT).show()
        render()
    }

    internal fun formattedMediaRenderCacheSize(): String =
        formattedMediaAssetSize(mediaRenderCacheDirectories().sumOf { it.directorySizeBytes() })

    private fun mediaRenderCacheDirectories(): List<File> =
        listOf(
            "lucy-chat-image-previews",
            "lucy-device-media-preview",
            "lucy-device-media-viewer",
        ).map { File(cacheDir, it) }

    // MARK: - Activity Result Handler

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each request code goes to its own handler, and codes not listed are ignored after the
        // super call. Only the camera handler does not receive the returned intent.
        when (requestCode) {
            4001 -> handleAttachmentPickerResult(resultCode, data)
            4002 -> handleCameraCaptureResult(resultCode)
            4003 -> handleDeviceMediaExportDirectoryResult(resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked. An empty array, as from an interrupted request, counts
        // as denied.
        val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        // Any request code not listed here is ignored after the super call.
        when (requestCode) {
            // Camera capture permission
            4101 -> {
                if (granted) {
                    launchCameraCapture()
                } else {
                    showComposerError("没有相机权限，无法拍照上传到已绑定设备。")
                }
            }
            // Audio recording permission
            4103 -> {
                handleAudioRecordingPermissionResult(granted)
            }
        }
    }

    /**
     * A composer target uploads only the first URI even when several are returned, while an album
     * target imports them all. A cancelled composer pick is silent, but an album pick updates the
     * import status and refreshes the chrome so the status shows.
     */
    internal fun handleAttachmentPickerResult(resultCode: Int, data: Intent?) {
        val target = pendingAttachmentPickerTarget
        // The target is reset before the result code is checked, so the cancel and empty paths
        // also clear it.
        pendingAttachmentPickerTarget = AttachmentPickerTarget.Composer
        if (resultCode != RESULT_OK) {
            if (target == AttachmentPickerTarget.DeviceAlbum) {
                deviceMediaImportStatus = "已取消导入。"
                refreshComposeChrome()
            }
            return
        }
        val uris = selectedAttachmentUris(data)
        if (uris.isEmpty()) {
            if (target == AttachmentPickerTarget.DeviceAlbum) {
                deviceMediaImportStatus = "没有读取到要导入的媒体。"
                refreshComposeChrome()
            } else {
                showComposerError(
                    emptyAttachmentSelectionMessage(
                        chatUiState.pendingAttachments.size,
                    ),
                )
            }
            return
        }
        when (target) {
            AttachmentPickerTarget.Composer -> uploadAttachmentUri(uris.first())
            AttachmentPickerTarget.DeviceAlbum -> uploadAlbumImportUris(uris)
        }
    }

    /**
     * Audio is excluded: only image or video counts as photo-library media.
     */
    internal fun EdgeMediaAsset.isPhotoLibraryMedia(): Boolean {
        return isImageMedia() || isVideoMedia()
    }

    /**
     * Matches when the normalized kind equals "image" in any case, or when the MIME type starts
     * with "image/". A null MIME type does not match because of the == true check. The video and
     * audio checks follow the same pattern.
     */
    internal fun EdgeMediaAsset.isImageMedia(): Boolean {
        return normalizedDeviceMediaKindForDisplay().equals("image", ignoreCase = true) ||
            normalizedDeviceMediaMimeTypeForDisplay()?.startsWith("image/", ignoreCase = true) == true
    }

    internal fun EdgeMediaAsset.isVideoMedia(): Boolean {
        return normalizedDeviceMediaKindForDisplay().equals("video", ignoreCase = true) ||
            normalizedDeviceMediaMimeTypeForDisplay()?.startsWith("video/", ignoreCase = true) == true
    }

    internal fun EdgeMediaAsset.isAudioMedia(): Boolean {
        return normalizedDeviceMediaKindForDisplay().equals("audio", ignoreCase = true) ||
            normalizedDeviceMediaMimeTypeForDisplay()?.startsWith("audio/", ignoreCase = true) == true
    }

    /**
     * Each non-null override replaces the asset's own mimeType or displayName. The name is passed
     * through displayAttachmentName before normalizing.
     */
    internal fun EdgeMediaAsset.normalizedDeviceMediaMimeTypeForDisplay(
        mimeTypeOverride: String? = null,
        displayNameOverride: String? = null,
    ): String? {
        return normalizedDeviceMediaMimeType(
            mimeTypeOverride ?: mimeType,
            displayAttachmentName(displayNameOverride ?: displayName),
            deviceMediaFormatCandidates(),
        )
    }

    internal fun EdgeMediaAsset.normalizedDeviceMediaKindForDisplay(
        mimeTypeOverride: String? = null,
        displayNameOverride: String? = null,
    ): String {
        return normalizedDeviceMediaKind(
            kind,
            mimeTypeOverride ?: mimeType,
            displayAttachmentName(displayNameOverride ?: displayName),
            deviceMediaFormatCandidates(),
        )
    }

    /**
     * The order is original, playback, preview, and any entry may be null.
     */
    internal fun EdgeMediaAsset.deviceMediaFormatCandidates(): List<String?> {
        return listOf(originalUrl, playbackUrl, previewUrl)
    }

    internal fun MutableList<HermesChatAttachment>.addDebugAttachment(
        id: String,
        name: String,
        kind: String,
        mimeType: String,
        sizeBytes: Long,
        assetId: String,
    ) {
        // The locator ties the attachment to an edge_media asset by assetId.
        this += HermesChatAttachment(
            id,
            name,
            kind,
            mimeType,
            sizeBytes,
            MediaLocator("edge_media", assetId),
        )
    }

    /**
     * Playback, recording and monitoring are stopped first. activityScope is cancelled last, after
     * which it can run no new coroutines.
     */
    override fun onDestroy() {
        super.onDestroy()
        pauseClaimedDevicePresenceMonitoring()
        stopChatAudioPlayback(false)
        discardAudioRecording()
        durableInboxSyncJob?.cancel()
        durableInboxPollingJob?.cancel()
        slashCommandCatalogRefreshJob?.cancel()
        weixinPlatformQrPollingJob?.cancel()
        platformProvisioningJob?.cancel()
        if (::bluetoothStore.isInitialized) {
            bluetoothStore.close()
        }
        activityScope.cancel()
    }

    internal fun resetBluetoothBindingRuntimeForAccountChange() {
        if (::bluetoothStore.isInitialized) {
            bluetoothStore.resetForAccountChange()
        }
    }

    override fun onStart() {
        super.onStart()
        // The flag is set before the restart calls, so any of them that read it see the app as
        // foreground.
        isAppInForeground = true
        restartClaimedDevicePresenceMonitoring()
        // Photo authorization is read again on every start instead of being kept from the first
        // launch.
        albumPhotoAuthorization = currentPhotoAuthorizationState()
        startAlbumAutoSyncIfNeeded("app_start")
        refreshDurableMessagesAfterForeground()
        startForegroundDurableInboxPolling()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // With setIntent, later calls to getIntent return this intent instead of the one that
        // started the activity.
        setIntent(intent)
        handleChatNotificationIntent(intent)
    }

    override fun onStop() {
        // The flag is cleared before polling stops, and super is called last. Album sync is not
        // stopped here.
        isAppInForeground = false
        stopForegroundDurableInboxPolling()
        pauseClaimedDevicePresenceMonitoring()
        super.onStop()
    }
}

/**
 * Shows the chosen app icon: its launcher alias is enabled and every other alias disabled, so the
 * launcher lists exactly one entry.
 */
internal fun applyLauncherIconChoice(context: Context, choice: AppLogoChoice) {
    val packageManager = context.packageManager
    AppLogoChoice.entries.forEach { candidate ->
        val state = if (candidate == choice) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        } else {
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        }
        packageManager.setComponentEnabledSetting(
            ComponentName(context.packageName, candidate.launcherAliasClassName),
            state,
            PackageManager.DONT_KILL_APP,
        )
    }
}
