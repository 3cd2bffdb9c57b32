package run.lucy.app

import android.widget.Toast
import run.lucy.app.ui.device.DeviceAccountRowState

private fun MainActivity.updateClaimedDevicePresenceFromAccountDevices() {
    val current = claimedDevice
    if (current == null) {
        setClaimedDevicePresenceStatus(ClaimedDevicePresenceStatus.Unknown)
        return
    }
    val registered = accountDevices.firstOrNull { it.matchesClaimedDevice(current) }
    setClaimedDevicePresenceStatus(
        when {
            // A claimed device missing from the account list is reported as Offline, the same as a
            // registered device that is not online.
            registered?.isOnlineAt(System.currentTimeMillis()) == true -> ClaimedDevicePresenceStatus.Online
            registered != null -> ClaimedDevicePresenceStatus.Offline
            else -> ClaimedDevicePresenceStatus.Offline
        },
    )
}

/**
 * For each existing device, the refreshed entry matched by data-plane identity replaces it.
 * Existing devices with no match are kept as they are, and refreshed devices absent from the
 * existing list are left out. If either list is empty, the other list is returned unchanged.
 */
private fun MainActivity.mergeClaimedDevicePresenceIntoAccountDevices(
    existingDevices: List<RegisteredLucyDevice>,
    refreshedDevices: List<RegisteredLucyDevice>,
): List<RegisteredLucyDevice> {
    if (existingDevices.isEmpty()) return refreshedDevices
    if (refreshedDevices.isEmpty()) return existingDevices
    return existingDevices.map { existing ->
        refreshedDevices.firstOrNull { updated ->
            matchesRegisteredDeviceForDataPlane(updated, existing)
        } ?: existing
    }
}

fun MainActivity.selectAccountDeviceFromDeviceSheet(device: DeviceAccountRowState) {
    if (device.isCurrent) {
        return
    }
    val currentSession = session ?: run {
        showDeviceUnavailableMessage("登录后可切换设备。")
        return
    }
    // The row id is looked up again in accountDevices, since the sheet may show a row that is no
    // longer in the list.
    val registered = accountDevices.firstOrNull { it.deviceId == device.id } ?: run {
        showDeviceUnavailableMessage("设备列表已刷新，请重新加载后再切换。")
        return
    }
    val accessContext = resolveAccountDeviceAccessContext(currentSession) ?: run {
        showDeviceUnavailableMessage("服务连接配置缺失，无法切换设备。")
        return
    }
    if (!isTrustedUserCenter(accessContext.userCenterBaseUrl)) {
        showDeviceUnavailableMessage("设备绑定服务不受信任。")
        return
    }
    selectRegisteredAccountDevice(
        registeredDevice = registered,
        accessContext = accessContext,
        showToast = true,
        albumSyncReason = "device_selected",
    )
}

fun List<RegisteredLucyDevice>.preferredAccountDevice(
    nowMilliseconds: Long,
): RegisteredLucyDevice? {
    // Prefers the first device online at the given time, else the first in the list. Returns null
    // only when the list is empty.
    return firstOrNull { it.isOnlineAt(nowMilliseconds) }
        ?: firstOrNull()
}

fun MainActivity.selectRegisteredAccountDeviceAfterUnbind(
    registeredDevice: RegisteredLucyDevice,
    accessContext: AccountDeviceAccessContext,
) {
    selectRegisteredAccountDevice(
        registeredDevice = registeredDevice,
        accessContext = accessContext,
        showToast = false,
        albumSyncReason = "device_unbound",
    )
}

