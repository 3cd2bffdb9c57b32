package run.lucy.app

import android.widget.Toast
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import run.lucy.app.ui.device.DeviceAccountRowState

// Device binding helpers that work on the account device list: refreshing it to find the
// cloud-adopted device, matching a device by id, saving the claimed device's name or Wi-Fi
// recovery secret, and unbinding a device.
private suspend fun MainActivity.refreshAndFindCloudAdoptedDevice(
    client: UserCenterDeviceClient,
    accountId: String,
    deviceId: String,
): RegisteredLucyDevice {
    // Polls up to 4 times, 2 s apart, so a device that was just adopted in the cloud gets about 6
    // s to show up in the account list before this gives up.
    repeat(4) { attempt ->
        val tree = client.listCurrentUserDevices(accountId)
        // Each poll publishes the fresh list and clears the loading and error state, so the UI
        // shows the latest tree even when the device is still missing.
        accountDevices = tree
        accountDevicesLoading = false
        accountDevicesError = null
        val found = tree.firstOrNull { it.matchesCloudAdoptedDeviceId(deviceId) }
        if (found != null) {
            return found
        }
        // No delay after the last attempt; the exception is thrown straight away.
        if (attempt + 1 < 4) {
            delay(2000L)
        }
    }
    throw IOException(
        "端脑云设备已完成云端接入，但账号设备列表暂未返回该设备。请稍后刷新设备列表。",
    )
}

private fun RegisteredLucyDevice.matchesCloudAdoptedDeviceId(deviceId: String): Boolean {
    // A blank id matches nothing, so it cannot match a device whose optional ids are empty.
    val expected = deviceId.trim().ifEmpty { return false }
    // The cloud may report the adopted id as the primary id, the channel id, the cdi or the media
    // id, so all four are compared after trimming.
    return this.deviceId == expected ||
        channelDeviceId?.trim() == expected ||
        cdi?.trim() == expected ||
        mediaDeviceId?.trim() == expected
}

fun MainActivity.saveClaimedDeviceNameFromDeviceSheet(name: String) {
    val device = claimedDevice ?: return
    val trimmed = name.trim()
    // A blank name is ignored and not saved.
    if (trimmed.isBlank()) return
    val updated = device.copy(name = trimmed)
    claimedDevice = updated
    sessionStore.saveClaimedDevice(updated)
    syncChatRuntimeContext()
    refreshComposeChrome()
    Toast.makeText(this, "已保存设备名称", Toast.LENGTH_SHORT).show()
}

fun MainActivity.saveWiFiRecoverySecretFromDeviceSheet(secret: String) {
    val device = claimedDevice ?: return
    val trimmed = secret.trim().ifEmpty { null } ?: return
    // An unchanged secret skips the store write and the UI refresh.
    if (device.wifiRecoverySecret == trimmed) return
    val updated = device.withWiFiRecoverySecret(trimmed)
    claimedDevice = updated
    sessionStore.saveClaimedDevice(updated)
    syncChatRuntimeContext()
    refreshComposeChrome()
}

fun MainActivity.unbindClaimedDeviceFromDeviceSheet(
    device: DeviceAccountRowState,
    setBusy: (Boolean) -> Unit,
    setStatus: (String, Boolean) -> Unit,
    onUnbound: () -> Unit,
) {
    val activeSession = session
    if (activeSession == null) {
        setStatus("请先登录 Lucy 账户，再解除绑定设备。", true)
        return
    }
    val routing = resolveAccountDeviceAccessContext(activeSession)
    if (routing == null || !isTrustedUserCenter(routing.userCenterBaseUrl)) {
        setStatus("当前账号缺少可信 User Center 配置，无法解除绑定设备。", true)
        return
    }
    // The row is looked up again in the current list; if the list changed under the sheet, the
    // unbind is refused rather than sent for a stale id.
    val registeredDevice = accountDevices.firstOrNull { it.deviceId == device.id }
    if (registeredDevice == null) {
        setStatus("设备列表已刷新，请重新加载后再解除绑定。", true)
        return
    }
    activityScope.launch {
        setBusy(true)
        setStatus("正在解除 ${device.title} 的绑定…", false)
        try {
            try {
                val deviceClient = UserCenterDeviceClient(
                    baseUrl = routing.userCenterBaseUrl,
                    authorization = routing.authorization,
                )
                deviceClient.unbindDevice(registeredDevice.deviceId)
                val wasSelected = claimedDevice?.let { registeredDevice.matchesClaimedDevice(it) } == true
                val channelId = registeredDevice.channelDeviceId
                // Entries sharing the unbound device's channel id are dropped too, but only when
                // that channel id is non-blank.
                val remaining = accountDevices.filterNot { entry ->
                    entry.deviceId == registeredDevice.deviceId || (
                        !channelId.isNullOrBlank() && entry.channelDeviceId == channelId
                    )
                }
                accountDevices = remaining
                accountDevicesError = null
                accountDevicesLoading = false
                // Only when the unbound device was the claimed one does selection move to a
                // fallback, or the claimed state is cleared.
                if (wasSelected) {
                    val fallback = preferredAccountDevice(remaining, System.currentTimeMillis())
                    if (fallback != null) {
                        selectRegisteredAccountDeviceAfterUnbind(fallback, routing)
                    } else {
                        clearClaimedDeviceRuntimeState(notify = true)
                        render()
                    }
                } else {
                    syncChatRuntimeContext()
                    refreshComposeChrome()
                }
                setStatus("已解除 ${device.title} 的绑定。", false)
                Toast.makeText(this@unbindClaimedDeviceFromDeviceSheet, "已解除 ${device.title} 的绑定", Toast.LENGTH_SHORT).show()
                onUnbound()
            } catch (t: Throwable) {
                // Cancellation ends quietly with no error status; the finally block still clears
                // the busy flag.
                if (t is CancellationException) return@launch
                if (shouldExpireCephalonSession(t)) {
                    expireAccountSession(e = t)
                } else {
                    setStatus(userFacingDeviceBindingError(t), true)
                }
            }
        } finally {
            setBusy(false)
        }
    }
}
