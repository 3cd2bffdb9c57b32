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

private const val CLAIMED_DEVICE_PRESENCE_POLL_INTERVAL_MS = 20_000L

/**
 * Builds the full DeviceScreenState snapshot for the device screen from the session,
 * the claimed device, model provisioning and the device data channels.
 */
internal fun MainActivity.currentDeviceScreenState(version: Int): DeviceScreenState {
        val device = claimedDevice
        val bootstrap = sessionStore.loadRuntimeBootstrap()
        // A missing or blank backend mode is shown as "gateway", and it is later capitalised for
        // display, giving "Gateway".
        val bootstrapBackendMode = bootstrap?.backendMode?.takeIf { it.isNotBlank() } ?: "gateway"
        // The data plane counts as ready only with both a bootstrap and a claimed device; without
        // them the transport label stays undecided.
        val dataPlaneReady = bootstrap != null && device != null
        val modelOptions = currentCephalonModelPickerOptions()
        val storedCustomEnabled = sessionStore.loadCustomModelProvisioningEnabled()
        val storedCustomModelId = sessionStore.loadCustomModelID()
        // Pending draft values take priority over stored ones, so the screen shows unsaved edits
        // until they are written or discarded.
        val effectiveCustomEnabled = pendingCustomModelProvisioningEnabled ?: storedCustomEnabled
        val effectiveSelectedModelId = pendingSelectedCephalonModelId ?: selectedCephalonModelId
        val effectiveImageInputMode = pendingHermesImageInputMode ?: sessionStore.loadHermesImageInputMode()
        val pendingCustomProfile = pendingCustomModelProviderProfile
        val selectedModelOption = modelOptions.firstOrNull { it.id == effectiveSelectedModelId }
        // The active id follows only the stored custom flag, never the pending draft, so it
        // reflects what is saved rather than what is being edited; selectedModelLabel below uses
        // the pending values instead.
        val activeModelId = if (storedCustomEnabled) {
            // A blank or whitespace-only stored custom id falls back to the placeholder label, so
            // activeModelId is never empty while custom mode is on.
            storedCustomModelId.trim().takeIf { it.isNotEmpty() } ?: "自定义兼容模型"
        } else {
            selectedCephalonModelId
        }
        val pricingLines = selectedModelOption?.let { conversationPricingLines(it) } ?: listOf("端脑模型偏好，等待刷新计价")
        val observedModelConfig = observedHermesModelConfig
        val observedMainSummary = observedModelConfig?.main?.summary?.trim()?.takeIf { it.isNotEmpty() } ?: "尚未读取"
        val auxiliaryPreferences = currentAuxiliaryModelProvisioningPreferences()
        val auxiliaryPreferencesComplete = auxiliaryPreferences.all { it.isCompleteForProvisioning }
        // Auxiliary slots whose storage key is not recognised by HermesModelSlot, or whose summary
        // is blank after trimming, are dropped rather than shown.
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
        // The bootstrap account id is preferred; the session profile user id is used only when the
        // bootstrap is missing or its id is blank. A null result blocks the terminal runtime.
        val accountId = bootstrap?.accountId?.takeIf { it.isNotBlank() }
            ?: session?.profile?.userId?.takeIf { it.isNotBlank() }
        val registeredDevice = currentRegisteredDevice()
        val connectionKind = currentDeviceConnectionKind(device, bootstrap, registeredDevice)
        val deviceCapabilities = currentDeviceCapabilitiesWithTerminalOverride(device, registeredDevice)
        // Capabilities are matched after trimming and ignoring case, so " CAP.TERMINAL" also
        // counts as reported.
        val terminalCapabilityReported = deviceCapabilities.any { it.trim().equals("cap.terminal", ignoreCase = true) }
        val terminalHelperApp = deviceAppRecords.firstOrNull { it.isTerminalHelperApp() }
        val terminalHelperRunning = terminalHelperApp?.isTerminalHelperRunning() == true
        // A target is produced only for an online registered device, checked against the current
        // clock; an offline or unregistered device leaves it null, which blocks both Ready
        // availability and the terminal runtime.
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
                    registeredDevice = registeredDevice,
                    requesterInstallId = requesterInstallId(),
                    controlRelayUrls = bootstrap.relayUrls,
                )
            }
        // Branches are evaluated in order, so login, binding and offline outrank everything else;
        // moving a later branch up would change which label wins.
        val terminalAvailability = when {
            session == null -> RemoteTerminalAvailability.NeedsLogin
            device == null -> RemoteTerminalAvailability.NeedsDevice
            connectionKind == DeviceConnectionKind.Offline -> RemoteTerminalAvailability.DeviceOffline
            // While the app list is still loading and the device reports cap.terminal but no
            // helper app has arrived yet, the state shows Checking instead of Unavailable; this
            // branch must stay ahead of the Pending/Checking/Failed branch only because it already
            // excludes those kinds itself.
            connectionKind != DeviceConnectionKind.Pending &&
                connectionKind != DeviceConnectionKind.Checking &&
                connectionKind != DeviceConnectionKind.Failed &&
                terminalCapabilityReported &&
                terminalHelperApp == null &&
                deviceAppListLoading -> RemoteTerminalAvailability.Checking
            connectionKind == DeviceConnectionKind.Pending ||
                connectionKind == DeviceConnectionKind.Checking ||
                connectionKind == DeviceConnectionKind.Failed -> RemoteTerminalAvailability.Unavailable
            // Ready needs every precondition at once: a Ready connection, a complete bootstrap
            // config, an account id, the cap.terminal capability, a running helper app and a
            // connection target. Losing any one falls through to Unavailable.
            connectionKind == DeviceConnectionKind.Ready &&
                bootstrap != null &&
                isDeviceConnectionConfigReady(bootstrap, device) &&
                accountId != null &&
                terminalCapabilityReported &&
                terminalHelperRunning &&
                connectionTarget != null -> RemoteTerminalAvailability.Ready
            else -> RemoteTerminalAvailability.Unavailable
        }
        // The runtime is built from the same connection checks as Ready availability, except that
        // capability and helper state are left out, so a runtime can exist while availability is
        // still Unavailable or Checking.
        val remoteTerminalRuntime =
            if (
                connectionKind == DeviceConnectionKind.Ready &&
                device != null &&
                bootstrap != null &&
                isDeviceConnectionConfigReady(bootstrap, device) &&
                accountId != null &&
                connectionTarget != null
            ) {
                RemoteTerminalRuntime(
                    device = device,
                    bootstrap = bootstrap,
                    requesterInstallId = requesterInstallId(),
                    connectionTarget = connectionTarget,
                    transportFactory = RemoteTerminalDataPlaneClient(forceP2POnly = directConnectionOnly),
                )
            } else {
                null
            }
        return DeviceScreenState(
            connectionKind = connectionKind,
            hasSession = session != null,
            accessToken = session?.accessToken,
            accountId = accountId,
            controlDeviceId = device?.controlDeviceId,
            controlBaseUrl = session?.baseUrl?.takeIf { it.isNotBlank() } ?: "https://backend.example/cephalon/user-center",
            claimTarget = device?.toDeviceClaimTarget(),
            claimedDeviceKindText = registeredDevice?.accountDeviceKindText() ?: device?.deviceType?.takeIf { it.isNotBlank() },
            claimedDevicePresenceText = registeredDevice?.lastSeenAtMilliseconds?.let { formattedDeviceLastSeen(it) }
                ?: registeredDevice?.let { if (it.isOnlineAt(System.currentTimeMillis())) "在线" else "离线" },
            deviceCapabilities = deviceCapabilities,
            claimedDeviceTitle = device?.effectiveDisplayName ?: "未绑定设备",
            claimedDeviceStatusLabel = when (connectionKind) {
                DeviceConnectionKind.Unbound -> "未绑定"
                DeviceConnectionKind.MissingRuntime -> "配置缺失"
                DeviceConnectionKind.Pending -> "待检查"
                DeviceConnectionKind.Checking -> "检查中"
                DeviceConnectionKind.Offline -> "离线"
                DeviceConnectionKind.Failed -> "连接失败"
                DeviceConnectionKind.Ready -> "已连接"
            },
            claimedDeviceStatusDetail = when (connectionKind) {
                DeviceConnectionKind.Unbound -> "绑定后可使用聊天、设备文件和测速。"
                DeviceConnectionKind.MissingRuntime -> "设备连接配置缺失。"
                DeviceConnectionKind.Pending -> "等待设备在线状态返回。"
                DeviceConnectionKind.Checking -> "正在检查设备数据面连接。"
                DeviceConnectionKind.Offline -> "设备暂不可用。"
                DeviceConnectionKind.Failed -> deviceConnectionFailureDetail()
                DeviceConnectionKind.Ready -> "当前设备数据面已连接。"
            },
            claimedAtText = device?.let { formattedClaimedAt(it.claimedAtMilliseconds) },
            accountDeviceRows = accountDevices.map { it.toDeviceAccountRowState(device) },
            accountDevicesLoading = accountDevicesLoading,
            accountDevicesError = accountDevicesError,
            selectedModelId = effectiveSelectedModelId,
            selectedModelLabel = if (effectiveCustomEnabled) {
                (pendingCustomProfile?.modelID ?: storedCustomModelId).trim().takeIf { it.isNotEmpty() }
                    ?: "自定义兼容模型"
            } else {
                selectedModelOption?.displayName?.takeIf { it.isNotBlank() } ?: effectiveSelectedModelId
            },
            activeModelId = activeModelId,
            hasPendingModelConfigurationDraft = hasPendingModelConfigurationDraft(),
            modelConfigurationReadInProgress = modelConfigurationReadInProgress,
            modelConfigurationWriteInProgress = modelConfigurationWriteInProgress,
            modelOptions = modelOptions,
            modelOptionsLoading = cephalonModelOptionsLoading,
            modelOptionsError = cephalonModelOptionsError,
            modelPricingLines = pricingLines,
            observedMainModelSummary = observedMainSummary,
            modelProvisioningStatusMessage = modelProvisioningStatusMessage,
            modelProvisioningStatusIsError = modelProvisioningStatusIsError,
            modelProvisioningStatusRetryable = modelProvisioningStatusRetryable,
            selectedHermesPlatform = selectedHermesPlatform,
            observedHermesPlatformConfigs = observedHermesPlatformConfigs,
            hermesPlatformWeixinQrLogin = hermesPlatformWeixinQrLogin,
            platformProvisioningStatusMessage = platformProvisioningStatusMessage,
            platformProvisioningStatusIsError = platformProvisioningStatusIsError,
            platformProvisioningBusy = platformProvisioningBusy,
            platformProvisioningSuccessVersion = platformProvisioningSuccessVersion,
            platformProvisioningLastSucceededPlatform = platformProvisioningLastSucceededPlatform,
            effectiveHermesImageInputMode = effectiveImageInputMode,
            automaticModelProvisioningEnabled = sessionStore.loadAutomaticModelProvisioningEnabled(),
            customModelProvisioningEnabled = effectiveCustomEnabled,
            customModelProviderID = pendingCustomProfile?.providerID ?: sessionStore.loadCustomModelProviderID(),
            customModelBaseURL = pendingCustomProfile?.baseURL ?: sessionStore.loadCustomModelBaseURL(),
            customModelID = pendingCustomProfile?.modelID ?: sessionStore.loadCustomModelID(),
            customModelAPIKey = pendingCustomProfile?.apiKey ?: sessionStore.loadCustomModelAPIKey(),
            customModelAPIKeyEnv = pendingCustomProfile?.apiKeyEnv ?: sessionStore.loadCustomModelAPIKeyEnv(),
            customModelProviderProfiles = sessionStore.loadCustomModelProviderProfiles(),
            customModelSelectedProfileID = pendingCustomProfile?.providerID
                ?: sessionStore.loadSelectedCustomModelProviderProfileID(),
            busyInputMode = sessionStore.loadBusyInputMode(),
            auxiliaryModelPreferences = auxiliaryPreferences,
            observedAuxiliaryModelSummaries = auxiliarySummaries,
            auxiliaryModelPreferencesComplete = auxiliaryPreferencesComplete,
            attachmentStorageModeTitle = attachmentStorageMode.title,
            nasLibraryStorageEnabled = attachmentStorageMode == AttachmentStorageMode.NasLibrary,
            mediaRenderCacheSizeText = formattedMediaRenderCacheSize(),
            connectivitySettingsLabel = connectivitySettingsStore.localConnectionPreset.settingsLabel,
            terminalConnectionLabel = when {
                !bluetoothStore.supportsShellTerminal -> "未连接"
                else -> "已连接"
            },
            terminalAvailabilityLabel = when (terminalAvailability) {
                RemoteTerminalAvailability.Ready -> "可连接"
                RemoteTerminalAvailability.NeedsLogin -> "需登录"
                RemoteTerminalAvailability.NeedsDevice -> "未绑定"
                RemoteTerminalAvailability.DeviceOffline -> "离线"
                RemoteTerminalAvailability.Checking -> "检测中"
                // Unavailable is still shown as checking while account devices are loading for a
                // claimed device, because the registered device may not have arrived yet.
                RemoteTerminalAvailability.Unavailable -> if (accountDevicesLoading && device != null) "检测中" else "未启用"
            },
            dataPlaneTitle = device?.effectiveDisplayName ?: "lucyagent Gateway",
            dataPlaneTransportLabel = when {
                !dataPlaneReady -> "尚未判定"
                // A known realtime path takes priority; the speed-test path label is only used
                // while the path is Unknown.
                deviceTransportPath != AndroidRealtimePath.Unknown -> deviceTransportPath.label
                else -> deviceNetworkSpeedResult?.pathLabel ?: "尚未判定"
            },
            dataPlaneRelayLabel = relayConfigurationLabel(bootstrap?.relayUrls.orEmpty()),
            dataPlaneBackendModeLabel = bootstrapBackendMode.replaceFirstChar { it.uppercaseChar() },
            dataPlaneForceP2POnlyLabel = when {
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
            terminalAvailability = terminalAvailability,
            terminalRuntime = remoteTerminalRuntime,
            deviceInfoLoadPhase = when {
                // Loading outranks an error and an error outranks a previous snapshot, so a failed
                // refresh shows Failed even when old data is still present.
                deviceInfoLoading -> DeviceInfoLoadPhase.Loading
                deviceInfoError != null -> DeviceInfoLoadPhase.Failed
                deviceInfoSnapshot != null -> DeviceInfoLoadPhase.Loaded
                else -> DeviceInfoLoadPhase.Idle
            },
            deviceInfoError = deviceInfoError,
            deviceInfoSnapshot = deviceInfoSnapshot,
            deviceUpdateCheckState = DeviceUpdateCheckState(
                checking = deviceUpdateCheckLoading,
                error = deviceUpdateCheckError,
                currentVersion = deviceInfoSnapshot?.softwareVersion,
                currentBuildNumber = deviceInfoSnapshot?.softwareBuildNumber,
                currentReleasePath = deviceInfoSnapshot?.releasePath,
                currentVersionFormat = deviceInfoSnapshot?.versionFormat,
                availableUpdate = deviceUpdateCheckUpdater,
                checkedAtMilliseconds = deviceUpdateCheckCheckedAtMilliseconds,
            ),
            deviceUpdateApplyState = DeviceUpdateApplyState(
                applying = deviceUpdateApplyLoading,
                error = deviceUpdateApplyError,
                message = deviceUpdateApplyMessage,
            ),
            deviceAppListState = DeviceAppListState(
                phase = when {
                    // Loaded is decided by a refresh timestamp rather than by non-empty records,
                    // so an empty app list that loaded successfully still counts as Loaded.
                    deviceAppListLoading -> DeviceAppListPhase.Loading
                    deviceAppListError != null -> DeviceAppListPhase.Failed
                    deviceAppListRefreshedAtMilliseconds != null -> DeviceAppListPhase.Loaded
                    else -> DeviceAppListPhase.Idle
                },
                records = deviceAppRecords,
                error = deviceAppListError,
                refreshedAtMilliseconds = deviceAppListRefreshedAtMilliseconds,
            ),
            deviceAppLifecycleActionState = DeviceAppLifecycleActionState(
                loadingAppId = deviceAppLifecycleLoadingAppId,
                loadingOperation = deviceAppLifecycleLoadingOperation,
                errorAppId = deviceAppLifecycleErrorAppId,
                errorOperation = deviceAppLifecycleErrorOperation,
                errorMessage = deviceAppLifecycleErrorMessage,
                successAppId = deviceAppLifecycleSuccessAppId,
                successMessage = deviceAppLifecycleSuccessMessage,
            ),
            deviceTerminalCapabilityActionState = DeviceTerminalCapabilityActionState(
                loading = deviceTerminalCapabilityLoading,
                targetEnabled = deviceTerminalCapabilityTargetEnabled,
                errorMessage = deviceTerminalCapabilityErrorMessage,
                successMessage = deviceTerminalCapabilitySuccessMessage,
            ),
            hermesPrivilegeActionState = HermesPrivilegeActionState(
                phase = hermesPrivilegePhase,
                targetConfigured = hermesPrivilegeTargetEnabled,
                status = hermesPrivilegeStatus,
                errorMessage = hermesPrivilegeErrorMessage,
            ),
            deviceNetworkSpeedTesting = deviceNetworkSpeedTesting,
            deviceNetworkSpeedError = deviceNetworkSpeedError,
            deviceNetworkSpeedResult = deviceNetworkSpeedResult,
            albumAutoSyncEnabled = sessionStore.loadAlbumAutoSync(),
            albumWifiOnlyEnabled = sessionStore.loadAlbumWifiOnly(),
            albumLowPowerPauseEnabled = sessionStore.loadAlbumLowPowerPause(),
            albumSyncStatus = albumSyncStatus,
            albumPhotoAuthorization = albumPhotoAuthorization,
            localLifekitBridgeTestAddress = localTestAddress,
            deviceBound = connectionKind != DeviceConnectionKind.Unbound && connectionKind != DeviceConnectionKind.MissingRuntime,
            deviceMediaAssetRows = deviceMediaAssets.map { it.toDeviceMediaAssetRowState() },
            deviceMediaAssetsLoading = deviceMediaAssetsLoading,
            deviceMediaAssetsError = deviceMediaAssetsError,
            deviceMediaUploading = deviceMediaImporting,
            deviceMediaUploadStatus = deviceMediaImportStatus,
            deviceMediaDownloading = deviceMediaExporting || deviceMediaDeleting,
            deviceMediaTransferPaused = deviceMediaTransferPaused,
            deviceMediaDownloadStatus = deviceMediaExportStatus,
            deviceMediaOpening = deviceMediaOpening,
            deviceMediaOpenStatus = deviceMediaOpenStatus,
            deviceMediaTransferTasks = deviceMediaTransferTasks,
            managedMediaFolders = managedMediaFolders.map { it.toDeviceMediaManagedFolderState() },
            managedMediaFoldersLoading = managedMediaFoldersLoading,
            managedMediaFoldersError = managedMediaFoldersError,
            managedMediaIndexRefreshing = managedMediaIndexRefreshing,
            managedMediaIndexNotice = managedMediaIndexNotice,
            wifiRecoverySecret = device?.wifiRecoverySecret,
            bluetoothEmergencyAuthorization = device?.let {
                LucyBluetoothEmergencyTerminalSetupAuthorization(
                    clearingSavedAuthorization = false,
                    accountId = session?.profile?.userId?.trim()?.takeIf { it.isNotEmpty() },
                    expectedDeviceIds = setOf(it.channelDeviceId, it.controlDeviceId),
                )
            } ?: LucyBluetoothEmergencyTerminalSetupAuthorization(
                clearingSavedAuthorization = true,
                accountId = session?.profile?.userId?.trim()?.takeIf { it.isNotEmpty() },
                expectedDeviceIds = emptySet(),
            ),
        )
}
