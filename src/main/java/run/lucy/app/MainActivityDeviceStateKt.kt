/*
 * Builds the device screen's state snapshot from MainActivity's mutable fields and the session
 * store, and keeps those fields current. Account device refreshes and claimed-device presence
 * polling both load devices from the user center and enrich them with control-plane fields. They
 * write results back only while a generation counter and the signed-in account still match the run
 * that started them. Data-plane connection targets come from the registered device snapshot first,
 * or else from a fresh control-plane connect intent. Callers change fields and then call
 * refreshComposeChrome, and the reset helpers return fields to their idle values.
 */
package run.lucy.app

import run.lucy.app.ui.device.DeviceAppLifecycleActionState
import run.lucy.app.ui.device.DeviceAppListPhase
import run.lucy.app.ui.device.DeviceAppListState
import run.lucy.app.ui.device.DeviceConnectionKind
import run.lucy.app.ui.device.DeviceInfoLoadPhase
import run.lucy.app.ui.device.DeviceScreenState
import run.lucy.app.ui.device.DeviceTerminalCapabilityActionState
import run.lucy.app.ui.device.DeviceUpdateApplyState
import run.lucy.app.ui.device.DeviceUpdateCheckState
import run.lucy.app.ui.device.HermesPrivilegeActionState
import run.lucy.app.ui.device.RemoteTerminalAvailability
import run.lucy.app.ui.device.RemoteTerminalRuntime
import run.lucy.app.ui.device.isTerminalHelperApp
import run.lucy.app.ui.device.isTerminalHelperRunning
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import java.util.concurrent.CancellationException
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.delay

private const val CLAIMED_DEVICE_PRESENCE_POLL_INTERVAL_MS = 20_000L

/**
 * Builds the full DeviceScreenState snapshot for the device screen from the session,
 * the claimed device, model provisioning and the device data channels.
 */
