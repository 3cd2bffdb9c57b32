/*
 * Turns the signed-in session and the account's registered device list into a chosen device, a
 * saved runtime bootstrap and a presence status, held in MainActivity fields and sessionStore.
 * Both reconciliation and explicit selection first need an access context for its account id,
 * token and control URL. The two bootstrap builders take the stored bootstrap as input. They reuse
 * its media and relay settings only when it refers to the same account and device, so a switch
 * does not reuse another device's stored media URL, token or relays.
 */
package run.lucy.app

import android.widget.Toast
import run.lucy.app.ui.device.DeviceAccountRowState

// Device-state helpers for MainActivity: reconciling loaded account devices, resolving the
// account access context, building runtime bootstraps for registered and claimed devices, and
// sanitizing or persisting the current device selection for a session.
fun MainActivity.reconcileLoadedAccountDevices(
    devices: List<RegisteredLucyDevice>,
    accessContext: AccountDeviceAccessContext,
    restoreSingleDeviceWhenUnbound: Boolean
) {
    // Passes the current claimed device, the current time and the last device id saved for this
    // account; the result either pairs a claimed device with its registered match or flags the
    // stored claim as stale.
    val reconciliation = reconcileClaimedDeviceFromAccountDevices(
        claimedDevice,
        devices,
        System.currentTimeMillis(),
        restoreSingleDeviceWhenUnbound,
        sessionStore.loadLastSelectedDeviceId(accessContext.accountId),
        false,
    )
    val matchedDevice = reconciliation.claimedDevice
    val registeredDevice = reconciliation.matchedRegisteredDevice
    // Both halves must be non-null to adopt the match; the claimed device, last-selected id and a
    // freshly built bootstrap are saved before the cache reload and sync calls that follow.
    if (matchedDevice != null && registeredDevice != null) {
        claimedDevice = matchedDevice
        sessionStore.saveClaimedDevice(matchedDevice)
        sessionStore.saveLastSelectedDeviceId(accessContext.accountId, registeredDevice.deviceId)
        sessionStore.saveRuntimeBootstrap(
            runtimeBootstrapForRegisteredDevice(registeredDevice, accessContext),
        )
        reloadChatThreadCacheForCurrentScope()
        refreshHermesSlashCommandCatalog("device_reconciled")
        scheduleDurableInboxSync("device_reconciled")
        startForegroundDurableInboxPolling()
        startAlbumAutoSyncIfNeeded("device_reconciled")
        triggerPendingModelProvisioningIfNeeded(registeredDevice)
        // Presence is judged once, against the current time, from the matched registered device.
        setClaimedDevicePresenceStatus(
            if (registeredDevice.isOnlineAt(System.currentTimeMillis())) {
                ClaimedDevicePresenceStatus.Online
            } else {
                ClaimedDevicePresenceStatus.Offline
            },
        )
    } else if (reconciliation.shouldClearStaleClaimedDevice) {
        clearClaimedDeviceRuntimeState(clearPersistedRuntimeBootstrap = true)
    }
}

/**
 * Returns null as soon as the user-center URL, control URL, token or account id cannot be found;
 * each value tries the session first, then a configured or persisted fallback.
 */
fun MainActivity.resolveAccountDeviceAccessContext(
    currentSession: CephalonSession
): AccountDeviceAccessContext? {
    val persistedBootstrap = sessionStore.loadRuntimeBootstrap()
    val baseUrl =
        currentSession.baseUrl.takeIf { it.isNotBlank() }
            ?: "https://accounts.example/cephalon/user-center".takeIf { it.isNotBlank() }
            ?: return null
    // A persisted control URL is only reused when it points at a trusted control plane and not at the user center.
    val targetControlBaseUrl =
        persistedBootstrap?.controlBaseUrl
            ?.takeIf { it.isNotBlank() && !isTrustedUserCenter(it) && isTrustedControlPlane(it) }
            ?: "https://control-plane.example/".takeIf {
                it.isNotBlank() && isTrustedControlPlane(it)
            }
            ?: return null
    // The header is used only when the raw access token is non-blank, so a session with an empty
    // token yields no context even if it has a header.
    val authToken = currentSession.authorizationHeader.takeIf { currentSession.accessToken.isNotBlank() }
        ?: return null
    // The session's user id wins and the stored bootstrap is only a fallback: session id "" with
    // stored "a1" gives "a1".
    val accountId = currentSession.profile.userId.takeIf { it.isNotBlank() }
        ?: persistedBootstrap?.accountId?.takeIf { it.isNotBlank() }
        ?: return null
    return AccountDeviceAccessContext(
        baseUrl,
        targetControlBaseUrl,
        authToken,
        currentSession.accessToken,
        accountId,
    )
}

