/*
 * Extension functions on MainActivity that attach a device to the signed-in account and tear
 * account state down again. A device is attached either from a scanned or pasted activation value
 * or through cloud adoption. Both binding paths cancel the previous bindJob, run in activityScope,
 * and pass busy and status changes to caller callbacks. They rethrow cancellation and turn other
 * failures into a status message, expiring the session first when the error calls for it.
 * transitionToAuthGate and expireAccountSession cancel nearly the same background jobs and clear
 * the same session, device and store state. Every User Center and control-plane URL is checked
 * against an https host list before use.
 */
@file:JvmName("MainActivityAuthDeviceBindingKt")
@file:JvmMultifileClass

package run.lucy.app

import android.widget.Toast
import kotlinx.coroutines.launch
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import android.util.Log
import java.net.URI

/**
 * Needs a signed-in session; without one it only sets an error status and returns, so setBusy is
 * never called. Inside the job, setBusy(true) is paired with setBusy(false) in finally, so busy
 * clears on success, failure and cancellation alike.
 */
fun MainActivity.bindDevice(
    rawActivationValue: String,
    setBusy: (Boolean) -> Unit,
    setStatus: (String, Boolean) -> Unit,
    onBound: suspend () -> Boolean,
) {
    logBindingFlowInfo("绑定账号 MainActivity.bindDevice 入口：raw_activation_length=${rawActivationValue.length} has_session=${session != null}")
    val currentSession = session ?: run {
        logBindingFlowWarning("绑定账号 MainActivity.bindDevice 阻止：未登录。")
        setStatus("请先登录 Lucy 账户，再扫码或粘贴绑定链接。", true)
        return
    }
    // bindDevice and adoptCloudDevice share bindJob, so starting either one cancels any bind or
    // adoption still running.
    bindJob?.cancel()
    bindJob = activityScope.launch {
        setBusy(true)
        setStatus("正在绑定设备", false)
        try {
            // A malformed activation value throws here and reaches the catch below, which shows
            // userFacingDeviceBindingError instead of crashing the scope.
            val payload = LucyCdiBindPayload.parse(rawActivationValue)
            logBindingFlowInfo(
                "绑定账号链接解析成功：cdi=${payload.cdi} device_type=${payload.deviceType} " +
                    "control_device_id=${payload.controlDeviceId} display_name=${payload.deviceDisplayName} " +
                    "user_center_base_url=${payload.userCenterBaseUrl}",
            )
            // The client that carries the session's authorization header is built only after this
            // check, so an activation value naming an unlisted host fails before any request.
            if (!isTrustedUserCenter(payload.userCenterBaseUrl)) {
                logBindingFlowError("绑定账号链接校验失败：User Center 地址不受信任 ${payload.userCenterBaseUrl}")
                error("设备绑定链接里的 User Center 地址不受信任。")
            }
            val client = UserCenterDeviceClient(
                baseUrl = payload.userCenterBaseUrl,
                authorization = currentSession.authorizationHeader,
            )
            // The payload is stamped with this install's requester id; the result carries
            // claimedDevice, an optional registeredDevice and the account's full devices list.
            val bindResult = client.bindDeviceAndConfirm(
                payload = payload.withOwnerInstallId(requesterInstallId()),
                accountId = currentSession.profile.userId,
            )
            val claimed = bindResult.claimedDevice
            logBindingFlowInfo(
                "绑定账号接口返回成功：claimed_control_device_id=${claimed.controlDeviceId} " +
                    "claimed_channel_device_id=${claimed.channelDeviceId} " +
                    "display_name=${claimed.effectiveDisplayName} " +
                    "registered_device_id=${bindResult.registeredDevice?.deviceId} account_devices_count=${bindResult.devices.size}",
            )
            // The configured control plane is only used when it is non-blank and trusted.
            val controlBaseUrl = "https://control-plane.example/"
                .takeIf { it.isNotBlank() && isTrustedControlPlane(it) }
                ?: error("当前 App 缺少可信 Control Plane 配置，无法保存设备连接配置。")
            // Pairs the User Center taken from the payload with the control plane and credentials
            // from the current session.
            val nextAccessContext = AccountDeviceAccessContext(
                userCenterBaseUrl = payload.userCenterBaseUrl,
                controlBaseUrl = controlBaseUrl,
                authorization = currentSession.authorizationHeader,
                authToken = currentSession.accessToken,
                accountId = currentSession.profile.userId,
            )
            // Both store writes happen before the in-memory claimedDevice changes. The runtime
            // bootstrap is built from registeredDevice when the server returned one, otherwise
            // from the claimed device.
            sessionStore.saveClaimedDevice(claimed)
            sessionStore.saveRuntimeBootstrap(
                bindResult.registeredDevice?.let { runtimeBootstrapForRegisteredDevice(it, nextAccessContext) }
                    ?: runtimeBootstrapForClaimedDevice(claimed, nextAccessContext),
            )
            // Cancelled before accountDevices is assigned from bindResult below.
            accountDeviceRefreshJob?.cancel()
            clearDeviceTerminalCapabilityOverride()
            claimedDevice = claimed
            // Only a returned registeredDevice that is online at the current time gives Online; a
            // null registeredDevice or an offline one both give Unknown.
            setClaimedDevicePresenceStatus(
                if (bindResult.registeredDevice?.isOnlineAt(System.currentTimeMillis()) == true) {
                    ClaimedDevicePresenceStatus.Online
                } else {
                    ClaimedDevicePresenceStatus.Unknown
                },
            )
            // The remembered selection prefers the registered deviceId and falls back to the
            // claimed controlDeviceId.
            sessionStore.saveLastSelectedDeviceId(
                currentSession.profile.userId,
                bindResult.registeredDevice?.deviceId ?: claimed.controlDeviceId,
            )
            accountDevices = bindResult.devices
            accountDevicesLoading = false
            accountDevicesError = null
            albumSyncStatus = null
            // When onBound returns false, the device is already saved and selected, but the toast,
            // success status and all follow-up syncs are skipped; finally still clears busy.
            val completed = onBound()
            if (!completed) {
                logBindingFlowWarning("绑定账号 User Center 已保存，但全流程成功被后续确认步骤阻止。")
                render()
                return@launch
            }
            Toast.makeText(this@bindDevice, boundDeviceStatusCopy(claimed.effectiveDisplayName), Toast.LENGTH_LONG).show()
            setStatus("设备绑定成功。", false)
            logBindingFlowInfo("绑定账号本地保存成功：control_device_id=${claimed.controlDeviceId} channel_device_id=${claimed.channelDeviceId}")
            // Follow-ups run only after a confirmed bind: chat cache, slash commands, inbox sync
            // and polling, then a render before the terminal setup, album sync, model access and
            // device-list refresh.
            reloadChatThreadCacheForCurrentScope()
            refreshHermesSlashCommandCatalog("device_bound")
            scheduleDurableInboxSync("device_bound")
            startForegroundDurableInboxPolling()
            render()
            startEmergencyTerminalAutoSetupAfterDeviceClaimOrLocalPairing()
            startAlbumAutoSyncIfNeeded("device_bound")
            prepareCephalonModelAccessAfterAuthentication(currentSession)
            refreshAccountDevices(currentSession, restoreSingleDeviceWhenUnbound = false)
            restartClaimedDevicePresenceMonitoring(refreshImmediately = false)
        } catch (t: Throwable) {
            // Cancellation, for example from a newer bindJob, is rethrown so it is neither logged
            // as a failure nor shown to the user.
            if (t is CancellationException) {
                throw t
            }
            logBindingFlowError("绑定账号 MainActivity.bindDevice 失败：${t.message}", t)
            // Both branches show the same message; the expiring branch first clears the whole
            // session through expireAccountSession.
            if (t.shouldExpireCephalonSession()) {
                logBindingFlowWarning("绑定账号失败导致会话过期处理：${t.message}")
                expireAccountSession(error = t)
                setStatus(t.userFacingDeviceBindingError(), true)
            } else {
                setStatus(t.userFacingDeviceBindingError(), true)
            }
        } finally {
            setBusy(false)
        }
    }
}