internal fun MainActivity.currentDeviceScreenState(version: Int): DeviceScreenState {
        // claimedDevice and the runtime bootstrap are read once, so every value derived below
        // agrees on the same device and the same runtime configuration.
        val device = claimedDevice
        val bootstrap = sessionStore.loadRuntimeBootstrap()
        // A missing or blank backend mode falls back to "gateway". backendModeLabel later
        // capitalizes only the first character, so the label becomes "Gateway".
        val bootstrapBackendMode = bootstrap?.backendMode?.takeIf { it.isNotBlank() } ?: "gateway"
        // Only presence matters here, not online state. It decides whether transportPathLabel may
        // show a path at all.
        val dataPlaneReady = bootstrap != null && device != null
        val modelOptions = currentCephalonModelPickerOptions()
        val storedCustomEnabled = sessionStore.loadCustomModelProvisioningEnabled()
        val storedCustomModelId = sessionStore.loadCustomModelID()
        // A pending draft value overrides the stored one, so the screen shows unsaved edits. When
        // the draft field is null, the stored preference is used.
        val effectiveCustomEnabled = pendingCustomModelProvisioningEnabled ?: storedCustomEnabled
        val effectiveSelectedModelId = pendingSelectedCephalonModelId ?: selectedCephalonModelId
        val effectiveImageInputMode = pendingHermesImageInputMode ?: sessionStore.loadHermesImageInputMode()
        val pendingCustomProfile = pendingCustomModelProviderProfile
        val selectedModelOption = modelOptions.firstOrNull { it.id == effectiveSelectedModelId }
        // The saved model reflects only persisted settings (stored custom flag and
        // selectedCephalonModelId), unlike selectedModelTitle, which follows the pending draft. A
        // blank stored custom model ID falls back to a fixed placeholder label.
        val activeModelId = if (storedCustomEnabled) {
            storedCustomModelId.trim().takeIf { it.isNotEmpty() } ?: "自定义兼容模型"
        } else {
            selectedCephalonModelId
        }
        // Pricing follows the option that matches the effective, possibly pending, selection. When
        // nothing matches, for example before the options load, a single fixed placeholder line is
        // shown.
        val pricingLines = selectedModelOption?.conversationPricingLines() ?: listOf("端脑模型偏好，等待刷新计价")
        val observedModelConfig = observedHermesModelConfig
        // A missing, empty or whitespace-only observed summary is replaced by a fixed "not read
        // yet" label.
        val observedMainSummary = observedModelConfig?.main?.summary?.trim()?.takeIf { it.isNotEmpty() } ?: "尚未读取"
        val auxiliaryPreferences = currentAuxiliaryModelProvisioningPreferences()
        // all() on an empty preference list is true, so an empty list counts as complete.
        val auxiliaryPreferencesComplete = auxiliaryPreferences.all { it.isCompleteForProvisioning() }
        // Slot keys that HermesModelSlot.fromStorageValue does not recognize are dropped, and so
        // are blank summaries. Each kept summary gets a fixed prefix. If two raw keys map to the
        // same slot, toMap keeps the later one.
        val auxiliarySummaries = observedModelConfig?.auxiliary
            ?.mapNotNull { (rawSlot, selection) ->
                val slot = HermesModelSlot.fromStorageValue(rawSlot) ?: return@mapNotNull null
                selection.summary.trim().takeIf { it.isNotEmpty() }?.let { slot to "当前设备：$it" }
            }
            ?.toMap()
            ?: emptyMap()
        val directConnectionOnly = sessionStore.loadForceP2POnly()
        val attachmentStorageMode = sessionStore.loadAttachmentStorageMode()
        val localTestAddress = currentLocalTestAddress()
        // The bootstrap's account ID wins. The session profile's user ID is used only when the
        // bootstrap value is null or blank, and the result is null if both are blank.
        val accountId = bootstrap?.accountId?.takeIf { it.isNotBlank() }
            ?: session?.profile?.userId?.takeIf { it.isNotBlank() }
        val registeredDevice = currentRegisteredDevice()
        val connectionKind = currentDeviceConnectionKind(device, bootstrap, registeredDevice)
        val deviceCapabilities = currentDeviceCapabilitiesWithTerminalOverride(device, registeredDevice)
        // Matching trims and ignores case, so " CAP.Terminal " counts as reporting the terminal
        // capability.
        val terminalCapabilityReported = deviceCapabilities.any { it.trim().equals("cap.terminal", ignoreCase = true) }
        val terminalHelperApp = deviceAppRecords.firstOrNull { it.isTerminalHelperApp() }
        val terminalHelperRunning = terminalHelperApp?.isTerminalHelperRunning() == true
        // A target exists only when device, bootstrap and registered device are all present and
        // the registered device is online at this moment. fromRegisteredDevice may still return
        // null, so a null target does not by itself mean offline.
        val connectionTarget =
            if (
                device == null ||
                bootstrap == null ||
                registeredDevice == null ||
                !registeredDevice.isOnlineAt(System.currentTimeMillis())
            ) {
                null
            } else {
                HermesConnectionTarget.fromRegisteredDevice(
                    device = registeredDevice,
                    requesterInstallId = requesterInstallId(),
                    fallbackRelayUrls = bootstrap.relayUrls,
                )
            }
        // Branch order matters: login, then a claimed device, then offline are checked before any
        // terminal-specific condition. An Unbound or MissingRuntime state with a device present
        // falls through to Unavailable.
        val terminalAvailability = when {
            session == null -> RemoteTerminalAvailability.NeedsLogin
            device == null -> RemoteTerminalAvailability.NeedsDevice
            connectionKind == DeviceConnectionKind.Offline -> RemoteTerminalAvailability.DeviceOffline
            // The capability is reported but the helper app is not yet in the list while that list
            // is loading. The state reads as checking instead of unavailable until the list
            // arrives.
            connectionKind != DeviceConnectionKind.Pending &&
                connectionKind != DeviceConnectionKind.Checking &&
                connectionKind != DeviceConnectionKind.Failed &&
                terminalCapabilityReported &&
                terminalHelperApp == null &&
                deviceAppListLoading -> RemoteTerminalAvailability.Checking
            // These connection states cannot carry a terminal session yet, so they are mapped
            // straight to Unavailable.
            connectionKind == DeviceConnectionKind.Pending ||
                connectionKind == DeviceConnectionKind.Checking ||
                connectionKind == DeviceConnectionKind.Failed -> RemoteTerminalAvailability.Unavailable
            // Ready needs every condition at once. For example, a connected device whose helper
            // app is listed but not running stays Unavailable.
            connectionKind == DeviceConnectionKind.Ready &&
                bootstrap != null &&
                bootstrap.isDeviceConnectionConfigReady(device) &&
                accountId != null &&
                terminalCapabilityReported &&
                terminalHelperRunning &&
                connectionTarget != null -> RemoteTerminalAvailability.Ready
            else -> RemoteTerminalAvailability.Unavailable
        }
        // The runtime uses the Ready conditions without the capability and helper checks. It can
        // therefore exist while availability is still Unavailable. Its client honours the
        // direct-connection-only preference.
        val remoteTerminalRuntime =
            if (
                connectionKind == DeviceConnectionKind.Ready &&
                device != null &&
                bootstrap != null &&
                bootstrap.isDeviceConnectionConfigReady(device) &&
                accountId != null &&
                connectionTarget != null
            ) {
                RemoteTerminalRuntime(
                    device = device,
                    bootstrap = bootstrap,
                    requesterInstallId = requesterInstallId(),
                    connectionTarget = connectionTarget,
                    client = RemoteTerminalDataPlaneClient(forceP2POnly = directConnectionOnly),
                )
            } else {
                null
            }
        // Every field is filled from the locals above or straight from activity fields and the
        // session store, so one call yields a complete, self-consistent snapshot.
        return DeviceScreenState(
            connectionKind = connectionKind,
            isLoggedIn = session != null,
            sessionIdentifier = session?.accessToken,
            accountId = accountId,
            currentDeviceId = device?.controlDeviceId,
            userCenterBaseUrl = session?.baseUrl?.takeIf { it.isNotBlank() } ?: "https://backend.example/cephalon/user-center",
            currentDeviceArtwork = device?.toDeviceClaimTarget(),
            currentDeviceKindText = registeredDevice?.accountDeviceKindText() ?: device?.deviceType?.takeIf { it.isNotBlank() },
            currentDeviceLastSeenText = registeredDevice?.lastSeenAtMilliseconds?.let { formattedDeviceLastSeen(it) }
                ?: registeredDevice?.let { if (it.isOnlineAt(System.currentTimeMillis())) "在线" else "离线" },
            currentDeviceCapabilities = deviceCapabilities,
            deviceTitle = device?.effectiveDisplayName ?: "未绑定设备",
            deviceStatusText = when (connectionKind) {
                // One fixed short label for each DeviceConnectionKind. The when is exhaustive, so
                // adding a kind forces a new label here.
                DeviceConnectionKind.Unbound -> "未绑定"
                DeviceConnectionKind.MissingRuntime -> "配置缺失"
                DeviceConnectionKind.Pending -> "待检查"
                DeviceConnectionKind.Checking -> "检查中"
                DeviceConnectionKind.Offline -> "离线"
                DeviceConnectionKind.Failed -> "连接失败"
                DeviceConnectionKind.Ready -> "已连接"
            },
            deviceStatusDetail = when (connectionKind) {
                DeviceConnectionKind.Unbound -> "绑定后可使用聊天、设备文件和测速。"
                DeviceConnectionKind.MissingRuntime -> "设备连接配置缺失。"
                DeviceConnectionKind.Pending -> "等待设备在线状态返回。"
                DeviceConnectionKind.Checking -> "正在检查设备数据面连接。"
                DeviceConnectionKind.Offline -> "设备暂不可用。"
                // Failed is the only state whose detail comes from a helper rather than an inline
                // string.
                DeviceConnectionKind.Failed -> deviceConnectionFailureDetail()
                DeviceConnectionKind.Ready -> "当前设备数据面已连接。"
            },
            claimedAtLabel = device?.let { formattedClaimedAt(it.claimedAtMilliseconds) },
            accountDevices = accountDevices.map { it.toDeviceAccountRowState(device) },
            accountDevicesLoading = accountDevicesLoading,
            accountDevicesError = accountDevicesError,
            selectedModel = effectiveSelectedModelId,
            selectedModelTitle = if (effectiveCustomEnabled) {
                (pendingCustomProfile?.modelID ?: storedCustomModelId).trim().takeIf { it.isNotEmpty() }
                    ?: "自定义兼容模型"
            } else {
                // Falls back to the raw selected ID when no option matches or the option's display
                // name is blank.
                selectedModelOption?.displayName?.takeIf { it.isNotBlank() } ?: effectiveSelectedModelId
            },
            savedSelectedModel = activeModelId,
            hasModelConfigurationChanges = hasPendingModelConfigurationDraft(),
            isModelConfigurationRefreshing = modelConfigurationReadInProgress,
            isModelConfigurationApplying = modelConfigurationWriteInProgress,
            modelOptions = modelOptions,
            modelOptionsLoading = cephalonModelOptionsLoading,
            modelOptionsError = cephalonModelOptionsError,
            modelPricingLines = pricingLines,
            currentDeviceModelConfigSummary = observedMainSummary,
            modelProvisioningStatusMessage = modelProvisioningStatusMessage,
            modelProvisioningStatusIsError = modelProvisioningStatusIsError,
            modelProvisioningStatusRetryable = modelProvisioningStatusRetryable,
            selectedHermesPlatform = selectedHermesPlatform,
            hermesPlatformSnapshots = observedHermesPlatformConfigs,
            hermesPlatformWeixinQrLogin = hermesPlatformWeixinQrLogin,
            platformProvisioningStatusMessage = platformProvisioningStatusMessage,
            platformProvisioningStatusIsError = platformProvisioningStatusIsError,
            platformProvisioningBusy = platformProvisioningBusy,
            platformProvisioningSuccessVersion = platformProvisioningSuccessVersion,
            platformProvisioningLastSucceededPlatform = platformProvisioningLastSucceededPlatform,
            hermesImageInputMode = effectiveImageInputMode,
            automaticModelProvisioningEnabled = sessionStore.loadAutomaticModelProvisioningEnabled(),
            customModelProvisioningEnabled = effectiveCustomEnabled,
            customModelProviderID = pendingCustomProfile?.providerID ?: sessionStore.loadCustomModelProviderID(),
            customModelBaseURL = pendingCustomProfile?.baseURL ?: sessionStore.loadCustomModelBaseURL(),
            customModelID = pendingCustomProfile?.modelID ?: sessionStore.loadCustomModelID(),
            customModelAPIKey = pendingCustomProfile?.apiKey ?: sessionStore.loadCustomModelAPIKey(),
            customModelAPIKeyEnv = pendingCustomProfile?.apiKeyEnv ?: sessionStore.loadCustomModelAPIKeyEnv(),
            customModelProviderProfiles = sessionStore.loadCustomModelProviderProfiles(),
            selectedCustomModelProviderProfileID = pendingCustomProfile?.providerID
                ?: sessionStore.loadSelectedCustomModelProviderProfileID(),
            busyInputMode = sessionStore.loadBusyInputMode(),
            auxiliaryModelPreferences = auxiliaryPreferences,
            observedAuxiliaryModelSummaries = auxiliarySummaries,
            auxiliaryModelsComplete = auxiliaryPreferencesComplete,
            attachmentStorageLabel = attachmentStorageMode.title,
            attachmentStorageToDeviceFiles = attachmentStorageMode == AttachmentStorageMode.NasLibrary,
            mediaRenderCacheSize = formattedMediaRenderCacheSize(),
            localConnectionLabel = connectivitySettingsStore.localConnectionPreset.settingsLabel,
            bluetoothTerminalLabel = when {
                // The label depends only on whether the Bluetooth store supports the shell
                // terminal.
                !bluetoothStore.supportsShellTerminal -> "未连接"
                else -> "已连接"
            },
            remoteTerminalLabel = when (terminalAvailability) {
                RemoteTerminalAvailability.Ready -> "可连接"
                RemoteTerminalAvailability.NeedsLogin -> "需登录"
                RemoteTerminalAvailability.NeedsDevice -> "未绑定"
                RemoteTerminalAvailability.DeviceOffline -> "离线"
                RemoteTerminalAvailability.Checking -> "检测中"
                // Unavailable is shown as checking while account devices are loading and a device
                // is claimed, because the connection state may still change.
                RemoteTerminalAvailability.Unavailable -> if (accountDevicesLoading && device != null) "检测中" else "未启用"
            },
            backendConnectionLabel = device?.effectiveDisplayName ?: "lucyagent Gateway",
            transportPathLabel = when {
                // Before bootstrap and device both exist, no path is shown. After that, a known
                // path from recordDeviceTransportPath wins over the last speed-test result's path
                // label.
                !dataPlaneReady -> "尚未判定"
                deviceTransportPath != AndroidRealtimePath.Unknown -> deviceTransportPath.label
                else -> deviceNetworkSpeedResult?.pathLabel ?: "尚未判定"
            },
            relayConfigurationLabel = relayConfigurationLabel(bootstrap?.relayUrls.orEmpty()),
            backendModeLabel = bootstrapBackendMode.replaceFirstChar { it.uppercaseChar() },
            mediaConnectionLabel = when {
                // The direct-connection-only setting takes precedence over every connection state
                // in this label.
                directConnectionOnly -> "要求直连"
                connectionKind == DeviceConnectionKind.Ready -> "数据面已连接"
                connectionKind == DeviceConnectionKind.Pending -> "待检查"
                connectionKind == DeviceConnectionKind.Checking -> "检查中"
                connectionKind == DeviceConnectionKind.Failed -> "连接失败"
                connectionKind == DeviceConnectionKind.Offline -> "离线"
                connectionKind == DeviceConnectionKind.MissingRuntime -> "配置缺失"
                else -> "未启用"
            },
            forceP2POnly = directConnectionOnly,
            remoteTerminalAvailability = terminalAvailability,
            remoteTerminalRuntime = remoteTerminalRuntime,
            deviceInfoPhase = when {
                // Loading wins over Failed, and Failed over Loaded. A snapshot kept from an
                // earlier load still shows Failed while an error is set.
                deviceInfoLoading -> DeviceInfoLoadPhase.Loading
                deviceInfoError != null -> DeviceInfoLoadPhase.Failed
                deviceInfoSnapshot != null -> DeviceInfoLoadPhase.Loaded
                else -> DeviceInfoLoadPhase.Idle
            },
            deviceInfoError = deviceInfoError,
            deviceInfo = deviceInfoSnapshot,
            deviceUpdateCheckState = DeviceUpdateCheckState(
                loading = deviceUpdateCheckLoading,
                errorMessage = deviceUpdateCheckError,
                softwareVersion = deviceInfoSnapshot?.softwareVersion,
                softwareBuildNumber = deviceInfoSnapshot?.softwareBuildNumber,
                releasePath = deviceInfoSnapshot?.releasePath,
                versionFormat = deviceInfoSnapshot?.versionFormat,
                updater = deviceUpdateCheckUpdater,
                checkedAtMilliseconds = deviceUpdateCheckCheckedAtMilliseconds,
            ),
            deviceUpdateApplyState = DeviceUpdateApplyState(
                loading = deviceUpdateApplyLoading,
                errorMessage = deviceUpdateApplyError,
                message = deviceUpdateApplyMessage,
            ),
            deviceAppListState = DeviceAppListState(
                phase = when {
                    // Loaded depends on a refresh timestamp, not on records, so a successful
                    // refresh that returned no apps still counts as Loaded.
                    deviceAppListLoading -> DeviceAppListPhase.Loading
                    deviceAppListError != null -> DeviceAppListPhase.Failed
                    deviceAppListRefreshedAtMilliseconds != null -> DeviceAppListPhase.Loaded
                    else -> DeviceAppListPhase.Idle
                },
                apps = deviceAppRecords,
                errorMessage = deviceAppListError,
                refreshedAtMilliseconds = deviceAppListRefreshedAtMilliseconds,
            ),
            deviceAppLifecycleState = DeviceAppLifecycleActionState(
                loadingAppId = deviceAppLifecycleLoadingAppId,
                loadingOperation = deviceAppLifecycleLoadingOperation,
                errorAppId = deviceAppLifecycleErrorAppId,
                errorOperation = deviceAppLifecycleErrorOperation,
                errorMessage = deviceAppLifecycleErrorMessage,
                successAppId = deviceAppLifecycleSuccessAppId,
                successMessage = deviceAppLifecycleSuccessMessage,
            ),
            deviceTerminalCapabilityState = DeviceTerminalCapabilityActionState(
                loading = deviceTerminalCapabilityLoading,
                targetEnabled = deviceTerminalCapabilityTargetEnabled,
                errorMessage = deviceTerminalCapabilityErrorMessage,
                successMessage = deviceTerminalCapabilitySuccessMessage,
            ),
            hermesPrivilegeActionState = HermesPrivilegeActionState(
                phase = hermesPrivilegePhase,
                targetEnabled = hermesPrivilegeTargetEnabled,
                status = hermesPrivilegeStatus,
                errorMessage = hermesPrivilegeErrorMessage,
            ),
            networkSpeedTesting = deviceNetworkSpeedTesting,
            networkSpeedError = deviceNetworkSpeedError,
            networkSpeedResult = deviceNetworkSpeedResult,
            albumAutoSync = sessionStore.loadAlbumAutoSync(),
            albumWifiOnly = sessionStore.loadAlbumWifiOnly(),
            albumLowPowerPause = sessionStore.loadAlbumLowPowerPause(),
            albumSyncStatus = albumSyncStatus,
            albumPhotoAuthorization = albumPhotoAuthorization,
            localTestAddress = localTestAddress,
            deviceAlbumEnabled = connectionKind != DeviceConnectionKind.Unbound && connectionKind != DeviceConnectionKind.MissingRuntime,
            mediaAssets = deviceMediaAssets.map { it.toDeviceMediaAssetRowState() },
            mediaAssetsLoading = deviceMediaAssetsLoading,
            mediaAssetsError = deviceMediaAssetsError,
            mediaImporting = deviceMediaImporting,
            mediaImportStatus = deviceMediaImportStatus,
            mediaExporting = deviceMediaExporting || deviceMediaDeleting,
            mediaTransferPaused = deviceMediaTransferPaused,
            mediaExportStatus = deviceMediaExportStatus,
            mediaOpening = deviceMediaOpening,
            mediaOpenStatus = deviceMediaOpenStatus,
            mediaTransferTasks = deviceMediaTransferTasks,
            managedMediaFolders = managedMediaFolders.map { it.toDeviceMediaManagedFolderState() },
            managedMediaFoldersLoading = managedMediaFoldersLoading,
            managedMediaFoldersError = managedMediaFoldersError,
            managedMediaIndexRefreshing = managedMediaIndexRefreshing,
            managedMediaIndexNotice = managedMediaIndexNotice,
            wifiRecoverySecret = device?.wifiRecoverySecret,
            bluetoothTerminalSetupAuthorization = device?.let {
                // With a claimed device, local pairing is not required and only its channel and
                // control IDs are allowed. If both IDs are equal, the set holds one entry. Without
                // a device, local pairing is required and no device ID is allowed.
                LucyBluetoothEmergencyTerminalSetupAuthorization(
                    requiresLocalPairing = false,
                    requiredUserID = session?.profile?.userId?.trim()?.takeIf { it.isNotEmpty() },
                    allowedDeviceIDs = setOf(it.channelDeviceId, it.controlDeviceId),
                )
            } ?: LucyBluetoothEmergencyTerminalSetupAuthorization(
                requiresLocalPairing = true,
                requiredUserID = session?.profile?.userId?.trim()?.takeIf { it.isNotEmpty() },
                allowedDeviceIDs = emptySet(),
            ),
        )
}

