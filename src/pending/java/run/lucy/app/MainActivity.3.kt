/*
 * Holds the activity's mutable state as fields and declares no behavior of its own here. Fields
 * declared with `by mutableStateOf` or `mutableIntStateOf` are Compose snapshot state, so a read
 * during composition is tracked and each reassignment schedules recomposition, while plain vars
 * and maps are not observed. Collections stored in state fields are read-only values, so a change
 * must assign a new list, set or map. Job fields and job maps keep coroutine handles so they can
 * later be checked or cancelled. Every member is internal, so any code in the same module may read
 * or write it.
 */
package run.lucy.app

import android.media.MediaPlayer
import android.media.MediaRecorder
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import run.lucy.app.ui.chat.ChatAudioAttachmentPlaybackState
import run.lucy.app.ui.chat.ChatDocumentAttachmentOpenState
import run.lucy.app.ui.chat.ChatImageAttachmentPreviewState
import run.lucy.app.ui.chat.ChatImageAttachmentViewerState
import run.lucy.app.ui.chat.ChatPromptSuggestionItem
import run.lucy.app.ui.chat.ChatSlashCommand
import run.lucy.app.ui.device.DeviceMediaTransferTaskState

class MainActivity : ComponentActivity() {
    /**
     * A map holds at most one Job per run id, so putting a second job under an existing id
     * replaces the stored handle without cancelling the earlier coroutine.
     */
    internal val sendJobsByRunId = mutableMapOf<String, Job>()
    internal val durableCompletionJobsByRunId = mutableMapOf<String, Job>()
    internal var durableInboxSyncJob: Job? = null
    internal var pendingDurableInboxSyncRequest: AndroidDurableInboxSyncRequest? = null
    internal var durableInboxPollingJob: Job? = null

    /**
     * LinkedHashMap keeps insertion order, so iteration yields keys oldest first, and putting a
     * request under a key already present updates its value but keeps its original position.
     */
    internal val pendingDurableMessageSyncRequests = LinkedHashMap<String, AndroidDurableMessageSyncRequest>()
    internal var durableMessageSyncJob: Job? = null
    internal var dynamicSlashCommands by mutableStateOf(emptyList<ChatSlashCommand>())
    internal var claimedDevicePresenceRefreshJob: Job? = null
    /**
     * Plain Long rather than snapshot state, so changing it never triggers recomposition.
     */
    internal var claimedDevicePresenceRefreshGeneration = 0L

    internal var uploadJob: Job? = null
    internal val composerUploadJobs = mutableMapOf<String, Job>()
    internal var audioRecorder: MediaRecorder? = null
    internal var audioRecordingFile: File? = null
    internal var pendingAudioRecordingAfterPermission = false
    internal var audioRecordingPermissionRequestInFlight = false
    internal var audioRecordingUploadInFlight = false
    internal var pendingCameraCaptureFile: File? = null
    internal var loginInitialStatus: Pair<String, Boolean>? = null

    internal var chatUiState by mutableStateOf(ChatUiState.initial())
    internal var chatCacheScopeIdentifier: String? = null
    internal var lastPersistedChatRevision = 0L
    internal var chatPromptSuggestionSelection: List<ChatPromptSuggestionItem> = emptyList()
    internal var chatPromptSuggestionThreadId: String? = null
    internal var chatPromptSuggestionCatalog: List<ChatPromptSuggestionItem>? = null
    internal var isRecordingAudio by mutableStateOf(false)
    internal var chatAudioPlaybackStates by mutableStateOf(emptyMap<String, ChatAudioAttachmentPlaybackState>())
    internal var chatAudioProgressJob: Job? = null
    /**
     * A MediaPlayer holds native resources until release() is called, and null here means no
     * player is held.
     */
    internal var chatAudioPlayer: MediaPlayer? = null
    internal var chatAudioPlayerKey: String? = null
    internal var chatDocumentOpenStates by mutableStateOf(emptyMap<String, ChatDocumentAttachmentOpenState>())
    internal var slashCommandCatalogRefreshJob: Job? = null
    internal var lastChatPreviewDeviceState: DeviceUiState? = null

    /**
     * MainScope() combines a SupervisorJob with Dispatchers.Main, so coroutines launched here run
     * on the main thread and one child's failure does not cancel its siblings; the scope is not
     * tied to the lifecycle and stays active until cancelled explicitly.
     */
    internal val activityScope: CoroutineScope = MainScope()
    /**
     * mutableIntStateOf stores a primitive Int without boxing, and any new value forces
     * recomposition of every reader.
     */
    internal var appRenderVersion by mutableIntStateOf(0)

    internal var accountDevices by mutableStateOf(emptyList<RegisteredLucyDevice>())
    internal var accountDevicesLoading by mutableStateOf(false)
    internal var accountDevicesError by mutableStateOf<String?>(null)
    internal var deviceMediaAssets by mutableStateOf(emptyList<EdgeMediaAsset>())
    internal var deviceMediaUploadFallbackAssets by mutableStateOf(emptyMap<String, EdgeMediaAsset>())
    internal var deviceMediaAssetsLoading by mutableStateOf(false)
    internal var deviceMediaAssetsError by mutableStateOf<String?>(null)
    internal var deviceMediaRequiredAssetIds by mutableStateOf(emptySet<String>())
    internal var deviceMediaPendingRefreshAssetIds by mutableStateOf(emptySet<String>())
    /**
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
}
