package run.lucy.app

// Device-state helpers for MainActivity: reconciling loaded account devices, resolving the
// account access context, building runtime bootstraps for registered and claimed devices, and
// sanitizing or persisting the current device selection for a session.
fun MainActivity.reconcileLoadedAccountDevices(
    devices: List<RegisteredLucyDevice>,
    accessContext: AccountDeviceAccessContext,
    restoreSingleDeviceWhenUnbound: Boolean
) {
    // The stored last-selected device for this account guides which device is restored.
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
    // Both values must be present; a matched claim without a registered device changes nothing
    // unless marked stale.
    if (matchedDevice != null && registeredDevice != null) {
        claimedDevice = matchedDevice
        // The claim, selection and bootstrap are saved before the sync and polling steps below,
        // which read the current scope.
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
        setClaimedDevicePresenceStatus(
            if (registeredDevice.isOnlineAt(System.currentTimeMillis())) {
                ClaimedDevicePresenceStatus.Online
            } else {
                ClaimedDevicePresenceStatus.Offline
            },
        )
    } else if (reconciliation.shouldClearStaleClaimedDevice) {
        // The persisted bootstrap is cleared too, so a stale device is not restored on the next
        // launch.
        clearClaimedDeviceRuntimeState(clearPersistedRuntimeBootstrap = true)
    }
}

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
    // The header is used only if the raw access token is non-blank; otherwise there is no usable
    // context.
    val authToken = currentSession.authorizationHeader.takeIf { currentSession.accessToken.isNotBlank() }
        ?: return null
    // The session user id is preferred; the persisted account id is used only when the profile has
    // none.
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

fun runtimeBootstrapForRegisteredDevice(
    registeredDevice: RegisteredLucyDevice,
    accessContext: AccountDeviceAccessContext,
    existing: LucyRuntimeBootstrap?,
    requesterInstallId: String,
    defaultRelayUrls: List<String>,
    defaultRelayUrlsExplicitlyConfigured: Boolean,
): LucyRuntimeBootstrap {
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
            ?: existing?.relayUrls?.takeIf { it.isNotEmpty() }
            ?: defaultRelayUrls,
        relayUrlsExplicitlyConfigured = (
            existing?.relayUrlsExplicitlyConfigured
                ?: defaultRelayUrlsExplicitlyConfigured
            ),
        backendMode = existing?.backendMode?.takeIf(String::isNotBlank) ?: "gateway",
        disableSystemProxy = existing?.disableSystemProxy,
    )
}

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

fun runtimeBootstrapForClaimedDevice(
    claimedDevice: ClaimedLucyDevice,
    accessContext: AccountDeviceAccessContext,
    existing: LucyRuntimeBootstrap?,
    requesterInstallId: String,
    defaultRelayUrls: List<String>,
    defaultRelayUrlsExplicitlyConfigured: Boolean,
): LucyRuntimeBootstrap {
    // Unlike the registered-device path, only the control device id is matched here; a claimed
    // device carries no media id.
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

fun MainActivity.defaultPublicRelayUrls(): List<String> {
    // The value is split as a comma-separated list; blank entries are dropped, so an empty value
    // gives an empty list.
    return "http://control-plane.example:3340/"
        .split(',')
        .map(String::trim)
        .filter(String::isNotBlank)
}

fun MainActivity.sanitizePersistedDeviceStateForSession(
    currentSession: CephalonSession
) {
    val persistedBootstrap = sessionStore.loadRuntimeBootstrap()
    val persistedAccountId = persistedBootstrap?.accountId?.trim().orEmpty()
    // An unset persisted account id is kept; only a different account clears the device state.
    if (persistedAccountId.isNotEmpty() && persistedAccountId != currentSession.profile.userId) {
        clearClaimedDeviceRuntimeState(clearPersistedRuntimeBootstrap = true)
    }
}

fun MainActivity.persistCurrentDeviceSelectionForSession(
    currentSession: CephalonSession?
) {
    // Without a signed-in user id nothing is saved.
    val accountId = currentSession?.profile?.userId?.trim()?.takeIf { it.isNotEmpty() } ?: return
    // The in-memory claim is preferred over the persisted bootstrap; if neither has an id, nothing
    // is saved.
    val deviceId = claimedDevice?.controlDeviceId?.trim()?.takeIf { it.isNotEmpty() }
        ?: sessionStore.loadRuntimeBootstrap()?.controlDeviceId?.trim()?.takeIf { it.isNotEmpty() }
        ?: return
    sessionStore.saveLastSelectedDeviceId(accountId, deviceId)
}