// Device-state helpers for MainActivity as top-level functions: relay labels, the media data plane client,
// device info and app state resets, transport path tracking, and resolving the connectable registered device
// for a claimed device.
private fun relayConfigurationLabel(relayUrls: List<String>): String {
    // Only non-blank entries count. For example, ["a", " ", ""] gives 1, and an empty list gives
    // the "not configured" label.
    val count = relayUrls.count { it.trim().isNotEmpty() }
    return if (count > 0) "$count 个" else "未配置"
}

/**
 * Creates a new client on each call, so the current direct-connection-only preference is read
 * every time. Path changes are posted through activityScope.launch instead of running inside the
 * client's callback.
 */
internal fun MainActivity.currentMediaDataPlaneClient(): MediaDataPlaneClient =
    MediaDataPlaneClient(
        forceP2POnly = sessionStore.loadForceP2POnly(),
        onPathChanged = { path ->
            activityScope.launch {
                recordDeviceTransportPath(path)
            }
        },
    )

/**
 * Returns device info, update check and update apply fields to idle. The transport path goes back
 * to Unknown, so transportPathLabel falls back to the speed-test path. App state is cleared
 * through resetDeviceAppsRuntimeState.
 */
internal fun MainActivity.resetDeviceInfoRuntimeState() {
    deviceInfoLoading = false
    deviceInfoError = null
    deviceInfoSnapshot = null
    deviceTransportPath = AndroidRealtimePath.Unknown
    deviceUpdateCheckLoading = false
    deviceUpdateCheckError = null
    deviceUpdateCheckUpdater = null
    deviceUpdateCheckCheckedAtMilliseconds = null
    deviceUpdateApplyLoading = false
    deviceUpdateApplyError = null
    deviceUpdateApplyMessage = null
    resetDeviceAppsRuntimeState()
}

