package run.lucy.app

import android.util.Log
import android.widget.Toast
import java.net.URI
import kotlinx.coroutines.launch

fun MainActivity.startEmergencyTerminalAutoSetupAfterDeviceClaimOrLocalPairing() {
    // Devices without shell terminal support skip auto-setup entirely.
    if (!bluetoothStore.supportsShellTerminal) return
    activityScope.launch {
        bluetoothStore.autoSetupEmergencyTerminalIfNeeded(
            authorization = currentBluetoothTerminalSetupAuthorization(),
        )
        // Refreshes the chrome after setup finishes, whether or not setup was needed.
        refreshComposeChrome()
    }
}

fun MainActivity.currentBluetoothTerminalSetupAuthorization(): LucyBluetoothEmergencyTerminalSetupAuthorization {
    // A blank or whitespace-only user id counts as no authenticated user.
    val userId = session?.profile?.userId?.trim()?.takeIf { it.isNotEmpty() }
    val boundDevice = claimedDevice
    // With no claimed device, setup may use the local onboarding session and no device ids are
    // bound. Once a device is claimed, only its channel and control ids are accepted.
    return if (boundDevice == null) {
        LucyBluetoothEmergencyTerminalSetupAuthorization(
            canUseLocalOnboardingSession = true,
            authenticatedUserId = userId,
            boundDeviceIds = emptySet(),
        )
    } else {
        LucyBluetoothEmergencyTerminalSetupAuthorization(
            canUseLocalOnboardingSession = false,
            authenticatedUserId = userId,
            boundDeviceIds = setOf(
                boundDevice.channelDeviceId,
                boundDevice.controlDeviceId,
            ),
        )
    }
}

fun MainActivity.isTrustedControlPlane(rawUrl: String): Boolean {
    // A malformed URL, a scheme other than https (case-insensitive), or a URL without a host is
    // rejected. Hosts must match exactly, so subdomains do not pass.
    val uri = runCatching { URI(rawUrl) }.getOrNull() ?: return false
    if (!uri.scheme.equals("https", ignoreCase = true)) return false
    val host = uri.host?.lowercase() ?: return false
    return host == "control-plane.example" || host == "staging.accounts.example"
}

fun MainActivity.isTrustedUserCenter(rawUrl: String): Boolean {
    val uri = runCatching { URI(rawUrl) }.getOrNull() ?: return false
    if (!uri.scheme.equals("https", ignoreCase = true)) return false
    val host = uri.host?.lowercase() ?: return false
    return host == "staging.accounts.example" || host == "accounts.example"
}

fun MainActivity.signOut() {
    transitionToAuthGate(removeCurrentSavedAccount = true)
}

/**
 * Clears any earlier login status so the add-account form opens without a stale message.
 */
fun MainActivity.addCephalonAccountFromSettings() {
    loginInitialStatus = null
    addAccountAuthVisible = true
    render()
}

fun MainActivity.dismissAddCephalonAccountFromSettings() {
    // 它只退出临时添加账号的登录输入态；禁止在这里释放当前账号保存凭据。
    loginJob?.cancel()
    loginJob = null
    addAccountAuthVisible = false
    loginInitialStatus = null
    render()
}

fun MainActivity.transitionToAuthGate(removeCurrentSavedAccount: Boolean) {
    // This must run before session is set to null below, because it reads the device selection of
    // the session being left.
    persistCurrentDeviceSelectionForSession(session)
    pauseClaimedDevicePresenceMonitoring()
    setClaimedDevicePresenceStatus(ClaimedDevicePresenceStatus.Unknown)
    cancelSendJobs()
    // 清空登录态时只停止本地传输。
    uploadJob?.cancel()
    cancelComposerUploadJobs()
    accountDeviceRefreshJob?.cancel()
    accountDeviceRefreshJob = null
    // Bumping the generation lets a device refresh that finishes after cancellation see a mismatch
    // and drop its result, so a stale device list cannot repopulate the cleared account.
    accountDeviceRefreshGeneration += 1
    slashCommandCatalogRefreshJob?.cancel()
    slashCommandCatalogRefreshJob = null
    dynamicSlashCommands = emptyList()
    stopForegroundDurableInboxPolling()
    albumSyncJob?.cancel()
    albumSyncJob = null
    // 结束会话时先丢弃正在进行的录音。
    discardAudioRecording()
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
    loginInitialStatus = null
    render()
}

fun MainActivity.expireAccountSession(
    source: String = inferredCephalonSessionExpirationSource(),
    cause: Throwable? = null,
) {
    // 会话过期时清空账号登录态，并提示用户重新登录。
    Log.w(
        "LucySession",
        "清理账号登录态：source=$source${cause.cephalonSessionExpirationLogSuffix()}",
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
    // The generation bump makes a device refresh still in flight discard its result after expiry.
    accountDeviceRefreshGeneration += 1
    slashCommandCatalogRefreshJob?.cancel()
    slashCommandCatalogRefreshJob = null
    dynamicSlashCommands = emptyList()
    stopForegroundDurableInboxPolling()
    // 认证过期时先丢弃正在进行的录音。
    discardAudioRecording()
    settingsState.close()
    addAccountAuthVisible = false
    // Unlike transitionToAuthGate, expiry always removes the current saved account.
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
    // The pair's second value marks this status for the login screen; it is set before render so
    // the login gate shows it.
    loginInitialStatus = "登录状态已过期，请重新登录。" to true
    Toast.makeText(this, "登录状态已过期，请重新登录。", Toast.LENGTH_LONG).show()
    render()
}

private fun Throwable?.cephalonSessionExpirationLogSuffix(): String {
    return this?.let { " ${sessionSafeLogSummary(it)}" }.orEmpty()
}

// 从调用栈中找出第一个触发过期处理的应用内调用方。
private fun inferredCephalonSessionExpirationSource(): String {
    // Walks the current thread's stack and returns the first frame in run.lucy.app that is neither
    // expireAccountSession nor this helper, formatted as "MainActivity.onAuthError:123" (simple
    // class name, method, line). Returns "unknown" when no such frame exists.
    return Thread.currentThread().stackTrace
        .firstOrNull { frame ->
            frame.className.startsWith("run.lucy.app.") &&
                !frame.methodName.startsWith("expireAccountSession") &&
                frame.methodName != "inferredCephalonSessionExpirationSource"
        }
        ?.let { frame -> "${frame.className.substringAfterLast('.')}.${frame.methodName}:${frame.lineNumber}" }
        ?: "unknown"
}
