package run.lucy.app

import android.widget.Toast
import kotlinx.coroutines.launch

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
    // Starting a new bind cancels any bind still running, so only the latest activation value can
    // write the claimed device and session state.
    bindJob?.cancel()
    bindJob = activityScope.launch {
        setBusy(true)
        setStatus("正在绑定设备", false)
        try {
            val payload = LucyCdiBindPayload.parse(rawActivationValue)
            logBindingFlowInfo(
                "绑定账号链接解析成功：cdi=${payload.cdi} device_type=${payload.deviceType} " +
                    "control_device_id=${payload.controlDeviceId} display_name=${payload.deviceDisplayName} " +
                    "user_center_base_url=${payload.userCenterBaseUrl}",
            )
            // Aborts before any network call if the link names an unlisted User Center, so the
            // session's authorization header is only sent to accepted hosts.
            if (!isTrustedUserCenter(payload.userCenterBaseUrl)) {
                logBindingFlowError("绑定账号链接校验失败：User Center 地址不受信任 ${payload.userCenterBaseUrl}")
                error("设备绑定链接里的 User Center 地址不受信任。")
            }
            val client = UserCenterDeviceClient(
                baseUrl = payload.userCenterBaseUrl,
                authorizationHeader = currentSession.authorizationHeader,
            )
            val bindResult = client.bindDeviceAndConfirm(
                payload = payload.withOwnerInstallId(requesterInstallId()),
                currentUserId = currentSession.profile.userId,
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
            val nextAccessContext = AccountDeviceAccessContext(
                userCenterBaseUrl = payload.userCenterBaseUrl,
                controlPlaneBaseUrl = controlBaseUrl,
                authorizationHeader = currentSession.authorizationHeader,
                accessToken = currentSession.accessToken,
                userId = currentSession.profile.userId,
            )
            // The claimed device and runtime bootstrap are persisted before in-memory state
            // changes, so a later failure still leaves a consistent stored binding.
            sessionStore.saveClaimedDevice(claimed)
            // The bootstrap is taken from the registered device when the server returned one;
            // otherwise it falls back to the claimed device.
            sessionStore.saveRuntimeBootstrap(
                bindResult.registeredDevice?.let { runtimeBootstrapForRegisteredDevice(it, nextAccessContext) }
                    ?: runtimeBootstrapForClaimedDevice(claimed, nextAccessContext),
            )
            accountDeviceRefreshJob?.cancel()
            clearDeviceTerminalCapabilityOverride()
            claimedDevice = claimed
            setClaimedDevicePresenceStatus(
                if (bindResult.registeredDevice?.isOnlineAt(System.currentTimeMillis()) == true) {
                    ClaimedDevicePresenceStatus.Online
                } else {
                    ClaimedDevicePresenceStatus.Unknown
                },
            )
            sessionStore.saveLastSelectedDeviceId(
                currentSession.profile.userId,
                bindResult.registeredDevice?.deviceId ?: claimed.controlDeviceId,
            )
            accountDevices = bindResult.devices
            accountDevicesLoading = false
            accountDevicesError = null
            albumSyncStatus = null
            // The binding is already saved here; a false result only skips the success toast and
            // the follow-up sync and monitoring steps.
            val completed = onBound()
            if (!completed) {
                logBindingFlowWarning("绑定账号 User Center 已保存，但全流程成功被后续确认步骤阻止。")
                render()
                return@launch
            }
            Toast.makeText(this@bindDevice, boundDeviceStatusCopy(claimed.effectiveDisplayName), Toast.LENGTH_LONG).show()
            setStatus("设备绑定成功。", false)
            logBindingFlowInfo("绑定账号本地保存成功：control_device_id=${claimed.controlDeviceId} channel_device_id=${claimed.channelDeviceId}")
            reloadChatThreadCacheForCurrentScope()
            refreshHermesSlashCommandCatalog("device_bound")
            scheduleDurableInboxSync("device_bound")
            startForegroundDurableInboxPolling()
            render()
            startEmergencyTerminalAutoSetupAfterDeviceClaimOrLocalPairing()
            startAlbumAutoSyncIfNeeded("device_bound")
            prepareCephalonModelAccessAfterAuthentication(currentSession)
            refreshAccountDevices(currentSession, renderOnSuccess = false)
            restartClaimedDevicePresenceMonitoring(immediate = false)
        } catch (t: Throwable) {
            logBindingFlowError("绑定账号 MainActivity.bindDevice 失败：${t.message}", t)
            // Errors that expire the session tear it down first, then show the same user-facing
            // message as other failures.
            if (t.shouldExpireCephalonSession()) {
                logBindingFlowWarning("绑定账号失败导致会话过期处理：${t.message}")
                expireAccountSession(error = t)
                setStatus(userFacingDeviceBindingError(t), true)
            } else {
                setStatus(userFacingDeviceBindingError(t), true)
            }
        } finally {
            // Runs on success, early return and failure alike, so the busy state is always
            // cleared.
            setBusy(false)
        }
    }
}
