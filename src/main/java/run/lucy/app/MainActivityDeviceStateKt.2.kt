package run.lucy.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Device-state helpers for MainActivity as top-level functions: relay labels, the media data plane client,
// device info and app state resets, transport path tracking, and resolving the connectable registered device
// for a claimed device.
private fun relayConfigurationLabel(relayUrls: List<String>): String {
    // Blank or whitespace-only entries are not counted, so a list of only blanks is labelled as
    // unconfigured.
    val count = relayUrls.count { it.trim().isNotEmpty() }
    return if (count > 0) "$count 个" else "未配置"
}

internal fun MainActivity.currentMediaDataPlaneClient(): MediaDataPlaneClient =
    MediaDataPlaneClient(
        forceP2POnly = sessionStore.loadForceP2POnly(),
        onPathChanged = { path ->
            activityScope.launch {
                recordDeviceTransportPath(path)
            }
        },
    )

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
    // App and terminal capability state is cleared along with device info so nothing from the
    // previous device survives.
    resetDeviceAppsRuntimeState()
}

internal fun MainActivity.recordDeviceTransportPath(path: AndroidRealtimePath) {
    // Repeated reports of the same path return early, skipping the chat context sync and chrome
    // refresh.
    if (deviceTransportPath == path) return
    deviceTransportPath = path
    syncChatRuntimeContext()
    refreshComposeChrome()
}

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
    // A bootstrap with no account id fails before any network call.
    val bootstrapAccountId = bootstrap.accountId
        ?: throw HermesTransportUnavailableException("设备连接配置里的账号关联缺失，请重新导入设备激活链接。")
    val registered = currentConnectableRegisteredDevice(device, bootstrapAccountId)
    val target = currentHermesConnectionTargetForRegisteredDevice(
        device = registered,
        bootstrap = bootstrap,
        unavailableMessage = "绑定设备 ${device.effectiveDisplayName} 当前不可连接。",
        transportUnavailableMessage = "设备数据面需要可用的 iroh 数据面；当前没有可用的 P2P/Relay 链路。",
    )
    // The resolved target must belong to the same account as the bootstrap; a mismatch is treated
    // like a missing account link rather than connecting across accounts.
    if (target.intent.accountId != bootstrapAccountId) {
        throw HermesTransportUnavailableException("设备连接配置里的账号关联缺失，请重新导入设备激活链接。")
    }
    val deviceId = mediaDataPlaneDeviceId(registered, target.intent.deviceId, bootstrap)
    return DeviceDataPlaneTarget(
        intent = target.intent,
        relayUrls = target.relayUrls,
        accountId = target.intent.accountId,
        deviceId = deviceId,
    )
}

internal suspend fun MainActivity.currentConnectableRegisteredDevice(
    device: ClaimedLucyDevice,
    accountId: String,
): RegisteredLucyDevice {
    val currentSession = session
        ?: throw HermesTransportUnavailableException("请先登录 Lucy 账户，再使用设备数据面。")
    val userCenter = resolveAccountDeviceAccessContext(currentSession)
        ?: throw HermesTransportUnavailableException("设备连接配置里的服务连接缺失，请重新导入设备激活链接。")
    // The session's account must equal the bootstrap account before any device listing is
    // requested.
    if (userCenter.accountId != accountId) {
        throw HermesTransportUnavailableException("设备连接配置里的账号关联缺失，请重新导入设备激活链接。")
    }
    if (!isTrustedUserCenter(userCenter.userCenterBaseUrl)) {
        throw HermesTransportUnavailableException("设备绑定服务不受信任。")
    }
    val client = UserCenterDeviceClient(userCenter.userCenterBaseUrl, userCenter.authorization)
    val devices = client.listCurrentUserDevices(accountId)
    val enrichedDevices = enrichAccountDevicesForDataPlane(devices, userCenter)
    // Published on the main dispatcher because the caller may be running elsewhere; the device
    // list is refreshed and the error cleared before the match below, so even a failed match
    // leaves the fresh list in place.
    withContext(Dispatchers.Main) {
        accountDevices = enrichedDevices
        accountDevicesError = null
        syncChatRuntimeContext()
    }
    val registered = enrichedDevices.find { it.matchesClaimedDevice(device) }
        ?: throw HermesTransportUnavailableException("绑定设备 ${device.effectiveDisplayName} 当前不可连接。")
    // A matching device is rejected unless it reports online at the current wall-clock time, so a
    // listed but offline device fails with the same message as an absent one.
    if (!registered.isOnlineAt(System.currentTimeMillis())) {
        throw HermesTransportUnavailableException("绑定设备 ${device.effectiveDisplayName} 当前不可连接。")
    }
    return registered
}
