/*
 * Holds the activity's screen state, mostly as Compose snapshot state, so any composable reading
 * these properties recomposes when they are assigned. Most features follow a loading flag, a
 * nullable error message and a nullable result, where null means nothing is recorded yet. The
 * plain fields (jobs, request ids, pending lists, some flags) are not observed, so changing them
 * triggers no recomposition. Internal visibility lets code anywhere in the module read and write
 * this state directly.
 */
package run.lucy.app

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job
import run.lucy.app.ui.chat.ChatDailyRewardCelebrationState
import run.lucy.app.ui.device.DeviceAppRecordState
import run.lucy.app.ui.device.DeviceInfoSnapshotState
import run.lucy.app.ui.device.DeviceNetworkSpeedResultState
import run.lucy.app.ui.device.DeviceUpdaterSnapshotState
import run.lucy.app.ui.device.HermesPrivilegeActionPhase
import run.lucy.app.ui.device.HermesPrivilegeStatusState
import run.lucy.app.ui.recharge.RechargeStateHolder
import run.lucy.app.ui.settings.SettingsViewModel

class MainActivity : ComponentActivity() {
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
   * This is a plain field, not snapshot state, so assigning it does not redraw any UI.
   */
  internal var pendingDeviceMediaExportAssetIds: List<String> = emptyList()
  /**
   * These fields hold handles to running coroutines and are null when no job has been stored.
   */
  internal var deviceMediaExportJob: Job? = null
  internal var deviceMediaDeleteJob: Job? = null
  internal var deviceMediaOpenJob: Job? = null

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
  internal var deviceUpdateCheckUpdater by mutableStateOf<DeviceUpdaterSnapshotState?>(null)
  /**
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
   * These two override fields are plain fields that pair a device id with a forced enabled value;
   * no UI observes them.
   */
  internal var deviceTerminalCapabilityOverrideDeviceId: String? = null
  internal var deviceTerminalCapabilityOverrideEnabled: Boolean? = null

  /**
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
   * The picker target defaults to Chat until another target is assigned.
   */
  internal var pendingAttachmentPickerTarget: AttachmentPickerTarget = AttachmentPickerTarget.Chat
  /**
   * These lateinit fields throw UninitializedPropertyAccessException if they are read before they
   * are assigned.
   */
  internal lateinit var rechargeState: RechargeStateHolder
  internal lateinit var settingsState: SettingsViewModel
  internal var isAddAccountAuthVisible by mutableStateOf(false)
  internal lateinit var chatReplyNotificationManager: ChatReplyNotificationManager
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
}