fun MainActivity.selectRegisteredAccountDevice(
    registeredDevice: RegisteredLucyDevice,
    accessContext: AccountDeviceAccessContext,
    showToast: Boolean,
    albumSyncReason: String,
) {
    val currentSession = session
    // The previous claimed device is passed in so the conversion can draw on it before it is
    // replaced.
    val nextClaimedDevice = registeredDevice.toClaimedLucyDevice(
        claimedDevice,
        System.currentTimeMillis(),
    )
    // The bootstrap is built before any state is cleared, so it is derived from the accessContext
    // passed in, not from half-reset state.
    val nextBootstrap = runtimeBootstrapForRegisteredDevice(registeredDevice, accessContext)
    clearDeviceTerminalCapabilityOverride()
    claimedDevice = nextClaimedDevice
    setClaimedDevicePresenceStatus(
        if (registeredDevice.isOnlineAt(System.currentTimeMillis())) {
            ClaimedDevicePresenceStatus.Online
        } else {
            ClaimedDevicePresenceStatus.Offline
        },
    )
    // The device is persisted only after it is set in memory. The last selected id is stored per
    // account, so each account keeps its own choice.
    sessionStore.saveClaimedDevice(nextClaimedDevice)
    sessionStore.saveRuntimeBootstrap(nextBootstrap)
    sessionStore.saveLastSelectedDeviceId(accessContext.accountId, registeredDevice.deviceId)
    albumSyncJob?.cancel()
    albumSyncJob = null
    stopChatAudioPlayback(true)
    clearChatAttachmentRuntimeState()
    slashCommandCatalogRefreshJob?.cancel()
    slashCommandCatalogRefreshJob = null
    dynamicSlashCommands = emptyList()
    deviceMediaExportJob?.cancel()
    deviceMediaExportJob = null
    pendingDeviceMediaExportAssetIds = emptyList()
    deviceMediaAssets = emptyList()
    deviceMediaUploadFallbackAssets = emptyMap()
    deviceMediaRequiredAssetIds = emptySet()
    deviceMediaThumbnailBytes = emptyMap()
    deviceMediaThumbnailLoadingIds = emptySet()
    deviceMediaThumbnailStatusText = emptyMap()
    deviceMediaThumbnailJob?.cancel()
    deviceMediaThumbnailJob = null
    // Bumping the generation lets thumbnail results that were started for the previous device be
    // told apart and dropped.
    deviceMediaThumbnailGeneration += 1L
    deviceMediaAssetsLoading = false
    deviceMediaAssetsError = null
    // Bumping the request id lets a late open result for the previous device be recognised as
    // stale.
    deviceMediaOpenRequestId += 1L
    deviceMediaOpenJob?.cancel()
    deviceMediaOpenJob = null
    deviceMediaOpening = false
    deviceMediaOpenStatus = null
    deviceMediaImporting = false
    deviceMediaImportStatus = null
    deviceMediaTransferPaused = false
    clearDeviceMediaTransferTasks()
    albumSyncStatus = null
    deviceMediaExporting = false
    deviceMediaExportStatus = null
    deviceNetworkSpeedTesting = false
    deviceNetworkSpeedError = null
    deviceNetworkSpeedResult = null
    resetDeviceInfoRuntimeState()
    reloadChatThreadCacheForCurrentScope()
    refreshHermesSlashCommandCatalog("device_selected")
    scheduleDurableInboxSync("device_selected")
    startForegroundDurableInboxPolling()
    // Rendering comes after all device-scoped state is reset, so the UI never shows the old
    // device's media, commands or speed results.
    render()
    startEmergencyTerminalAutoSetupAfterDeviceClaimOrLocalPairing()
    startAlbumAutoSyncIfNeeded(albumSyncReason)
    // Model access is prepared only with a session read at entry. With no session the step is
    // skipped and the switch still goes ahead.
    if (currentSession != null) {
        prepareCephalonModelAccessAfterAuthentication(currentSession)
    }
    restartClaimedDevicePresenceMonitoring()
    if (showToast) {
        Toast.makeText(this, "已切换到 ${nextClaimedDevice.effectiveDisplayName}", Toast.LENGTH_SHORT).show()
    }
}

fun MainActivity.showDeviceUnavailableMessage(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}