internal fun MainActivity.recordDeviceTransportPath(path: AndroidRealtimePath) {
    // Repeated reports of the same path return early, which avoids needless chat context syncs and
    // redraws.
    if (deviceTransportPath == path) return
    deviceTransportPath = path
    // The chat runtime context is synced before the redraw, so the chrome is rebuilt with the new
    // path already applied.
    syncChatRuntimeContext()
    refreshComposeChrome()
}

/**
 * Also clears the terminal capability override device ID and flag, along with the app list and
 * lifecycle action state.
 */
internal fun MainActivity.resetDeviceAppsRuntimeState() {
    deviceAppListLoading = false
    deviceAppListError = null
    deviceAppRecords = emptyList()
    deviceAppListRefreshedAtMilliseconds = null
    deviceAppLifecycleLoadingAppId = null
    deviceAppLifecycleLoadingOperation = null
    deviceAppLifecycleErrorAppId = null
    deviceAppLifecycleErrorOperation = null
    deviceAppLifecycleErrorMessage = null
    deviceAppLifecycleSuccessAppId = null
    deviceAppLifecycleSuccessMessage = null
    deviceTerminalCapabilityLoading = false
    deviceTerminalCapabilityTargetEnabled = null
    deviceTerminalCapabilityErrorMessage = null
    deviceTerminalCapabilitySuccessMessage = null
    deviceTerminalCapabilityOverrideDeviceId = null
    deviceTerminalCapabilityOverrideEnabled = null
}

internal suspend fun MainActivity.currentDeviceDataPlaneTarget(
    device: ClaimedLucyDevice,
    bootstrap: LucyRuntimeBootstrap,
): DeviceDataPlaneTarget {
    // The bootstrap must carry an account ID before any network call. A null value fails at once
    // with a transport-unavailable error.
    val bootstrapAccountId = bootstrap.accountId
        ?: throw HermesTransportUnavailableException("设备连接配置里的账号关联缺失，请重新导入设备激活链接。")
    // Goes over the network. It refreshes accountDevices and fails unless the claimed device is
    // found and online now.
    val registered = currentConnectableRegisteredDevice(device, bootstrapAccountId)
    // The snapshot target is tried first, with a control-plane connect intent as the fallback.
    val target = currentHermesConnectionTargetForRegisteredDevice(
        registeredDevice = registered,
        bootstrap = bootstrap,
        unavailableMessage = "绑定设备 ${device.effectiveDisplayName} 当前不可连接。",
        missingTicketMessage = "设备数据面需要可用的 iroh 数据面；当前没有可用的 P2P/Relay 链路。",
    )
    // The snapshot path does not compare accounts, so this check makes both paths reject an intent
    // that belongs to another account.
    if (target.intent.accountId != bootstrapAccountId) {
        throw HermesTransportUnavailableException("设备连接配置里的账号关联缺失，请重新导入设备激活链接。")
    }
    // The media device ID is resolved from the registered device, the intent's device ID and the
    // bootstrap. DeviceDataPlaneTarget stores it apart from the intent.
    val deviceId = mediaDataPlaneDeviceId(registered, target.intent.deviceId, bootstrap)
    return DeviceDataPlaneTarget(
        intent = target.intent,
        relayUrls = target.relayUrls,
        accountId = target.intent.accountId,
        mediaDeviceId = deviceId,
    )
}

internal suspend fun MainActivity.currentConnectableRegisteredDevice(
    device: ClaimedLucyDevice,
    accountId: String,
): RegisteredLucyDevice {
    // Each guard throws HermesTransportUnavailableException, in this order: no session, no access
    // context, an account mismatch, then an untrusted user-center URL. Only after that is a
    // request made.
    val currentSession = session
        ?: throw HermesTransportUnavailableException("请先登录 Lucy 账户，再使用设备数据面。")
    val userCenter = resolveAccountDeviceAccessContext(currentSession)
        ?: throw HermesTransportUnavailableException("设备连接配置里的服务连接缺失，请重新导入设备激活链接。")
    if (userCenter.accountId != accountId) {
        throw HermesTransportUnavailableException("设备连接配置里的账号关联缺失，请重新导入设备激活链接。")
    }
    if (!isTrustedUserCenter(userCenter.userCenterBaseUrl)) {
        throw HermesTransportUnavailableException("设备绑定服务不受信任。")
    }
    // Lists the account's devices through the user center, then merges in control-plane fields. On
    // enrichment failure the plain list is kept.
    val client = UserCenterDeviceClient(userCenter.userCenterBaseUrl, userCenter.authorization)
    val devices = client.listCurrentUserDevices(accountId)
    val enrichedDevices = enrichAccountDevicesForDataPlane(devices, userCenter)
    // The activity fields are written on the Main dispatcher because this suspend function may run
    // elsewhere. The fresh list is published before the lookup, so the screen gets it even if the
    // lookup below throws.
    withContext(Dispatchers.Main) {
        accountDevices = enrichedDevices
        accountDevicesError = null
        syncChatRuntimeContext()
    }
    // Not being found and being offline now both raise the same unavailable message with the
    // device's display name.
    val registered = enrichedDevices.find { it.matchesClaimedDevice(device) }
        ?: throw HermesTransportUnavailableException("绑定设备 ${device.effectiveDisplayName} 当前不可连接。")
    if (!registered.isOnlineAt(System.currentTimeMillis())) {
        throw HermesTransportUnavailableException("绑定设备 ${device.effectiveDisplayName} 当前不可连接。")
    }
    return registered
}

