package run.lucy.app

import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

private const val CLAIMED_DEVICE_PRESENCE_POLL_MS = 20000L

internal fun MainActivity.clearClaimedDeviceRuntimeState(
    clearPersistedRuntimeBootstrap: Boolean,
) {
    // Presence polling stops first so that a refresh in flight cannot write the device back after
    // it is cleared below.
    pauseClaimedDevicePresenceMonitoring()
    setClaimedDevicePresenceStatus(ClaimedDevicePresenceStatus.Unknown)
    albumSyncJob?.cancel()
    albumSyncJob = null
    stopChatAudioPlayback(clearPending = true)
    clearChatAttachmentRuntimeState()
    slashCommandCatalogRefreshJob?.cancel()
    slashCommandCatalogRefreshJob = null
    dynamicSlashCommands = emptyList()
    stopForegroundDurableInboxPolling()
    claimedDevice = null
    sessionStore.clearClaimedDevice()
    clearPendingModelProvisioningState()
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
    // The generation and request-id bumps let loads already in flight detect that their results
    // belong to a cleared device.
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
    resetDeviceInfoRuntimeState()
    reloadChatThreadCacheForCurrentScope()
}

internal fun MainActivity.restartClaimedDevicePresenceMonitoring(refreshImmediately: Boolean = true) {
    claimedDevicePresenceRefreshJob?.cancel()
    claimedDevicePresenceRefreshJob = null
    // Bumping the generation invalidates any refresh still running from the cancelled job, since
    // cancellation alone does not stop a request that is past its last suspension point.
    claimedDevicePresenceRefreshGeneration += 1
    val monitorGeneration = claimedDevicePresenceRefreshGeneration
    if (claimedDevice == null) {
        setClaimedDevicePresenceStatus(ClaimedDevicePresenceStatus.Unknown)
        return
    }
    // In the background no job is started, but the generation was still bumped so older refreshes
    // are discarded.
    if (!isAppInForeground) {
        return
    }
    claimedDevicePresenceRefreshJob = activityScope.launch {
        if (refreshImmediately) {
            refreshClaimedDevicePresence(monitorGeneration)
        }
        // Polls every 20 seconds until the job is cancelled by pause, restart or clearing.
        while (true) {
            delay(CLAIMED_DEVICE_PRESENCE_POLL_MS)
            refreshClaimedDevicePresence(monitorGeneration)
        }
    }
}

internal fun MainActivity.pauseClaimedDevicePresenceMonitoring() {
    claimedDevicePresenceRefreshJob?.cancel()
    claimedDevicePresenceRefreshJob = null
    claimedDevicePresenceRefreshGeneration += 1
}

internal fun MainActivity.setClaimedDevicePresenceStatus(status: ClaimedDevicePresenceStatus) {
    // Skipping equal values avoids redrawing the chrome on every poll when presence is unchanged.
    if (claimedDevicePresenceStatus == status) {
        return
    }
    claimedDevicePresenceStatus = status
    refreshComposeChrome()
}

private suspend fun MainActivity.refreshClaimedDevicePresence(monitorGeneration: Long) {
    val device = claimedDevice
    val session = this.session
    if (device == null || session == null) {
        setClaimedDevicePresenceStatus(ClaimedDevicePresenceStatus.Unknown)
        return
    }
    val accessContext = resolveAccountDeviceAccessContext(session)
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
        // The network calls suspend, so by now the monitor may have restarted, the account may
        // have changed or the device may have been cleared; a stale result must not overwrite
        // newer state.
        if (
            !isCurrentClaimedDevicePresenceRefresh(
                monitorGeneration = monitorGeneration,
                accessContext = accessContext,
                device = device,
            )
        ) {
            return
        }
        val refreshedClaimed = refreshedDevices.firstOrNull { it.matchesClaimedDevice(device) }
        // Account devices are merged even when the claimed device is absent from the refreshed
        // list, and that case reports Offline below.
        accountDevices = withTerminalCapabilityOverride(
            mergeClaimedDevicePresenceIntoAccountDevices(
                currentDevices = accountDevices,
                refreshedDevices = refreshedDevices,
            ),
        )
        if (refreshedClaimed != null) {
            val updatedClaimed = refreshedClaimed.toClaimedLucyDevice(
                previous = device,
                claimedAt = System.currentTimeMillis(),
            )
            claimedDevice = updatedClaimed
            sessionStore.saveClaimedDevice(updatedClaimed)
            sessionStore.saveRuntimeBootstrap(
                runtimeBootstrapForRegisteredDevice(refreshedClaimed, accessContext),
            )
            sessionStore.saveLastSelectedDeviceId(accessContext.accountId, refreshedClaimed.deviceId)
            triggerPendingModelProvisioningIfNeeded(refreshedClaimed)
        }
        setClaimedDevicePresenceStatus(
            if (refreshedClaimed?.isOnlineAt(System.currentTimeMillis()) == true) {
                ClaimedDevicePresenceStatus.Online
            } else {
                ClaimedDevicePresenceStatus.Offline
            },
        )
        syncChatRuntimeContext()
    } catch (throwable: Throwable) {
        // Cancellation must propagate so the polling loop ends; swallowing it here would keep the
        // coroutine running after pause or restart.
        if (throwable is CancellationException) {
            throw throwable
        }
        // A failure from a stale run is dropped so it cannot reset the status of a newer run to
        // Unknown.
        if (
            !isCurrentClaimedDevicePresenceRefresh(
                monitorGeneration = monitorGeneration,
                accessContext = accessContext,
                device = device,
            )
        ) {
            return
        }
        // A failed presence check only resets the status to Unknown; the account session and the
        // claimed device are kept.
        Log.w("LucySession", "设备在线状态刷新失败，保留当前账号登录态：${sessionSafeLogSummary(throwable)}")
        setClaimedDevicePresenceStatus(ClaimedDevicePresenceStatus.Unknown)
    }
}

// A refresh result only counts while the monitor run, the signed-in account and the claimed device are unchanged.
private fun MainActivity.isCurrentClaimedDevicePresenceRefresh(
    monitorGeneration: Long,
    accessContext: AccountDeviceAccessContext,
    device: ClaimedLucyDevice,
): Boolean {
    return claimedDevicePresenceRefreshGeneration == monitorGeneration &&
        session?.profile?.userId == accessContext.accountId &&
        claimedDevice == device
}