/**
 * Same guard, job handling and error path as bindDevice, except the status is set once after the
 * optional session expiry.
 */
fun MainActivity.adoptCloudDevice(
    setBusy: (Boolean) -> Unit,
    setStatus: (String, Boolean) -> Unit,
    onBound: suspend () -> Boolean,
) {
    val currentSession = session
    if (currentSession == null) {
        setStatus("请先登录 Lucy 账户，再开始云领养。", true)
        return
    }
    bindJob?.cancel()
    bindJob = activityScope.launch {
        setBusy(true)
        setStatus("正在发起端脑云领养任务…", false)
        try {
            adoptCloudDeviceInternal(currentSession, setStatus, onBound)
        } catch (error: Throwable) {
            if (error is CancellationException) {
                throw error
            }
            logBindingFlowError("端脑云领养失败：${error.message}", error)
            if (error.shouldExpireCephalonSession()) {
                expireAccountSession(error = error)
            }
            setStatus(error.userFacingDeviceBindingError(), true)
        } finally {
            setBusy(false)
        }
    }
}

/**
 * Reads the User Center from the account's resolved access context instead of a payload. It then
 * starts the cloud connection, waits for the mission to bind, finds the device in the refreshed
 * list and selects it.
 */
private suspend fun MainActivity.adoptCloudDeviceInternal(
    currentSession: CephalonSession,
    setStatus: (String, Boolean) -> Unit,
    onBound: suspend () -> Boolean,
) {
    val context = resolveAccountDeviceAccessContext(currentSession)
        ?: error("当前账号缺少可信 User Center 配置，无法开始云领养。")
    if (!isTrustedUserCenter(context.userCenterBaseUrl)) {
        error("当前账号的 User Center 地址不受信任，无法开始云领养。")
    }
    val client = UserCenterDeviceClient(context.userCenterBaseUrl, context.authorization)
    val connectResponse = client.connectLucyAppCloud()
    // A null, empty or whitespace-only mission id all count as missing and end the adoption with
    // an IOException.
    val missionId = connectResponse.bootstrapMissionId?.trim().orEmpty()
    if (missionId.isEmpty()) {
        throw IOException("端脑云领养响应缺少引导任务 ID。")
    }
    setStatus("等待云端容器完成设备接入…", false)
    // Can suspend for about 90 seconds and throws IOException if the mission is still unbound by
    // then.
    val bindingStatus = waitForCloudDeviceBindingStatus(client, missionId)
    // As with the mission id, a blank device id is rejected even though the binding reported
    // success.
    val deviceId = bindingStatus.deviceId?.trim().orEmpty()
    if (deviceId.isEmpty()) {
        throw IOException("端脑云设备已接入，但响应缺少设备 ID。")
    }
    val adoptedDevice = refreshAndFindCloudAdoptedDevice(
        client = client,
        accountId = context.accountId,
        deviceId = deviceId,
    )
    accountDeviceRefreshJob?.cancel()
    accountDevicesError = null
    accountDevicesLoading = false
    // No toast here, because the adoption toast below is shown only after onBound confirms.
    selectRegisteredAccountDevice(
        registeredDevice = adoptedDevice,
        accessContext = context,
        showToast = false,
        albumSyncReason = "cloud_adopted",
    )
    syncChatRuntimeContext()
    refreshComposeChrome()
    // On false the new device stays selected, but no toast or success status is shown.
    if (!onBound()) return
    val adoptedClaimedDevice = adoptedDevice.toClaimedLucyDevice(claimedDevice, System.currentTimeMillis())
    Toast.makeText(
        this@adoptCloudDeviceInternal,
        "云领养完成，已切换到 ${adoptedClaimedDevice.effectiveDisplayName}",
        Toast.LENGTH_LONG,
    ).show()
    setStatus("云领养完成。", false)
}

