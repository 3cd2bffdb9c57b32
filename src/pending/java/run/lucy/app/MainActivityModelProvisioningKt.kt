package run.lucy.app

import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

// Starts the IM platform configuration write from the device sheet, runs it in the activity
// scope, then handles restart reloads, QR status follow-up and user-facing errors.

private fun MainActivity.configureHermesPlatformFromDeviceSheet(
    request: HermesPlatformProvisioningRequest
) {
    val device = claimedDevice
    if (device == null) {
        showDeviceUnavailableMessage("请先绑定设备，再写入 IM 平台配置。")
        return
    }
    val bootstrap = sessionStore.loadRuntimeBootstrap()
    // Both the bootstrap and the device-specific settings must be present before any network call
    // is attempted.
    if (bootstrap == null || !isModelProvisioningConfigReady(bootstrap, device)) {
        showDeviceUnavailableMessage("设备连接配置缺失，请重新导入设备激活链接。")
        return
    }

    platformProvisioningStatusMessage = when (request.mode) {
        HermesPlatformProvisioningMode.Configure ->
            "正在写入 ${request.platform.displayName} 配置..."
        HermesPlatformProvisioningMode.Disconnect ->
            "正在解除 ${request.platform.displayName} 配置..."
        HermesPlatformProvisioningMode.QrLogin ->
            "正在获取微信登录二维码..."
        HermesPlatformProvisioningMode.QrStatus ->
            "正在检查微信扫码状态..."
    }
    platformProvisioningStatusIsError = false
    platformProvisioningBusy = true
    // A running Weixin QR poll is stopped before the new request so it cannot overwrite the status
    // this request is about to set.
    if (request.platform == HermesPlatformKind.Weixin) {
        weixinPlatformQrPollingJob?.cancel()
        weixinPlatformQrPollingJob = null
    }
    // Redraw before launching so the busy state and progress message show immediately.
    refreshComposeChrome()

    // Only one provisioning job runs at a time; starting a new request cancels the previous one,
    // whose catch then returns silently.
    platformProvisioningJob?.cancel()
    platformProvisioningJob = activityScope.launch {
        // Kept as the final message only when a reload wait runs; every other path replaces it
        // with the device response text.
        var successfulStatus = "Hermes 已重启并加载最新 IM 平台配置。"
        try {
            val connectionTarget = currentPlatformProvisioningConnectionTarget(device, bootstrap)
            val client = PlatformProvisioningClient(
                forceP2POnly = sessionStore.loadForceP2POnly()
            )
            val result = client.configurePlatform(
                device = device,
                bootstrap = bootstrap,
                requesterInstallId = requesterInstallId(),
                request = request,
                connectionTarget = connectionTarget
            )
            val snapshot = when (result) {
                is HermesPlatformProvisioningResult.Applied -> result.snapshot
                is HermesPlatformProvisioningResult.RestartPending -> result.snapshot
            }
            val qrLogin = when (result) {
                is HermesPlatformProvisioningResult.Applied -> result.qrLogin
                is HermesPlatformProvisioningResult.RestartPending -> result.qrLogin
            }
            // A RestartPending result carries no QR status, so only Applied results can advance QR
            // polling.
            val qrLoginStatus = when (result) {
                is HermesPlatformProvisioningResult.Applied -> result.weixinQrStatus
                is HermesPlatformProvisioningResult.RestartPending -> null
            }
            val restartStatus = when (result) {
                is HermesPlatformProvisioningResult.Applied -> result.restartStatus
                is HermesPlatformProvisioningResult.RestartPending -> result.restartStatus
            }
            if (
                request.platform == HermesPlatformKind.Weixin &&
                qrLogin != null
            ) {
                // Merged with the previous login state; if the merge yields null the new login
                // still drives polling.
                hermesPlatformWeixinQrLogin = qrLogin.mergedWith(hermesPlatformWeixinQrLogin)
                scheduleWeixinPlatformQrStatusPolling(hermesPlatformWeixinQrLogin ?: qrLogin)
            } else if (
                request.platform == HermesPlatformKind.Weixin &&
                request.mode == HermesPlatformProvisioningMode.QrStatus &&
                qrLoginStatus != null
            ) {
                // Only the status of the known login is updated; with no earlier login this stays
                // null and polling is not rescheduled.
                hermesPlatformWeixinQrLogin = hermesPlatformWeixinQrLogin
                    ?.withStatus(qrLoginStatus)
                hermesPlatformWeixinQrLogin?.let { scheduleWeixinPlatformQrStatusPolling(it) }
            }
            if (snapshot != null) {
                observedHermesPlatformConfigs = observedHermesPlatformConfigs + (request.platform to snapshot)
            }
            val responseText = when (result) {
                is HermesPlatformProvisioningResult.Applied ->
                    result.text ?: "${request.platform.displayName} 配置已生效。"
                is HermesPlatformProvisioningResult.RestartPending -> result.message
            }
            // True only when a QrLogin returned a pending login with a non-blank QR code; the user
            // still has to scan, so no reload or success mark happens yet.
            val waitingForQr = request.mode == HermesPlatformProvisioningMode.QrLogin &&
                qrLogin?.status == HermesPlatformQrLoginStatus.Pending &&
                !qrLogin.qrcode.isNullOrBlank()
            // A Weixin QR request skips the snapshot refresh unless the device asked for a restart
            // or the mode changes the config itself.
            val shouldRefreshSnapshotAfterRestart = !waitingForQr &&
                (
                    request.platform != HermesPlatformKind.Weixin ||
                        restartStatus == "restart_requested" ||
                        request.mode == HermesPlatformProvisioningMode.Configure ||
                        request.mode == HermesPlatformProvisioningMode.Disconnect
                )
            if (result is HermesPlatformProvisioningResult.RestartPending) {
                waitForHermesPlatformRuntimeReload(
                    client = client,
                    device = device,
                    bootstrap = bootstrap,
                    requesterInstallId = requesterInstallId(),
                    connectionTarget = connectionTarget,
                    platform = request.platform,
                    fallbackStatus = responseText
                )
                // After a reload the old QR login is cleared so the sheet does not show a stale
                // code.
                if (request.platform == HermesPlatformKind.Weixin) {
                    hermesPlatformWeixinQrLogin = null
                }
            } else if (shouldRefreshSnapshotAfterRestart) {
                val refreshedSnapshots = client.fetchPlatformConfigSnapshots(
                    device = device,
                    bootstrap = bootstrap,
                    requesterInstallId = requesterInstallId(),
                    connectionTarget = connectionTarget
                )
                observedHermesPlatformConfigs = observedHermesPlatformConfigs + refreshedSnapshots
                val refreshedStatus = refreshedSnapshots[request.platform]?.status
                // A snapshot can still report the config as written but not loaded, so the reload
                // wait runs even though the result was Applied.
                if (refreshedStatus == HermesPlatformStatus.WrittenPendingRestart) {
                    waitForHermesPlatformRuntimeReload(
                        client = client,
                        device = device,
                        bootstrap = bootstrap,
                        requesterInstallId = requesterInstallId(),
                        connectionTarget = connectionTarget,
                        platform = request.platform,
                        fallbackStatus = responseText
                    )
                } else {
                    successfulStatus = responseText
                }
                if (
                    request.mode == HermesPlatformProvisioningMode.Disconnect &&
                    request.platform == HermesPlatformKind.Weixin
                ) {
                    hermesPlatformWeixinQrLogin = null
                }
            } else {
                successfulStatus = responseText
            }
            platformProvisioningStatusMessage = successfulStatus
            platformProvisioningStatusIsError = false
            when (request.mode) {
                // A status check counts as success only once it triggered a restart, meaning the
                // scan completed and the config was written.
                HermesPlatformProvisioningMode.QrStatus ->
                    if (
                        result is HermesPlatformProvisioningResult.RestartPending ||
                        restartStatus == "restart_requested"
                    ) {
                        if (!waitingForQr) {
                            markHermesPlatformProvisioningSucceeded(request.platform)
                        }
                    }
                HermesPlatformProvisioningMode.Configure,
                HermesPlatformProvisioningMode.Disconnect ->
                    if (!waitingForQr) {
                        markHermesPlatformProvisioningSucceeded(request.platform)
                    }
                // A QR login never marks success here; that waits for a later status check.
                HermesPlatformProvisioningMode.QrLogin -> Unit
            }
            Toast.makeText(this@configureHermesPlatformFromDeviceSheet, successfulStatus, Toast.LENGTH_LONG).show()
        } catch (throwable: Throwable) {
            if (throwable is CancellationException) {
                // Cancellation is not a failure: a newer request cancelled this job, so no error
                // text or toast is shown and only the finally block runs.
                return@launch
            }
            val message = throwable.userFacingPlatformProvisioningError()
            // The sheet keeps the error next to the platform name, while the shorter message is
            // shown as the device-unavailable notice.
            platformProvisioningStatusMessage = "${request.platform.displayName} 配置写入失败：$message"
            platformProvisioningStatusIsError = true
            showDeviceUnavailableMessage(message)
        } finally {
            // Runs on success, failure and cancellation, so the busy flag is always cleared and
            // the chrome redrawn.
            platformProvisioningBusy = false
            refreshComposeChrome()
        }
    }
}
