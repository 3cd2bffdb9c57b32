/*
 * Holds everything the device screen shows in one immutable data class: binding and connection,
 * account devices, model and custom-provider configuration, Hermes platform provisioning,
 * terminals, device info, updates and apps, network speed tests, album sync and media transfers.
 * Many parameters have defaults, so a caller passes only the required ones. The computed
 * properties at the end have no backing fields and are re-evaluated on each read from
 * connectionKind, isLoggedIn, remoteTerminalRuntime and currentDeviceCapabilities. As a data class
 * it gets structural equals and copy, so two states with the same values compare equal.
 */
package run.lucy.app.ui.device

import run.lucy.app.BusyInputMode
import run.lucy.app.CephalonModelOption
import run.lucy.app.CustomModelProviderProfile
import run.lucy.app.HermesAuxiliaryModelPreference
import run.lucy.app.HermesImageInputMode
import run.lucy.app.HermesModelSlot
import run.lucy.app.HermesPlatformConfigSnapshot
import run.lucy.app.HermesPlatformKind
import run.lucy.app.HermesPlatformQrLoginState
import run.lucy.app.LucyBluetoothEmergencyTerminalSetupAuthorization

/**
 * savedSelectedModel defaults to the selectedModel argument, because Kotlin lets a default refer
 * to an earlier parameter, so a fresh state starts with no difference between selected and saved
 * model. hasModelConfigurationChanges is a separate flag and is not derived from that comparison,
 * so a caller that changes one must keep the other consistent. platformProvisioningSuccessVersion
 * starts at 0 and is a plain Int, unlike the boolean busy and error flags beside it.
 */