// Polls the bootstrap mission every 2 seconds for up to 90 seconds until the device is bound.
private suspend fun waitForCloudDeviceBindingStatus(
    client: UserCenterDeviceClient,
    missionId: String,
): MissionDeviceBindingStatus {
    // The first status fetch happens immediately. If the mission binds after 5 seconds, fetches at
    // about 0, 2, 4 and 6 seconds return on the fourth.
    val deadline = System.currentTimeMillis() + 90_000L
    var lastStatus = client.fetchMissionDeviceBindingStatus(missionId)
    while (!lastStatus.isBound) {
        // The deadline is checked only before each 2-second sleep, so the final fetch can land a
        // little past 90 seconds plus request time.
        if (System.currentTimeMillis() >= deadline) {
            // The message adds a still-initialising hint only when the last status reported it was
            // waiting for the device.
            val waitingForDevice = if (lastStatus.isWaitingForDevice) "，云端设备仍在初始化" else ""
            throw IOException("端脑云领养尚未完成$waitingForDevice，请稍后重试。")
        }
        delay(2_000)
        lastStatus = client.fetchMissionDeviceBindingStatus(missionId)
    }
    return lastStatus
}

/**
 * Runs in activityScope rather than bindJob, so a later bind does not cancel it; it is skipped
 * entirely when the Bluetooth store has no shell terminal support.
 */
