package run.lucy.app

import android.widget.Toast
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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
    // Only one bind flow runs at a time; a new request cancels the previous one before replacing
    // bindJob.
    bindJob?.cancel()
    bindJob = activityScope.launch {
        setBusy(true)
        setStatus("正在发起端脑云领养任务…", false)
        try {
            adoptCloudDeviceInternal(currentSession, setStatus, onBound)
        } catch (error: Throwable) {
            // Coroutine cancellation must propagate, otherwise a superseded or cancelled bind
            // would be logged and shown to the user as a failure.
            if (error is CancellationException) {
                throw error
            }
            logBindingFlowError("端脑云领养失败：${error.message}", error)
            if (shouldExpireCephalonSession(error)) {
                expireAccountSession(this@adoptCloudDevice, throwable = error)
            }
            setStatus(userFacingDeviceBindingError(error), true)
        } finally {
            setBusy(false)
        }
    }
}

private suspend fun MainActivity.adoptCloudDeviceInternal(
    currentSession: CephalonSession,
    setStatus: (String, Boolean) -> Unit,
    onBound: suspend () -> Boolean,
) {
    val context = resolveAccountDeviceAccessContext(this@adoptCloudDeviceInternal, currentSession)
        ?: error("当前账号缺少可信 User Center 配置，无法开始云领养。")
    // The base URL is checked before the authorization header is handed to a client built for it.
    if (!isTrustedUserCenter(context.userCenterBaseUrl)) {
        error("当前账号的 User Center 地址不受信任，无法开始云领养。")
    }
    val client = UserCenterDeviceClient(context.userCenterBaseUrl, context.authorization)
    val connectResponse = client.connectLucyAppCloud()
    val missionId = connectResponse.bootstrapMissionId?.trim().orEmpty()
    if (missionId.isEmpty()) {
        throw IOException("端脑云领养响应缺少引导任务 ID。")
    }
    setStatus("等待云端容器完成设备接入…", false)
    val bindingStatus = waitForCloudDeviceBindingStatus(client, missionId)
    val deviceId = bindingStatus.deviceId?.trim().orEmpty()
    if (deviceId.isEmpty()) {
        throw IOException("端脑云设备已接入，但响应缺少设备 ID。")
    }
    val adoptedDevice = refreshAndFindCloudAdoptedDevice(
        activity = this@adoptCloudDeviceInternal,
        client = client,
        accountId = context.accountId,
        deviceId = deviceId,
    )
    // An in-flight account device refresh is cancelled so it cannot overwrite the adopted device
    // selection or the cleared loading and error state.
    accountDeviceRefreshJob?.cancel()
    accountDevicesError = null
    accountDevicesLoading = false
    selectRegisteredAccountDevice(
        activity = this@adoptCloudDeviceInternal,
        device = adoptedDevice,
        context = context,
        connectToEndpoint = false,
        source = "cloud_adopted",
    )
    syncChatRuntimeContext(this@adoptCloudDeviceInternal)
    refreshComposeChrome(this@adoptCloudDeviceInternal)
    // When onBound returns false, the device stays selected but no success toast or status is
    // shown.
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
    val deadline = System.currentTimeMillis() + 90_000L
    // The first status is fetched without delay, so an already bound mission returns at once.
    var lastStatus = client.fetchMissionDeviceBindingStatus(missionId)
    while (!lastStatus.isBound()) {
        // The deadline is checked only between polls, so the total wait can exceed 90 seconds by
        // one request plus up to 2 seconds.
        if (System.currentTimeMillis() >= deadline) {
            val waitingForDevice = if (lastStatus.isWaitingForDevice()) "，云端设备仍在初始化" else ""
            throw IOException("端脑云领养尚未完成$waitingForDevice，请稍后重试。")
        }
        delay(2_000)
        lastStatus = client.fetchMissionDeviceBindingStatus(missionId)
    }
    return lastStatus
}