/**
 * Supplies the stored bootstrap, install id and default relays to the builder below.
 */
fun MainActivity.runtimeBootstrapForRegisteredDevice(
    registeredDevice: RegisteredLucyDevice,
    accessContext: AccountDeviceAccessContext
): LucyRuntimeBootstrap {
    return runtimeBootstrapForRegisteredDevice(
        registeredDevice = registeredDevice,
        accessContext = accessContext,
        existing = sessionStore.loadRuntimeBootstrap(),
        requesterInstallId = requesterInstallId(),
        defaultRelayUrls = defaultPublicRelayUrls(),
        defaultRelayUrlsExplicitlyConfigured = "http://control-plane.example:3340/".isNotBlank(),
    )
}

/**
 * Pure builder: each device-specific field prefers the registered device's own value, then the
 * stored value when sameDevice holds, then a default. Example: registered relayUrls empty and
 * stored ["r1"] for the same account and device id gives ["r1"]; for a different device it gives
 * defaultRelayUrls.
 */
fun runtimeBootstrapForRegisteredDevice(
    registeredDevice: RegisteredLucyDevice,
    accessContext: AccountDeviceAccessContext,
    existing: LucyRuntimeBootstrap?,
    requesterInstallId: String,
    defaultRelayUrls: List<String>,
    defaultRelayUrlsExplicitlyConfigured: Boolean,
): LucyRuntimeBootstrap {
    // Blank ids become null so two blank media ids never count as a match.
    val existingMediaDeviceId = existing?.mediaDeviceId?.takeIf(String::isNotBlank)
    val registeredMediaDeviceId = registeredDevice.mediaDeviceId?.takeIf(String::isNotBlank)
    // Stored media settings carry over only when the bootstrap belongs to the same account and device.
    val sameDevice = existing?.accountId == accessContext.accountId &&
        (
            existing.controlDeviceId == registeredDevice.deviceId ||
                (
                    existingMediaDeviceId != null &&
                        existingMediaDeviceId == registeredMediaDeviceId
                    )
            )

    // installId, relayUrlsExplicitlyConfigured, backendMode and disableSystemProxy come from the
    // stored bootstrap whether or not sameDevice holds, so they survive device switches;
    // backendMode falls back to "gateway" and mediaDeviceId finally to the control device id.
    return LucyRuntimeBootstrap(
        controlBaseUrl = accessContext.controlBaseUrl,
        authToken = accessContext.authToken,
        mediaBaseUrl = registeredDevice.mediaBaseUrl ?: existing?.mediaBaseUrl?.takeIf { sameDevice },
        mediaAuthToken = registeredDevice.mediaAuthToken ?: existing?.mediaAuthToken?.takeIf { sameDevice },
        accountId = accessContext.accountId,
        installId = existing?.installId?.takeIf(String::isNotBlank) ?: requesterInstallId,
        controlDeviceId = registeredDevice.deviceId,
        mediaDeviceId = registeredDevice.mediaDeviceId ?: existing?.mediaDeviceId?.takeIf { sameDevice }
            ?: registeredDevice.deviceId,
        relayUrls = registeredDevice.relayUrls.takeIf { it.isNotEmpty() }
            ?: existing?.relayUrls?.takeIf { sameDevice && it.isNotEmpty() }
            ?: defaultRelayUrls,
        relayUrlsExplicitlyConfigured = (
            existing?.relayUrlsExplicitlyConfigured
                ?: defaultRelayUrlsExplicitlyConfigured
            ),
        backendMode = existing?.backendMode?.takeIf(String::isNotBlank) ?: "gateway",
        disableSystemProxy = existing?.disableSystemProxy,
    )
}

/**
 * Supplies the stored bootstrap, install id and default relays to the claimed-device builder.
 */
fun MainActivity.runtimeBootstrapForClaimedDevice(
    claimedDevice: ClaimedLucyDevice,
    accessContext: AccountDeviceAccessContext
): LucyRuntimeBootstrap {
    return runtimeBootstrapForClaimedDevice(
        claimedDevice = claimedDevice,
        accessContext = accessContext,
        existing = sessionStore.loadRuntimeBootstrap(),
        requesterInstallId = requesterInstallId(),
        defaultRelayUrls = defaultPublicRelayUrls(),
        defaultRelayUrlsExplicitlyConfigured = "http://control-plane.example:3340/".isNotBlank(),
    )
}