fun MainActivity.startEmergencyTerminalAutoSetupAfterDeviceClaimOrLocalPairing() {
    if (!bluetoothStore.supportsShellTerminal) return
    activityScope.launch {
        bluetoothStore.autoSetupEmergencyTerminalIfNeeded(
            authorization = currentBluetoothTerminalSetupAuthorization(),
        )
        refreshComposeChrome()
    }
}

fun MainActivity.currentBluetoothTerminalSetupAuthorization(): LucyBluetoothEmergencyTerminalSetupAuthorization {
    // A missing or blank user id becomes null rather than an empty string.
    val userId = session?.profile?.userId?.trim()?.takeIf { it.isNotEmpty() }
    val boundDevice = claimedDevice
    // With no claimed device, setup requires local pairing and allows no device ids. With one,
    // both its channel and control ids are allowed.
    return if (boundDevice == null) {
        LucyBluetoothEmergencyTerminalSetupAuthorization(
            requiresLocalPairing = true,
            requiredUserID = userId,
            allowedDeviceIDs = emptySet(),
        )
    } else {
        LucyBluetoothEmergencyTerminalSetupAuthorization(
            requiresLocalPairing = false,
            requiredUserID = userId,
            allowedDeviceIDs = setOf(
                boundDevice.channelDeviceId,
                boundDevice.controlDeviceId,
            ),
        )
    }
}

/**
 * An unparsable URL, a non-https or missing scheme, or a missing host all give false. The host
 * must match exactly, case-insensitively, so subdomains fail while port and path are not checked.
 */
fun MainActivity.isTrustedControlPlane(rawUrl: String): Boolean {
    val uri = runCatching { URI(rawUrl) }.getOrNull() ?: return false
    if (!uri.scheme.equals("https", ignoreCase = true)) return false
    val host = uri.host?.lowercase() ?: return false
    return host == "control-plane.example" || host == "staging.accounts.example"
}

/**
 * Same rules as isTrustedControlPlane with its own host list; one staging host appears in both
 * lists.
 */
fun MainActivity.isTrustedUserCenter(rawUrl: String): Boolean {
    val uri = runCatching { URI(rawUrl) }.getOrNull() ?: return false
    if (!uri.scheme.equals("https", ignoreCase = true)) return false
    val host = uri.host?.lowercase() ?: return false
    return host == "staging.accounts.example" || host == "accounts.example"
}

fun MainActivity.signOut() {
    // Signing out also removes the current account from the saved accounts.
    transitionToAuthGate(removeCurrentSavedAccount = true)
}

fun MainActivity.addCephalonAccountFromSettings() {
    // Clears any earlier login message before showing the add-account sign-in on the next render.
    loginInitialStatus = null
    addAccountAuthVisible = true
    render()
}

fun MainActivity.dismissAddCephalonAccountFromSettings() {
    // 它只退出临时添加账号的登录输入态；禁止在这里释放当前账号保存凭据。
    loginJob?.cancel()
    // Nulled after cancel so the dismissed login attempt can no longer be referenced as the active
    // one.
    loginJob = null
    addAccountAuthVisible = false
    loginInitialStatus = null
    render()
}

