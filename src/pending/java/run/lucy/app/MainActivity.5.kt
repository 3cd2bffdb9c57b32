/*
 * MainActivity holds app-wide state for model choice, model and platform provisioning, appearance
 * and album sync, mostly as Compose observable properties that other code reads and writes through
 * internal access. onCreate creates the stores first, then restores saved preferences, the session
 * and the claimed device, then starts chat, inbox and command-catalog work. It then builds the
 * settings and recharge holders and only after that sets the Compose content. The photo permission
 * launcher writes its result into albumPhotoAuthorization, then either restarts album auto-sync or
 * refreshes the chrome. Coroutine work shares activityScope.
 */
package run.lucy.app

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import run.lucy.app.ui.device.DeviceAlbumPhotoAuthorization
import run.lucy.app.ui.device.DeviceAlbumSyncStatusState
import run.lucy.app.ui.recharge.RechargeStateHolder
import run.lucy.app.ui.settings.SettingsViewModel

class MainActivity : ComponentActivity() {
    /**
     * MainScope runs on the main dispatcher under a SupervisorJob, so one failing child does not
     * cancel the others; the same scope is handed to SettingsViewModel and RechargeStateHolder.
     */
    private val activityScope: CoroutineScope = MainScope()

    // ── App-level state ──
    private var session: CephalonSession? = null
    /**
     * session and claimedDevice are plain fields rather than Compose state, so assigning them
     * alone does not recompose the UI.
     */
    private var claimedDevice: ClaimedLucyDevice? = null
    /**
     * Writes to properties delegated to mutableStateOf recompose any UI that reads them;
     * undelegated fields such as cephalonModelOptionsLoadedBaseUrl change silently.
     */
    internal var selectedCephalonModelId by mutableStateOf(HERMES_DEFAULT_MODEL_ID)
    internal var pendingSelectedCephalonModelId by mutableStateOf<String?>(null)
    internal var pendingHermesImageInputMode by mutableStateOf<HermesImageInputMode?>(null)
    internal var cephalonModelOptions by mutableStateOf<List<CephalonModelOption>>(emptyList())
    internal var cephalonModelOptionsLoading by mutableStateOf(false)
    internal var cephalonModelOptionsError by mutableStateOf<String?>(null)
    internal var cephalonModelOptionsLoadedBaseUrl: String? = null
    internal var hasUserSelectedHermesPlatform = false
    internal var observedHermesModelConfig by mutableStateOf<HermesModelConfigSnapshot?>(null)
    internal var modelConfigurationReadInProgress by mutableStateOf(false)
    internal var modelConfigurationWriteInProgress by mutableStateOf(false)
    internal var pendingCustomModelProvisioningEnabled by mutableStateOf<Boolean?>(null)
    internal var pendingCustomModelProviderProfile by mutableStateOf<CustomModelProviderProfile?>(null)
    internal var pendingAuxiliaryModelPreferences by mutableStateOf<Map<HermesModelSlot, HermesAuxiliaryModelPreference>>(emptyMap())
    internal var pendingModelProvisioningDeviceID: String? = null
    internal var deferredModelProvisioningRetryKey: String? = null
    internal var deferredModelProvisioningRetryAfterMilliseconds: Long? = null
    /**
     * Each Job field keeps a reference to its running coroutine, so that coroutine can later be
     * checked or cancelled.
     */
    internal var modelProvisioningJob: Job? = null
    internal var modelProvisioningStatusMessage by mutableStateOf<String?>(null)
    internal var modelProvisioningStatusIsError by mutableStateOf(false)
    internal var modelProvisioningStatusRetryable by mutableStateOf(false)
    internal var selectedHermesPlatform by mutableStateOf(HermesPlatformKind.Telegram)
    internal var observedHermesPlatformConfigs by mutableStateOf<Map<HermesPlatformKind, HermesPlatformConfigSnapshot>>(emptyMap())
    internal var hermesPlatformWeixinQrLogin by mutableStateOf<HermesPlatformQrLoginState?>(null)
    internal var platformProvisioningJob: Job? = null
    internal var weixinPlatformQrPollingJob: Job? = null
    internal var platformProvisioningStatusMessage by mutableStateOf<String?>(null)
    internal var platformProvisioningStatusIsError by mutableStateOf(false)
    internal var platformProvisioningBusy by mutableStateOf(false)
    /**
     * mutableIntStateOf stores the Int unboxed; unlike the platform field below, a counter still
     * changes when the same platform succeeds twice in a row.
     */
    internal var platformProvisioningSuccessVersion by mutableIntStateOf(0)
    internal var platformProvisioningLastSucceededPlatform by mutableStateOf<HermesPlatformKind?>(null)
    internal var queuedBusySubmission: PendingBusySubmission? = null
    internal var appearancePreference by mutableStateOf(AppAppearancePreference.System)
    internal var appLogoChoice by mutableStateOf(AppLogoChoice.LucyAxolotlIcon)
    internal var appTextSizePreference by mutableStateOf(AppTextSizePreference.Standard)
    internal var chatMarkdownRenderStyle by mutableStateOf(ChatMarkdownRenderStyle.WebPreview)
    internal var albumPhotoAuthorization by mutableStateOf(DeviceAlbumPhotoAuthorization.NotDetermined)
    internal var albumSyncStatus by mutableStateOf<DeviceAlbumSyncStatusState?>(null)
    internal var albumSyncJob: Job? = null
    internal var albumSyncRunGeneration: Long = 0
    /**
     * The launcher is created in a property initializer because registerForActivityResult must be
     * called before the activity reaches STARTED.
     */
    internal val photoPermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            val anyGranted = results.values.any { it }
            // The state is read back from the system instead of trusting results. If the dialog is
            // dismissed, every entry is false, so anyGranted is false; a NotDetermined reading is
            // then stored as Denied.
            val authorization = currentPhotoAuthorizationState(this)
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

    companion object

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
        albumPhotoAuthorization = currentPhotoAuthorizationState(this)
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
        setContent { onCreateLambda3(this@MainActivity) }
        // 账号令牌已存在时立即同步当前设备绑定。
        session?.let { reconcileClaimedDeviceAfterAuthentication(it) }
    }

}