/**
 * Reads no media or relay fields from the claimed device: media URL, token, media id and relays
 * come only from a same-device stored bootstrap, otherwise null, the control device id or the
 * default relays.
 */
fun runtimeBootstrapForClaimedDevice(
    claimedDevice: ClaimedLucyDevice,
    accessContext: AccountDeviceAccessContext,
    existing: LucyRuntimeBootstrap?,
    requesterInstallId: String,
    defaultRelayUrls: List<String>,
    defaultRelayUrlsExplicitlyConfigured: Boolean,
): LucyRuntimeBootstrap {
    // Matching here uses the account id and control device id only, with no media-id alternative.
    val sameDevice = existing?.accountId == accessContext.accountId &&
        existing.controlDeviceId == claimedDevice.controlDeviceId

    return LucyRuntimeBootstrap(
        controlBaseUrl = accessContext.controlBaseUrl,
        authToken = accessContext.authToken,
        mediaBaseUrl = existing?.mediaBaseUrl?.takeIf { sameDevice },
        mediaAuthToken = existing?.mediaAuthToken?.takeIf { sameDevice },
        accountId = accessContext.accountId,
        installId = existing?.installId?.takeIf(String::isNotBlank) ?: requesterInstallId,
        controlDeviceId = claimedDevice.controlDeviceId,
        mediaDeviceId = existing?.mediaDeviceId.takeIf { sameDevice } ?: claimedDevice.controlDeviceId,
        relayUrls = existing?.relayUrls
            ?.takeIf { sameDevice && it.isNotEmpty() }
            ?: defaultRelayUrls,
        relayUrlsExplicitlyConfigured = (
            existing?.relayUrlsExplicitlyConfigured
                ?: defaultRelayUrlsExplicitlyConfigured
            ),
        backendMode = existing?.backendMode?.takeIf(String::isNotBlank) ?: "gateway",
        disableSystemProxy = existing?.disableSystemProxy,
    )
}

/**
 * Splits on commas, trims and drops blanks, so "a, ,b" gives [a, b].
 */
fun MainActivity.defaultPublicRelayUrls(): List<String> {
    return "http://control-plane.example:3340/"
        .split(',')
        .map(String::trim)
        .filter(String::isNotBlank)
}

/**
 * Clears runtime state only when a non-blank stored account id differs from the session user; a
 * bootstrap with no account id is kept.
 */
fun MainActivity.sanitizePersistedDeviceStateForSession(
    currentSession: CephalonSession
) {
    val persistedBootstrap = sessionStore.loadRuntimeBootstrap()
    val persistedAccountId = persistedBootstrap?.accountId?.trim().orEmpty()
    if (persistedAccountId.isNotEmpty() && persistedAccountId != currentSession.profile.userId) {
        clearClaimedDeviceRuntimeState(clearPersistedRuntimeBootstrap = true)
    }
}

fun MainActivity.persistCurrentDeviceSelectionForSession(
    currentSession: CephalonSession?
) {
    // Saves nothing without a non-blank session user id; the in-memory claimed device's id is
    // preferred over the stored bootstrap's, and if neither is non-blank nothing is saved.
    val accountId = currentSession?.profile?.userId?.trim()?.takeIf { it.isNotEmpty() } ?: return
    val deviceId = claimedDevice?.controlDeviceId?.trim()?.takeIf { it.isNotEmpty() }
        ?: sessionStore.loadRuntimeBootstrap()?.controlDeviceId?.trim()?.takeIf { it.isNotEmpty() }
        ?: return
    sessionStore.saveLastSelectedDeviceId(accountId, deviceId)
}

/**
 * With no claimed device the status becomes Unknown; otherwise it is Online only when a matching
 * account device is online now.
 */
internal fun MainActivity.updateClaimedDevicePresenceFromAccountDevices() {
    val current = claimedDevice
    if (current == null) {
        setClaimedDevicePresenceStatus(ClaimedDevicePresenceStatus.Unknown)
        return
    }
    // Only the first account device matching the claimed device is considered.
    val registered = accountDevices.firstOrNull { it.matchesClaimedDevice(current) }
    setClaimedDevicePresenceStatus(
        when {
            registered?.isOnlineAt(System.currentTimeMillis()) == true -> ClaimedDevicePresenceStatus.Online
            registered != null -> ClaimedDevicePresenceStatus.Offline
            else -> ClaimedDevicePresenceStatus.Offline
        },
    )
}