internal suspend fun MainActivity.currentHermesConnectionTargetForRegisteredDevice(
    registeredDevice: RegisteredLucyDevice,
    bootstrap: LucyRuntimeBootstrap,
    missingTicketMessage: String,
    unavailableMessage: String
): HermesConnectionTarget {
    // Both controlBaseUrl and accountId are required from the bootstrap. Either one missing throws
    // before any control-plane request.
    val controlBaseUrl = bootstrap.controlBaseUrl
        ?: throw HermesTransportUnavailableException("\u8bbe\u5907\u8fde\u63a5\u914d\u7f6e\u91cc\u7684\u670d\u52a1\u8fde\u63a5\u7f3a\u5931\uff0c\u8bf7\u91cd\u65b0\u5bfc\u5165\u8bbe\u5907\u6fc0\u6d3b\u94fe\u63a5\u3002")
    val accountId = bootstrap.accountId
        ?: throw HermesTransportUnavailableException("\u8bbe\u5907\u8fde\u63a5\u914d\u7f6e\u91cc\u7684\u8d26\u53f7\u5173\u8054\u7f3a\u5931\uff0c\u8bf7\u91cd\u65b0\u5bfc\u5165\u8bbe\u5907\u6fc0\u6d3b\u94fe\u63a5\u3002")
    // The install ID and the bootstrap's relay URLs are passed through, and the relay URLs serve
    // as a fallback when the device has none.
    return hermesConnectionTargetForRegisteredDevice(
        registeredDevice = registeredDevice,
        controlBaseUrl = controlBaseUrl,
        authToken = bootstrap.authToken,
        accountId = accountId,
        requesterInstallId = requesterInstallId(),
        fallbackRelayUrls = bootstrap.relayUrls,
        missingTicketMessage = missingTicketMessage,
        unavailableMessage = unavailableMessage
    )
}

internal fun MainActivity.currentHermesConnectionTargetFromRegisteredDeviceSnapshotOrNull(
    device: ClaimedLucyDevice,
    bootstrap: LucyRuntimeBootstrap
): HermesConnectionTarget? {
    // Returns null when no registered device matches the claimed device. The delegate also returns
    // null when that device is offline or has no snapshot target.
    val registeredDevice = currentRegisteredDevice(device) ?: return null
    return hermesConnectionTargetFromRegisteredDeviceSnapshotOrNull(
        registeredDevice = registeredDevice,
        requesterInstallId = requesterInstallId(),
        fallbackRelayUrls = bootstrap.relayUrls,
        nowMilliseconds = System.currentTimeMillis()
    )
}

internal fun MainActivity.currentHermesConnectionTargetFromRegisteredDeviceSnapshot(
    device: ClaimedLucyDevice,
    bootstrap: LucyRuntimeBootstrap,
    missingTicketMessage: String,
    unavailableMessage: String
): HermesConnectionTarget {
    // The throwing form of the snapshot lookup: a missing registered device is reported with the
    // caller's unavailable message.
    val registeredDevice = currentRegisteredDevice(device)
        ?: throw HermesTransportUnavailableException(unavailableMessage)
    return hermesConnectionTargetFromRegisteredDeviceSnapshot(
        registeredDevice = registeredDevice,
        requesterInstallId = requesterInstallId(),
        fallbackRelayUrls = bootstrap.relayUrls,
        missingTicketMessage = missingTicketMessage,
        unavailableMessage = unavailableMessage,
        nowMilliseconds = System.currentTimeMillis()
    )
}

internal fun hermesConnectionTargetFromRegisteredDeviceSnapshotOrNull(
    registeredDevice: RegisteredLucyDevice,
    requesterInstallId: String,
    fallbackRelayUrls: List<String>,
    nowMilliseconds: Long
): HermesConnectionTarget? {
    // The caller supplies nowMilliseconds, so the online check is made against a fixed instant.
    if (!registeredDevice.isOnlineAt(nowMilliseconds)) {
        return null
    }
    return HermesConnectionTarget.fromRegisteredDevice(
        device = registeredDevice,
        requesterInstallId = requesterInstallId,
        fallbackRelayUrls = fallbackRelayUrls
    )
}

internal fun hermesConnectionTargetFromRegisteredDeviceSnapshot(
    registeredDevice: RegisteredLucyDevice,
    requesterInstallId: String,
    fallbackRelayUrls: List<String>,
    missingTicketMessage: String,
    unavailableMessage: String,
    nowMilliseconds: Long
): HermesConnectionTarget {
    // Offline gives the unavailable message. An online device without a usable snapshot target
    // gives the missing-ticket message.
    if (!registeredDevice.isOnlineAt(nowMilliseconds)) {
        throw HermesTransportUnavailableException(unavailableMessage)
    }
    return HermesConnectionTarget.fromRegisteredDevice(
        device = registeredDevice,
        requesterInstallId = requesterInstallId,
        fallbackRelayUrls = fallbackRelayUrls
    ) ?: throw HermesTransportUnavailableException(missingTicketMessage)
}

/**
 * controlPlaneClientFactory lets a caller supply the ControlPlaneClient. By default it builds one
 * from the base URL and optional token.
 */
internal suspend fun hermesConnectionTargetForRegisteredDevice(
    registeredDevice: RegisteredLucyDevice,
    controlBaseUrl: String,
    authToken: String?,
    accountId: String,
    requesterInstallId: String,
    fallbackRelayUrls: List<String>,
    missingTicketMessage: String,
    unavailableMessage: String,
    controlPlaneClientFactory: (String, String?) -> ControlPlaneClient = { baseUrl, token ->
        ControlPlaneClient(baseUrl, token)
    }
): HermesConnectionTarget {
    // A usable snapshot target is returned at once, with no network call and no online check.
    // Callers that need one make it themselves.
    HermesConnectionTarget.fromRegisteredDevice(
        device = registeredDevice,
        requesterInstallId = requesterInstallId,
        fallbackRelayUrls = fallbackRelayUrls
    )?.let { return it }

    // No usable snapshot target; ask the control plane for a fresh connect intent.
    val intent = runCatching {
        // runCatching catches every Throwable from the request, including coroutine cancellation,
        // so the handler below has to sort them.
        controlPlaneClientFactory(controlBaseUrl, authToken).createConnectIntent(
            accountId = accountId,
            requesterInstallId = requesterInstallId,
            deviceId = registeredDevice.deviceId
        )
    }.getOrElse {
        // Cancellation is rethrown so the coroutine still stops. Every other failure becomes a
        // transport-unavailable error with the caller's message.
        if (it is CancellationException) {
            throw it
        }
        throw HermesTransportUnavailableException(unavailableMessage)
    }

    // An intent issued for another account is rejected before its ticket or peer ID is used.
    if (intent.accountId != accountId) {
        throw HermesTransportUnavailableException("\u8bbe\u5907\u8fde\u63a5\u914d\u7f6e\u91cc\u7684\u8d26\u53f7\u5173\u8054\u7f3a\u5931\uff0c\u8bf7\u91cd\u65b0\u5bfc\u5165\u8bbe\u5907\u6fc0\u6d3b\u94fe\u63a5\u3002")
    }
    // A null, empty or whitespace-only ticket means no P2P or relay link can be built, so the
    // missing-ticket message is used.
    if (intent.ticket.isNullOrBlank()) {
        throw HermesTransportUnavailableException(missingTicketMessage)
    }

    // Peer ID and ticket are trimmed before use. The ticket is known to be non-blank here, so
    // trimming leaves it non-empty, but a whitespace-only peer ID becomes empty.
    val normalizedPeerId = intent.peerId.trim()
    val normalizedTicket = intent.ticket.trim()
    if (normalizedPeerId.isEmpty()) {
        throw HermesTransportUnavailableException(unavailableMessage)
    }

    // The returned intent carries the trimmed values. The device's own relay URLs are used unless
    // that list is empty, in which case the bootstrap's URLs are used.
    return HermesConnectionTarget(
        intent = intent.copy(
            peerId = normalizedPeerId,
            ticket = normalizedTicket
        ),
        relayUrls = registeredDevice.relayUrls.takeIf { it.isNotEmpty() } ?: fallbackRelayUrls
    )
}