fun MainActivity.transitionToAuthGate(removeCurrentSavedAccount: Boolean) {
    // Must run while session is still set, because the selection is stored for that session before
    // it is cleared below.
    persistCurrentDeviceSelectionForSession(session)
    pauseClaimedDevicePresenceMonitoring()
    setClaimedDevicePresenceStatus(ClaimedDevicePresenceStatus.Unknown)
    cancelSendJobs()
    // 清空登录态时只停止本地传输。
    uploadJob?.cancel()
    cancelComposerUploadJobs()
    accountDeviceRefreshJob?.cancel()
    accountDeviceRefreshJob = null
    // The refresh generation is bumped together with cancelling the refresh job.
    accountDeviceRefreshGeneration += 1
    slashCommandCatalogRefreshJob?.cancel()
    slashCommandCatalogRefreshJob = null
    dynamicSlashCommands = emptyList()
    stopForegroundDurableInboxPolling()
    albumSyncJob?.cancel()
    albumSyncJob = null
    // 结束会话时先丢弃正在进行的录音。
    discardAudioRecording()
    // When removeCurrentSavedAccount is false, the saved account entry is kept while the active
    // session is still cleared.
    sessionStore.clearCephalonSession(removeCurrentSavedAccount = removeCurrentSavedAccount)
    settingsState.close()
    addAccountAuthVisible = false
    session = null
    claimedDevice = null
    accountDevices = emptyList()
    accountDevicesLoading = false
    accountDevicesError = null
    resetBluetoothBindingRuntimeForAccountChange()
    albumSyncStatus = null
    resetDeviceInfoRuntimeState()
    sessionStore.clearClaimedDevice()
    sessionStore.clearRuntimeBootstrap()
    clearPendingModelProvisioningState()
    clearPlatformProvisioningRuntimeState()
    reloadChatThreadCacheForCurrentScope()
    // Unlike expireAccountSession, no login message or toast is set, so the auth gate opens
    // without a notice.
    loginInitialStatus = null
    render()
}

/**
 * The default source is read from the call stack at call time. Unlike transitionToAuthGate, this
 * also cancels model provisioning and always removes the current saved account.
 */
fun MainActivity.expireAccountSession(
    source: String = inferredCephalonSessionExpirationSource(),
    error: Throwable? = null,
) {
    // 会话过期时清空账号登录态，并提示用户重新登录。
    Log.w(
        "LucySession",
        "清理账号登录态：source=$source${error.cephalonSessionExpirationLogSuffix()}",
    )
    // 清空 session 前先保存当前设备选择。
    persistCurrentDeviceSelectionForSession(session)
    // 登录过期时立即停止设备在线状态监测。
    pauseClaimedDevicePresenceMonitoring()
    setClaimedDevicePresenceStatus(ClaimedDevicePresenceStatus.Unknown)
    cancelSendJobs()
    // 清空登录态时只停止本地传输。
    uploadJob?.cancel()
    cancelComposerUploadJobs()
    modelProvisioningJob?.cancel()
    albumSyncJob?.cancel()
    albumSyncJob = null
    modelProvisioningJob = null
    accountDeviceRefreshJob?.cancel()
    accountDeviceRefreshJob = null
    accountDeviceRefreshGeneration += 1
    slashCommandCatalogRefreshJob?.cancel()
    slashCommandCatalogRefreshJob = null
    dynamicSlashCommands = emptyList()
    stopForegroundDurableInboxPolling()
    // 认证过期时先丢弃正在进行的录音。
    discardAudioRecording()
    settingsState.close()
    addAccountAuthVisible = false
    sessionStore.clearCephalonSession(removeCurrentSavedAccount = true)
    session = null
    claimedDevice = null
    accountDevices = emptyList()
    accountDevicesLoading = false
    accountDevicesError = null
    resetBluetoothBindingRuntimeForAccountChange()
    albumSyncStatus = null
    resetDeviceInfoRuntimeState()
    sessionStore.clearClaimedDevice()
    sessionStore.clearRuntimeBootstrap()
    clearPendingModelProvisioningState()
    clearPlatformProvisioningRuntimeState()
    reloadChatThreadCacheForCurrentScope()
    // Kept as a message-and-error pair so the login screen can show the reason after the render
    // below.
    loginInitialStatus = "登录状态已过期，请重新登录。" to true
    Toast.makeText(this, "登录状态已过期，请重新登录。", Toast.LENGTH_LONG).show()
    render()
}

private fun Throwable?.cephalonSessionExpirationLogSuffix(): String {
    // A null error gives an empty suffix; otherwise the summary is added after one space.
    return this?.let { " ${it.sessionSafeLogSummary()}" }.orEmpty()
}

// 从调用栈中找出第一个触发过期处理的应用内调用方。
private fun inferredCephalonSessionExpirationSource(): String {
    return Thread.currentThread().stackTrace
        .firstOrNull { frame ->
            frame.className.startsWith("run.lucy.app.") &&
                !frame.methodName.startsWith("expireAccountSession") &&
                frame.methodName != "inferredCephalonSessionExpirationSource"
        }
        ?.let { frame -> "${frame.className.substringAfterLast('.')}.${frame.methodName}:${frame.lineNumber}" }
        ?: "unknown"
}