data class DeviceScreenState(
    val connectionKind: DeviceConnectionKind,
    val isLoggedIn: Boolean = true,
    val sessionIdentifier: String? = null,
    val accountId: String? = null,
    val currentDeviceId: String? = null,
    val userCenterBaseUrl: String? = null,
    val currentDeviceArtwork: DeviceClaimTarget? = null,
    val currentDeviceKindText: String? = null,
    val currentDeviceLastSeenText: String? = null,
    val currentDeviceCapabilities: List<String> = emptyList(),
    val deviceTitle: String,
    val deviceStatusText: String,
    val deviceStatusDetail: String,
    val claimedAtLabel: String?,
    val accountDevices: List<DeviceAccountRowState>,
    val accountDevicesLoading: Boolean,
    val accountDevicesError: String?,
    val selectedModel: String,
    val selectedModelTitle: String,
    val savedSelectedModel: String = selectedModel,
    val hasModelConfigurationChanges: Boolean = false,
    val isModelConfigurationRefreshing: Boolean = false,
    val isModelConfigurationApplying: Boolean = false,
    val modelOptions: List<CephalonModelOption>,
    val modelOptionsLoading: Boolean,
    val modelOptionsError: String?,
    val modelPricingLines: List<String>,
    val currentDeviceModelConfigSummary: String = "尚未读取",
    val modelProvisioningStatusMessage: String? = null,
    val modelProvisioningStatusIsError: Boolean = false,
    val modelProvisioningStatusRetryable: Boolean = false,
    val selectedHermesPlatform: HermesPlatformKind = HermesPlatformKind.Feishu,
    val hermesPlatformSnapshots: Map<HermesPlatformKind, HermesPlatformConfigSnapshot> = emptyMap(),
    val hermesPlatformWeixinQrLogin: HermesPlatformQrLoginState? = null,
    val platformProvisioningStatusMessage: String? = null,
    val platformProvisioningStatusIsError: Boolean = false,
    val platformProvisioningBusy: Boolean = false,
    val platformProvisioningSuccessVersion: Int = 0,
    val platformProvisioningLastSucceededPlatform: HermesPlatformKind? = null,
    val hermesImageInputMode: HermesImageInputMode = HermesImageInputMode.Native,
    val automaticModelProvisioningEnabled: Boolean = true,
    val customModelProvisioningEnabled: Boolean = false,
    val customModelProviderID: String = "deepseek",
    val customModelBaseURL: String = "https://api.deepseek.com/v1",
    val customModelID: String = "deepseek-chat",
    val customModelAPIKey: String = "",
    val customModelAPIKeyEnv: String = "LUCY_DEEPSEEK_API_KEY",
    val customModelProviderProfiles: List<CustomModelProviderProfile> = emptyList(),
    val selectedCustomModelProviderProfileID: String = "deepseek",
    val busyInputMode: BusyInputMode = BusyInputMode.Interrupt,
    val auxiliaryModelPreferences: List<HermesAuxiliaryModelPreference> = emptyList(),
    val observedAuxiliaryModelSummaries: Map<HermesModelSlot, String> = emptyMap(),
    val auxiliaryModelsComplete: Boolean = true,
    val attachmentStorageLabel: String,
    val attachmentStorageToDeviceFiles: Boolean = true,
    val mediaRenderCacheSize: String = "0 bytes",
    val localConnectionLabel: String,
    val bluetoothTerminalLabel: String,
    val remoteTerminalLabel: String,
    val backendConnectionLabel: String,
    val transportPathLabel: String,
    val relayConfigurationLabel: String = "未配置",
    val backendModeLabel: String,
    val mediaConnectionLabel: String,
    val forceP2POnly: Boolean,
    val remoteTerminalAvailability: RemoteTerminalAvailability,
    val remoteTerminalRuntime: RemoteTerminalRuntime?,
    val deviceInfoPhase: DeviceInfoLoadPhase = DeviceInfoLoadPhase.Idle,
    val deviceInfoError: String? = null,
    val deviceInfo: DeviceInfoSnapshotState? = null,
    val deviceUpdateCheckState: DeviceUpdateCheckState = DeviceUpdateCheckState(),
    val deviceUpdateApplyState: DeviceUpdateApplyState = DeviceUpdateApplyState(),
    val deviceAppListState: DeviceAppListState = DeviceAppListState(),
    val deviceAppLifecycleState: DeviceAppLifecycleActionState = DeviceAppLifecycleActionState(),
    val deviceTerminalCapabilityState: DeviceTerminalCapabilityActionState = DeviceTerminalCapabilityActionState(),
    val hermesPrivilegeActionState: HermesPrivilegeActionState = HermesPrivilegeActionState(),
    val networkSpeedTesting: Boolean,
    val networkSpeedError: String?,
    val networkSpeedResult: DeviceNetworkSpeedResultState?,
    val albumAutoSync: Boolean,
    val albumWifiOnly: Boolean,
    val albumLowPowerPause: Boolean,
    val albumSyncStatus: DeviceAlbumSyncStatusState? = null,
    val albumPhotoAuthorization: DeviceAlbumPhotoAuthorization = DeviceAlbumPhotoAuthorization.NotDetermined,
    val localTestAddress: String,
    val deviceAlbumEnabled: Boolean,
    val mediaAssets: List<DeviceMediaAssetRowState>,
    val mediaAssetsLoading: Boolean,
    val mediaAssetsError: String?,
    val mediaImporting: Boolean,
    val mediaImportStatus: String?,
    val mediaExporting: Boolean,
    val mediaTransferPaused: Boolean = false,
    val mediaExportStatus: String?,
    val mediaOpening: Boolean = false,
    val mediaOpenStatus: String? = null,
    val mediaTransferTasks: List<DeviceMediaTransferTaskState> = emptyList(),
    val managedMediaFolders: List<DeviceMediaManagedFolderState> = emptyList(),
    val managedMediaFoldersLoading: Boolean = false,
    val managedMediaFoldersError: String? = null,
    val managedMediaIndexRefreshing: Boolean = false,
    val managedMediaIndexNotice: String? = null,
    val wifiRecoverySecret: String? = null,
    val bluetoothTerminalSetupAuthorization: LucyBluetoothEmergencyTerminalSetupAuthorization =
        LucyBluetoothEmergencyTerminalSetupAuthorization(false, null, emptySet()),
) {
    // Every kind except Unbound counts as bound, so Offline, Pending, Checking and Failed devices
    // still report true here.
    val hasBoundDevice: Boolean
        get() = connectionKind != DeviceConnectionKind.Unbound

    // Each capability string is trimmed and compared without case, so " CAP.Terminal " matches. An
    // empty capability list gives false. This reports only what the device advertises and ignores
    // login and connection state.
    val hasRemoteTerminalCapability: Boolean
        get() = currentDeviceCapabilities.any { it.trim().equals("cap.terminal", ignoreCase = true) }

    // All three conditions must hold: logged in, Ready, and a non-null remoteTerminalRuntime. The
    // capability list is not consulted, so the setting can be changed whether or not cap.terminal
    // is currently present.
    val canSetRemoteTerminalCapability: Boolean
        get() = isLoggedIn &&
            connectionKind == DeviceConnectionKind.Ready &&
            remoteTerminalRuntime != null

    // The when picks the first branch that matches, so login is checked before connection state
    // and the runtime is checked last. For example, a logged-out user with an Offline device gets
    // the login message, and a Ready device with a null runtime gets the final runtime message.
    // When the user is logged in, connectionKind is Ready and the runtime is non-null, no branch
    // fires and the result is null, matching canSetRemoteTerminalCapability being true.
    val remoteTerminalCapabilityUnavailableMessage: String?
        get() = when {
            !isLoggedIn -> "请先登录 Lucy 账户，再修改远程终端能力。"
            // Each connectionKind branch names one state explicitly. Any kind not listed here,
            // Ready included, falls through to the runtime check.
            connectionKind == DeviceConnectionKind.Unbound -> "请先绑定 Lucy 设备，再修改远程终端能力。"
            connectionKind == DeviceConnectionKind.Offline -> "当前绑定设备离线，无法修改远程终端能力。"
            connectionKind == DeviceConnectionKind.Pending -> "当前绑定设备状态待检查，无法修改远程终端能力。"
            connectionKind == DeviceConnectionKind.Checking -> "正在检查设备连接，暂时无法修改远程终端能力。"
            connectionKind == DeviceConnectionKind.Failed -> "当前绑定设备连接失败，无法修改远程终端能力。"
            // This branch is reached only after login and every listed non-ready connection state
            // have been ruled out.
            remoteTerminalRuntime == null -> "设备数据面暂时不可用，无法修改远程终端能力。"
            else -> null
        }
}