internal fun MainActivity.currentLocalTestAddress(): String {
    // The Bluetooth-scanned local API hint is trimmed, and a blank hint is treated as absent.
    val scannedHint = bluetoothStore.deviceInfo?.localAPIHint?.trim()?.takeIf(String::isNotEmpty)
    // Only the Hotspot preset uses the scanned hint, falling back to the resolved direct-link base
    // URL. USB and Custom always use that resolved URL.
    return when (connectivitySettingsStore.localConnectionPreset) {
        LocalConnectionPreset.Hotspot -> scannedHint ?: connectivitySettingsStore.resolvedLocalDirectLinkBaseURL
        LocalConnectionPreset.Usb,
        LocalConnectionPreset.Custom -> connectivitySettingsStore.resolvedLocalDirectLinkBaseURL
    }
}

private fun MainActivity.currentDeviceConnectionKind(
    device: ClaimedLucyDevice?,
    bootstrap: LucyRuntimeBootstrap?,
    registeredDevice: RegisteredLucyDevice?
): DeviceConnectionKind {
    // Collapses activity state into plain booleans so that resolveDeviceConnectionKind can be
    // evaluated on its own. hasHermesConnectionTarget skips the online check, because online state
    // is judged first there.
    return resolveDeviceConnectionKind(
        hasClaimedDevice = device != null,
        hasReadyRuntime = device != null && bootstrap != null && bootstrap.isReadyForDevice(device),
        accountDevicesLoading = accountDevicesLoading,
        claimedDevicePresenceStatus = claimedDevicePresenceStatus,
        hasRegisteredDevice = registeredDevice != null,
        registeredDeviceOnline = registeredDevice?.isOnlineAt(System.currentTimeMillis()) == true,
        hasHermesConnectionTarget = registeredDevice != null && bootstrap != null &&
            HermesConnectionTarget.fromRegisteredDevice(
                device = registeredDevice,
                requesterInstallId = requesterInstallId(),
                fallbackRelayUrls = bootstrap.relayUrls
            ) != null
    )
}

internal fun resolveDeviceConnectionKind(
    hasClaimedDevice: Boolean,
    hasReadyRuntime: Boolean,
    accountDevicesLoading: Boolean,
    claimedDevicePresenceStatus: ClaimedDevicePresenceStatus,
    hasRegisteredDevice: Boolean,
    registeredDeviceOnline: Boolean,
    hasHermesConnectionTarget: Boolean
): DeviceConnectionKind {
    // Conditions are checked in order and the first match wins. Example: device claimed, runtime
    // ready, not loading, presence Online, registered device found but stale by isOnlineAt gives
    // Offline. With presence Unknown the result is Pending even if the registered device is
    // online.
    return when {
        !hasClaimedDevice -> DeviceConnectionKind.Unbound
        !hasReadyRuntime -> DeviceConnectionKind.MissingRuntime
        // While the account device list is loading, the result is Checking, whatever the presence
        // or registered device state.
        accountDevicesLoading -> DeviceConnectionKind.Checking
        claimedDevicePresenceStatus == ClaimedDevicePresenceStatus.Unknown -> DeviceConnectionKind.Pending
        !hasRegisteredDevice -> DeviceConnectionKind.Pending
        claimedDevicePresenceStatus == ClaimedDevicePresenceStatus.Offline -> DeviceConnectionKind.Offline
        !registeredDeviceOnline -> DeviceConnectionKind.Offline
        // The device is online but no connection target can be built from its snapshot, so the
        // data plane is reported Failed rather than Offline.
        !hasHermesConnectionTarget -> DeviceConnectionKind.Failed
        else -> DeviceConnectionKind.Ready
    }
}

private fun MainActivity.deviceConnectionFailureDetail(): String {
    // Fixed detail text shown for DeviceConnectionKind.Failed.
    return "\u8bbe\u5907\u5728\u7ebf\u72b6\u6001\u6709\u6548\uff0c\u4f46\u6570\u636e\u9762\u8fde\u63a5\u76ee\u6807\u7f3a\u5931\u3002\u8bf7\u5237\u65b0\u8bbe\u5907\u5217\u8868\u6216\u91cd\u65b0\u5bfc\u5165\u8bbe\u5907\u6fc0\u6d3b\u94fe\u63a5\u3002"
}

internal fun MainActivity.formattedMediaAssetSize(sizeBytes: Long): String {
    // The unit is chosen by 1024-based thresholds. KB uses integer division, so 1536 gives "1 KB".
    // MB and GB keep one decimal, so 5_242_880 gives "5.0 MB". The decimal separator follows the
    // default locale.
    return when {
        sizeBytes < 1024L -> "$sizeBytes bytes"
        sizeBytes < 1024L * 1024L -> "${sizeBytes / 1024L} KB"
        sizeBytes < 1024L * 1024L * 1024L -> "%.1f MB".format(sizeBytes.toDouble() / (1024.0 * 1024.0))
        else -> "%.1f GB".format(sizeBytes.toDouble() / (1024.0 * 1024.0 * 1024.0))
    }
}

internal fun MainActivity.formattedDeviceMediaDuration(durationMilliseconds: Long?): String? {
    // Null, zero and negative durations all return null, so no label is shown.
    val safeDurationMilliseconds = durationMilliseconds?.takeIf { it > 0L } ?: return null
    // Partial seconds round up: 1 ms gives "0:01", and 3_661_000 ms gives "1:01:01". Hours appear
    // only from one hour upward.
    val totalSeconds = (safeDurationMilliseconds + 999L) / 1000L
    val hours = totalSeconds / 3_600L
    val minutes = (totalSeconds % 3_600L) / 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0L) {
        String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(Locale.US, "%d:%02d", minutes, seconds)
    }
}

internal fun MainActivity.formattedMediaAssetRelativeAge(createdAtMilliseconds: Long): String {
    // A non-positive timestamp is treated as just now.
    val safeCreatedAtMilliseconds = createdAtMilliseconds.takeIf { it > 0L } ?: return "\u521a\u521a"
    // Future timestamps clamp to zero, so the first bucket covers them too.
    val deltaSeconds = (System.currentTimeMillis() - safeCreatedAtMilliseconds).coerceAtLeast(0L) / 1_000L
    // A month counts as 30 days and a year as 365 days. Example: 90_000 s ago is past 86_400, so
    // it shows 1 day.
    return when {
        deltaSeconds < 60L -> "\u521a\u521a"
        deltaSeconds < 60L * 60L -> "${deltaSeconds / 60L}\u5206\u949f\u524d"
        deltaSeconds < 60L * 60L * 24L -> "${deltaSeconds / (60L * 60L)}\u5c0f\u65f6\u524d"
        deltaSeconds < 60L * 60L * 24L * 30L -> "${deltaSeconds / (60L * 60L * 24L)}\u5929\u524d"
        deltaSeconds < 60L * 60L * 24L * 365L -> "${deltaSeconds / (60L * 60L * 24L * 30L)}\u4e2a\u6708\u524d"
        else -> "${deltaSeconds / (60L * 60L * 24L * 365L)}\u5e74\u524d"
    }
}

fun MainActivity.formattedClaimedAt(claimedAtMilliseconds: Long): String {
    // A new SimpleDateFormat is built on each call and uses the default locale and time zone.
    return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(claimedAtMilliseconds))
}

fun MainActivity.formattedDeviceLastSeen(lastSeenAtMilliseconds: Long): String {
    // Reuses the relative age formatter, so the last-seen label follows the same buckets,
    // including the just-now fallback for non-positive times.
    return "最近在线 ${formattedMediaAssetRelativeAge(lastSeenAtMilliseconds)}"
}