/**
 * Keeps the size and order of existingDevices, replacing each entry with the first refreshed
 * device that matches it on the data plane; refreshed devices without an existing counterpart are
 * dropped unless existingDevices is empty.
 */
internal fun MainActivity.mergeClaimedDevicePresenceIntoAccountDevices(
    existingDevices: List<RegisteredLucyDevice>,
    refreshedDevices: List<RegisteredLucyDevice>,
): List<RegisteredLucyDevice> {
    if (existingDevices.isEmpty()) return refreshedDevices
    if (refreshedDevices.isEmpty()) return existingDevices
    return existingDevices.map { existing ->
        refreshedDevices.firstOrNull { updated ->
            updated.matchesRegisteredDeviceForDataPlane(existing)
        } ?: existing
    }
}

/**
 * Checks in order: already current, session present, device still in accountDevices, access
 * context resolvable, user center trusted; any failure shows a long toast and stops.
 */
fun MainActivity.selectAccountDeviceFromDeviceSheet(device: DeviceAccountRowState) {
    if (device.isCurrent) {
        return
    }
    val currentSession = session ?: run {
        showDeviceUnavailableMessage("登录后可切换设备。")
        return
    }
    val registered = accountDevices.firstOrNull { it.deviceId == device.id } ?: run {
        showDeviceUnavailableMessage("设备列表已刷新，请重新加载后再切换。")
        return
    }
    val accessContext = resolveAccountDeviceAccessContext(currentSession) ?: run {
        showDeviceUnavailableMessage("服务连接配置缺失，无法切换设备。")
        return
    }
    // Checked here even though the context itself resolved, because resolution does not test the
    // user-center URL.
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

/**
 * First online device in list order, else the first device, else null for an empty list.
 */
fun List<RegisteredLucyDevice>.preferredAccountDevice(
    nowMilliseconds: Long,
): RegisteredLucyDevice? {
    return firstOrNull { it.isOnlineAt(nowMilliseconds) }
        ?: firstOrNull()
}

/**
 * Same switch as the device sheet, but silent and tagged "device_unbound" for album sync.
 */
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

/**
 * Persists the new device first, then cancels jobs and empties per-device state from the previous
 * device, then restarts syncs, rendering and presence monitoring for the new one.
 */
fun MainActivity.selectRegisteredAccountDevice(
    registeredDevice: RegisteredLucyDevice,
    accessContext: AccountDeviceAccessContext,
    showToast: Boolean,
    albumSyncReason: String,
) {
    // Captured up front; model access is prepared only if a session exists.
    val currentSession = session
    // The previous claimed device is passed in alongside the registered entry.
    val nextClaimedDevice = registeredDevice.toClaimedLucyDevice(
        claimedDevice,
        System.currentTimeMillis(),
    )
    // Built while the old bootstrap is still stored, so same-device media and relay settings can
    // carry over before it is overwritten below.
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
    sessionStore.saveClaimedDevice(nextClaimedDevice)
    sessionStore.saveRuntimeBootstrap(nextBootstrap)
    sessionStore.saveLastSelectedDeviceId(accessContext.accountId, registeredDevice.deviceId)
    // Jobs are cancelled and their references nulled so a later start does not see a finished or
    // stale job from the old device.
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
    // Incremented rather than reset, so it differs from any value captured before the switch.
    deviceMediaThumbnailGeneration += 1L
    deviceMediaAssetsLoading = false
    deviceMediaAssetsError = null
    // Same pattern as the thumbnail generation counter: the request id moves on before the open
    // job is cancelled.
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
    // Renders the cleared state before terminal setup and album sync start.
    render()
    startEmergencyTerminalAutoSetupAfterDeviceClaimOrLocalPairing()
    startAlbumAutoSyncIfNeeded(albumSyncReason)
    if (currentSession != null) {
        prepareCephalonModelAccessAfterAuthentication(currentSession)
    }
    restartClaimedDevicePresenceMonitoring()
    // Only the device-sheet path asks for the toast; the unbind path stays silent.
    if (showToast) {
        Toast.makeText(this, "已切换到 ${nextClaimedDevice.effectiveDisplayName}", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Uses the long duration, unlike the short switch confirmation.
 */
fun MainActivity.showDeviceUnavailableMessage(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}
