package run.lucy.app

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

fun MainActivity.formattedClaimedAt(claimedAtMilliseconds: Long): String {
    return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(claimedAtMilliseconds))
}

fun MainActivity.formattedDeviceLastSeen(lastSeenAtMilliseconds: Long): String {
    return "最近在线 ${formattedMediaAssetRelativeAge(lastSeenAtMilliseconds)}"
}

fun MainActivity.refreshAccountDevicesFromDeviceSheet() {
    // Refreshing from the device sheet never auto-selects a device, while the post-login path
    // does.
    refreshAccountDevices(restoreSingleDeviceWhenUnbound = false)
}

fun MainActivity.reconcileClaimedDeviceAfterAuthentication(authenticatedSession: CephalonSession) {
    refreshAccountDevices(authenticatedSession, restoreSingleDeviceWhenUnbound = true)
}

fun MainActivity.refreshAccountDevices(
    currentSession: CephalonSession? = session,
    restoreSingleDeviceWhenUnbound: Boolean,
) {
    if (currentSession == null) {
        accountDeviceRefreshJob?.cancel()
        accountDeviceRefreshJob = null
        // Bumping the generation also invalidates a job that has already passed its cancellation
        // point, so it cannot repopulate devices after sign-out.
        accountDeviceRefreshGeneration += 1
        accountDevices = emptyList()
        accountDevicesError = "登录后显示你的设备。"
        accountDevicesLoading = false
        refreshComposeChrome()
        return
    }
    sanitizePersistedDeviceStateForSession(currentSession)
    val accessContext = resolveAccountDeviceAccessContext(currentSession)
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

    accountDeviceRefreshJob?.cancel()
    // Bumping the generation before launching makes every earlier in-flight refresh fail
    // isCurrentAccountDeviceRefresh, so a slower older response can never overwrite this one's
    // results or loading flag.
    val refreshGeneration = accountDeviceRefreshGeneration + 1
    accountDeviceRefreshGeneration = refreshGeneration
    accountDevicesLoading = true
    accountDevicesError = null
    refreshComposeChrome()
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
            // The check runs after both network calls and before any state write, so results from
            // a superseded refresh or from a session that switched accounts meanwhile are dropped.
            if (!isCurrentAccountDeviceRefresh(accessContext, refreshGeneration)) return@launch
            accountDevices = withTerminalCapabilityOverride(controlEnrichedDevices)
            accountDevicesError = null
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
            // A failure from a superseded refresh must not wipe the device list or show an error
            // that belongs to a newer request.
            if (!isCurrentAccountDeviceRefresh(accessContext, refreshGeneration)) return@launch
            if (shouldExpireCephalonSession(error)) {
                expireAccountSession(error = error)
            } else {
                accountDevices = emptyList()
                accountDevicesError = userFacingDeviceBindingError(error)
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
    // Both conditions are required: a matching generation alone would still accept devices loaded
    // for a previous account if the session changed without a new refresh.
    return accountDeviceRefreshGeneration == refreshGeneration &&
        session?.profile?.userId == accessContext.accountId
}

suspend fun MainActivity.enrichAccountDevicesForDataPlane(
    devices: List<RegisteredLucyDevice>,
    accessContext: AccountDeviceAccessContext,
): List<RegisteredLucyDevice> {
    // Enrichment is best effort: any non-cancellation failure returns the account devices
    // unchanged so the list still loads.
    return try {
        if (devices.isEmpty()) return devices
        val controlPlaneClient = ControlPlaneClient(
            accessContext.controlBaseUrl,
            accessContext.authToken,
        )
        val controlPlaneDevices = controlPlaneClient.listDevices(
            accessContext.accountId,
        )
        // An empty control-plane list returns the input as is, skipping the merge for every
        // device.
        if (controlPlaneDevices.isEmpty()) return devices
        // Each account device takes the first matching control-plane device; with no match, null
        // is passed to the merge.
        devices.map { account ->
            val matchingControlDevice = controlPlaneDevices.firstOrNull { control ->
                matchesRegisteredDeviceForDataPlane(control, account)
            }
            mergeRegisteredDeviceForDataPlane(account, matchingControlDevice)
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so a cancelled refresh stops instead of continuing with
        // unenriched devices.
        throw error
    } catch (error: Throwable) {
        Log.w(
            "LucyDeviceMedia",
            "Control-plane device field enrichment failed for account=${accessContext.accountId}: ${error.message.orEmpty()}",
        )
        devices
    }
}