fun MainActivity.refreshAccountDevicesFromDeviceSheet() {
    // A manual refresh from the device sheet never restores a single device when none is claimed.
    refreshAccountDevices(restoreSingleDeviceWhenUnbound = false)
}

fun MainActivity.reconcileClaimedDeviceAfterAuthentication(authenticatedSession: CephalonSession) {
    // After login the freshly authenticated session is used directly, and a lone account device
    // may be restored when none is claimed.
    refreshAccountDevices(authenticatedSession, restoreSingleDeviceWhenUnbound = true)
}

fun MainActivity.refreshAccountDevices(
    currentSession: CephalonSession? = session,
    restoreSingleDeviceWhenUnbound: Boolean,
) {
    // Without a session, any running refresh is cancelled and the generation advanced, so a late
    // result cannot write. The list is then replaced by a login prompt.
    if (currentSession == null) {
        accountDeviceRefreshJob?.cancel()
        accountDeviceRefreshJob = null
        accountDeviceRefreshGeneration += 1
        accountDevices = emptyList()
        accountDevicesError = "登录后显示你的设备。"
        accountDevicesLoading = false
        refreshComposeChrome()
        return
    }
    // Persisted device state is checked against this session before the access context is resolved
    // from it.
    sanitizePersistedDeviceStateForSession(currentSession)
    val accessContext = resolveAccountDeviceAccessContext(currentSession)
    // A missing access context clears the list the same way, with an error telling the user to
    // re-import the activation link.
    if (accessContext == null) {
        accountDeviceRefreshJob?.cancel()
        accountDeviceRefreshJob = null
        accountDeviceRefreshGeneration += 1
        accountDevices = emptyList()
        accountDevicesError = "服务连接配置缺失，请重新导入设备激活链接。"
        accountDevicesLoading = false
        syncChatRuntimeContext()
        refreshComposeChrome()
        return
    }
    // An untrusted user-center URL also stops the refresh and clears the list, before any request
    // is sent.
    if (!isTrustedUserCenter(accessContext.userCenterBaseUrl)) {
        accountDeviceRefreshJob?.cancel()
        accountDeviceRefreshJob = null
        accountDeviceRefreshGeneration += 1
        accountDevices = emptyList()
        accountDevicesError = "设备绑定服务不受信任。"
        accountDevicesLoading = false
        syncChatRuntimeContext()
        refreshComposeChrome()
        return
    }

    // Each new refresh cancels the previous job and takes a new generation. Only the job holding
    // the newest generation may write results.
    accountDeviceRefreshJob?.cancel()
    val refreshGeneration = accountDeviceRefreshGeneration + 1
    accountDeviceRefreshGeneration = refreshGeneration
    accountDevicesLoading = true
    accountDevicesError = null
    refreshComposeChrome()
    // Runs on activityScope, so the work ends with that scope.
    accountDeviceRefreshJob = activityScope.launch {
        try {
            val client = UserCenterDeviceClient(
                accessContext.userCenterBaseUrl,
                accessContext.authorization,
            )
            val loadedDevices = client.listCurrentUserDevices(accessContext.accountId)
            val controlEnrichedDevices = enrichAccountDevicesForDataPlane(
                devices = loadedDevices,
                accessContext = accessContext,
            )
            // Checked after the network calls, so a result that was overtaken or belongs to an
            // account switched away from is thrown away.
            if (!isCurrentAccountDeviceRefresh(accessContext, refreshGeneration)) return@launch
            // The terminal capability override is applied before the list is stored and
            // reconciled.
            accountDevices = controlEnrichedDevices.withTerminalCapabilityOverride()
            accountDevicesError = null
            // Reconciliation runs on the stored list. Presence is then derived from it, and
            // monitoring restarts without an immediate poll because the list was just loaded.
            reconcileLoadedAccountDevices(
                devices = accountDevices,
                accessContext = accessContext,
                restoreSingleDeviceWhenUnbound = restoreSingleDeviceWhenUnbound,
            )
            updateClaimedDevicePresenceFromAccountDevices()
            restartClaimedDevicePresenceMonitoring(
                refreshImmediately = false,
            )
            syncChatRuntimeContext()
        } catch (error: CancellationException) {
            return@launch
        } catch (error: Throwable) {
            if (!isCurrentAccountDeviceRefresh(accessContext, refreshGeneration)) return@launch
            // Errors that expire the session end it. Other errors clear the list, set a
            // user-facing message and mark presence Unknown.
            if (error.shouldExpireCephalonSession()) {
                expireAccountSession(error = error)
            } else {
                accountDevices = emptyList()
                accountDevicesError = error.userFacingDeviceBindingError()
                setClaimedDevicePresenceStatus(ClaimedDevicePresenceStatus.Unknown)
            }
        } finally {
            // Only the latest refresh for the same account may clear the loading state.
            if (isCurrentAccountDeviceRefresh(accessContext, refreshGeneration)) {
                accountDevicesLoading = false
                refreshComposeChrome()
            }
        }
    }
}

fun MainActivity.isCurrentAccountDeviceRefresh(
    accessContext: AccountDeviceAccessContext,
    refreshGeneration: Long,
): Boolean {
    // Both the generation and the signed-in user must match. Signing out or switching accounts
    // invalidates a run even when no new refresh has started.
    return accountDeviceRefreshGeneration == refreshGeneration &&
        session?.profile?.userId == accessContext.accountId
}

suspend fun MainActivity.enrichAccountDevicesForDataPlane(
    devices: List<RegisteredLucyDevice>,
    accessContext: AccountDeviceAccessContext,
): List<RegisteredLucyDevice> {
    return try {
        // An empty list skips the control-plane request entirely.
        if (devices.isEmpty()) return devices
        val controlPlaneClient = ControlPlaneClient(
            accessContext.controlBaseUrl,
            accessContext.authToken,
        )
        val controlPlaneDevices = controlPlaneClient.listDevices(
            accessContext.accountId,
        )
        // When the control plane returns no devices, the user-center list is returned unchanged.
        if (controlPlaneDevices.isEmpty()) return devices
        // Each account device is merged with the first matching control-plane device, or with null
        // when none matches. Order and count follow the account list.
        devices.map { account ->
            val matchingControlDevice = controlPlaneDevices.firstOrNull { control ->
                control.matchesRegisteredDeviceForDataPlane(account)
            }
            mergeRegisteredDeviceForDataPlane(account, matchingControlDevice)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        Log.w(
            "LucyDeviceMedia",
            "Control-plane device field enrichment failed for account=${accessContext.accountId}: ${error.message.orEmpty()}",
        )
        // On failure the user-center list is returned unenriched, so the caller still gets
        // devices.
        devices
    }
}

private const val CLAIMED_DEVICE_PRESENCE_POLL_MS = 20000L

internal fun MainActivity.clearClaimedDeviceRuntimeState(
    clearPersistedRuntimeBootstrap: Boolean,
) {
    // Presence monitoring is paused first. That advances its generation, so a poll still running
    // cannot write presence or restore the device after it is cleared.
    pauseClaimedDevicePresenceMonitoring()
    setClaimedDevicePresenceStatus(ClaimedDevicePresenceStatus.Unknown)
    albumSyncJob?.cancel()
    albumSyncJob = null
    stopChatAudioPlayback(resetState = true)
    clearChatAttachmentRuntimeState()
    slashCommandCatalogRefreshJob?.cancel()
    slashCommandCatalogRefreshJob = null
    dynamicSlashCommands = emptyList()
    stopForegroundDurableInboxPolling()
    claimedDevice = null
    sessionStore.clearClaimedDevice()
    clearPendingModelProvisioningState()
    // The persisted runtime bootstrap is removed only when the caller asks, while the claimed
    // device is always removed from memory and storage.
    if (clearPersistedRuntimeBootstrap) {
        sessionStore.clearRuntimeBootstrap()
    }
    deviceMediaAssets = emptyList()
    deviceMediaUploadFallbackAssets = emptyMap()
    deviceMediaRequiredAssetIds = emptySet()
    deviceMediaThumbnailBytes = emptyMap()
    deviceMediaThumbnailLoadingIds = emptySet()
    deviceMediaThumbnailStatusText = emptyMap()
    deviceMediaThumbnailJob?.cancel()
    deviceMediaThumbnailJob = null
    // The thumbnail generation and the open request ID are incremented alongside cancelling their
    // jobs.
    deviceMediaThumbnailGeneration += 1
    deviceMediaAssetsLoading = false
    deviceMediaAssetsError = null
    deviceMediaOpenRequestId += 1
    deviceMediaOpenJob?.cancel()
    deviceMediaOpenJob = null
    deviceMediaOpening = false
    deviceMediaOpenStatus = null
    deviceMediaImporting = false
    deviceMediaImportStatus = null
    deviceMediaTransferPaused = false
    clearDeviceMediaTransferTasks()
    albumSyncStatus = null
    deviceNetworkSpeedTesting = false
    deviceNetworkSpeedError = null
    deviceNetworkSpeedResult = null
    // This also clears device app state, because resetDeviceInfoRuntimeState calls
    // resetDeviceAppsRuntimeState.
    resetDeviceInfoRuntimeState()
    // Runs after claimedDevice is null, so the chat thread cache is reloaded for a scope without a
    // device.
    reloadChatThreadCacheForCurrentScope()
}

internal fun MainActivity.restartClaimedDevicePresenceMonitoring(refreshImmediately: Boolean = true) {
    // The generation advances before the early returns. Even when no new job starts, results from
    // the old job become stale.
    claimedDevicePresenceRefreshJob?.cancel()
    claimedDevicePresenceRefreshJob = null
    claimedDevicePresenceRefreshGeneration += 1
    val monitorGeneration = claimedDevicePresenceRefreshGeneration
    // Without a claimed device, presence is set to Unknown and no polling job is started.
    if (claimedDevice == null) {
        setClaimedDevicePresenceStatus(ClaimedDevicePresenceStatus.Unknown)
        return
    }
    // In the background no job is started and presence keeps its last value.
    if (!isAppInForeground) {
        return
    }
    claimedDevicePresenceRefreshJob = activityScope.launch {
        // With refreshImmediately false, the first poll happens only after one interval of
        // CLAIMED_DEVICE_PRESENCE_POLL_MS (20 s).
        if (refreshImmediately) {
            refreshClaimedDevicePresence(monitorGeneration)
        }
        // Loops until the job is cancelled. delay is where cancellation takes effect between
        // polls.
        while (true) {
            delay(CLAIMED_DEVICE_PRESENCE_POLL_MS)
            refreshClaimedDevicePresence(monitorGeneration)
        }
    }
}

internal fun MainActivity.pauseClaimedDevicePresenceMonitoring() {
    // Cancelling alone is not enough if a poll is mid-flight, so the generation is also advanced
    // and that poll's result fails its currency check.
    claimedDevicePresenceRefreshJob?.cancel()
    claimedDevicePresenceRefreshJob = null
    claimedDevicePresenceRefreshGeneration += 1
}

internal fun MainActivity.setClaimedDevicePresenceStatus(status: ClaimedDevicePresenceStatus) {
    // The same status set twice is ignored, which avoids a redraw on every poll that changes
    // nothing.
    if (claimedDevicePresenceStatus == status) {
        return
    }
    claimedDevicePresenceStatus = status
    refreshComposeChrome()
}

private suspend fun MainActivity.refreshClaimedDevicePresence(monitorGeneration: Long) {
    val device = claimedDevice
    val session = this.session
    // Without a device or a session, presence becomes Unknown and no request is made.
    if (device == null || session == null) {
        setClaimedDevicePresenceStatus(ClaimedDevicePresenceStatus.Unknown)
        return
    }
    val accessContext = resolveAccountDeviceAccessContext(session)
    // A missing access context or an untrusted user-center URL also yields Unknown without any
    // request.
    if (accessContext == null || !isTrustedUserCenter(accessContext.userCenterBaseUrl)) {
        setClaimedDevicePresenceStatus(ClaimedDevicePresenceStatus.Unknown)
        return
    }
    try {
        val userCenterClient = UserCenterDeviceClient(
            baseUrl = accessContext.userCenterBaseUrl,
            authorization = accessContext.authorization,
        )
        val loadedDevices = userCenterClient.listCurrentUserDevices(accessContext.accountId)
        val refreshedDevices = enrichAccountDevicesForDataPlane(
            devices = loadedDevices,
            accessContext = accessContext,
        )
        // Checked after the network calls, so results from a stopped monitor or a changed account
        // or device are dropped.
        if (
            !isCurrentClaimedDevicePresenceRefresh(
                monitorGeneration = monitorGeneration,
                accessContext = accessContext,
                device = device,
            )
        ) {
            return
        }
        // Only the claimed device's entry is used below, while the full refreshed list is merged
        // into accountDevices.
        val refreshedClaimed = refreshedDevices.firstOrNull { it.matchesClaimedDevice(device) }
        accountDevices = mergeClaimedDevicePresenceIntoAccountDevices(
            existingDevices = accountDevices,
            refreshedDevices = refreshedDevices,
        ).withTerminalCapabilityOverride()
        // When found, the claimed device, its runtime bootstrap and the last selected device ID
        // are persisted, and pending model provisioning may be triggered. The next poll's currency
        // check compares against this updated device.
        if (refreshedClaimed != null) {
            val updatedClaimed = refreshedClaimed.toClaimedLucyDevice(
                cachedDevice = device,
                nowMilliseconds = System.currentTimeMillis(),
            )
            claimedDevice = updatedClaimed
            sessionStore.saveClaimedDevice(updatedClaimed)
            sessionStore.saveRuntimeBootstrap(
                runtimeBootstrapForRegisteredDevice(refreshedClaimed, accessContext),
            )
            sessionStore.saveLastSelectedDeviceId(accessContext.accountId, refreshedClaimed.deviceId)
            triggerPendingModelProvisioningIfNeeded(refreshedClaimed)
        }
        // Online only if the claimed device was found and is online now. A claimed device missing
        // from the refreshed list counts as Offline.
        setClaimedDevicePresenceStatus(
            if (refreshedClaimed?.isOnlineAt(System.currentTimeMillis()) == true) {
                ClaimedDevicePresenceStatus.Online
            } else {
                ClaimedDevicePresenceStatus.Offline
            },
        )
        syncChatRuntimeContext()
    } catch (throwable: Throwable) {
        // Cancellation is rethrown so the monitor loop ends.
        if (throwable is CancellationException) {
            throw throwable
        }
        // A failure from a stale run is ignored, so it cannot overwrite the presence of a newer
        // run.
        if (
            !isCurrentClaimedDevicePresenceRefresh(
                monitorGeneration = monitorGeneration,
                accessContext = accessContext,
                device = device,
            )
        ) {
            return
        }
        // The failure is only logged: the session stays signed in and accountDevices is left
        // unchanged, while presence falls back to Unknown.
        Log.w("LucySession", "设备在线状态刷新失败，保留当前账号登录态：${throwable.sessionSafeLogSummary()}")
        setClaimedDevicePresenceStatus(ClaimedDevicePresenceStatus.Unknown)
    }
}

// A refresh result only counts while the monitor run, the signed-in account and the claimed device are unchanged.
private fun MainActivity.isCurrentClaimedDevicePresenceRefresh(
    monitorGeneration: Long,
    accessContext: AccountDeviceAccessContext,
    device: ClaimedLucyDevice,
): Boolean {
    // The device check compares the captured device with the current claimedDevice using ==, so
    // replacing or clearing claimedDevice makes the run stale.
    return claimedDevicePresenceRefreshGeneration == monitorGeneration &&
        session?.profile?.userId == accessContext.accountId &&
        claimedDevice == device
}
