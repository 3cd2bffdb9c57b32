package run.lucy.app

import android.graphics.Bitmap
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private suspend fun MainActivity.waitForHermesPlatformRuntimeReload(
    client: PlatformProvisioningClient,
    device: ClaimedLucyDevice,
    bootstrap: LucyRuntimeBootstrap,
    requesterInstallId: String,
    connectionTarget: HermesConnectionTarget,
    platform: HermesPlatformKind,
    pendingMessage: String?,
) {
    platformProvisioningStatusMessage = pendingMessage
        ?: "Hermes 正在重启加载 IM 平台配置。"
    platformProvisioningStatusIsError = false
    refreshComposeChrome()
    var lastSnapshotError: String? = null
    // Twelve polls 2.5 s apart give Hermes about 30 s to restart before this gives up with an
    // error naming the last read failure, if any.
    repeat(12) {
        delay(2500)
        try {
            val snapshots = client.fetchPlatformConfigSnapshots(
                device = device,
                bootstrap = bootstrap,
                requesterInstallId = requesterInstallId,
                connectionTarget = connectionTarget,
            )
            // Merged even when the wanted platform is not ready yet, so other platforms' newer
            // snapshots are kept; a platform missing from this read keeps its earlier value.
            observedHermesPlatformConfigs = observedHermesPlatformConfigs + snapshots
            val snapshot = snapshots[platform]
            // A missing snapshot, or one still WrittenPendingRestart, means the restart has not
            // picked up the config, so polling continues.
            if (snapshot != null && snapshot.status != HermesPlatformStatus.WrittenPendingRestart) {
                platformProvisioningStatusMessage = "Hermes 已重启并加载最新 IM 平台配置。"
                platformProvisioningStatusIsError = false
                refreshComposeChrome()
                return
            }
        } catch (exception: CancellationException) {
            // Rethrown so that cancelling the coroutine stops the wait at once; the broad
            // Throwable catch below would otherwise swallow it and keep polling.
            throw exception
        } catch (error: Throwable) {
            lastSnapshotError = userFacingPlatformProvisioningError(error)
        }
        refreshComposeChrome()
    }
    val suffix = lastSnapshotError
        ?.let { "最后一次读取失败：$it" }
        ?: "请稍后重新读取设备状态。"
    throw PlatformProvisioningException(
        "Hermes 重启后尚未确认加载最新 IM 平台配置，$suffix",
    )
}

private fun HermesPlatformQrLoginState.mergedWith(
    fallback: HermesPlatformQrLoginState?,
): HermesPlatformQrLoginState {
    if (fallback == null) return this
    return HermesPlatformQrLoginState(
        status = if (status == HermesPlatformQrLoginStatus.Unknown) {
            fallback.status
        } else {
            status
        },
        qrcode = qrcode ?: fallback.qrcode,
        qrUrl = qrUrl ?: fallback.qrUrl,
        qrScanData = qrScanData ?: fallback.qrScanData,
        baseUrl = baseUrl ?: fallback.baseUrl,
        pollIntervalMilliseconds = pollIntervalMilliseconds ?: fallback.pollIntervalMilliseconds,
        text = text ?: fallback.text,
    )
}

private fun HermesPlatformQrLoginState.withStatus(
    status: HermesPlatformQrLoginStatus,
): HermesPlatformQrLoginState {
    return copy(status = status)
}

private fun MainActivity.scheduleWeixinPlatformQrStatusPolling(
    qrLogin: HermesPlatformQrLoginState,
) {
    weixinPlatformQrPollingJob?.cancel()
    if (qrLogin.status != HermesPlatformQrLoginStatus.Pending) {
        weixinPlatformQrPollingJob = null
        return
    }
    val qrcode = qrLogin.qrcode?.takeIf(String::isNotBlank) ?: return
    // A server interval is clamped to 5–120 s, e.g. 1000 becomes 5000; without one, polling waits
    // 30 s.
    val delayMilliseconds = qrLogin.pollIntervalMilliseconds
        ?.coerceIn(5_000, 120_000)
        ?: 30_000L
    weixinPlatformQrPollingJob = activityScope.launch {
        delay(delayMilliseconds)
        val current = hermesPlatformWeixinQrLogin
        // Stops if the login left Pending or a new QR code replaced the one this job was started
        // for.
        if (current?.status != HermesPlatformQrLoginStatus.Pending ||
            current.qrcode != qrcode
        ) {
            return@launch
        }
        if (platformProvisioningBusy) {
            // While another provisioning call is busy, the check is pushed back one more interval
            // instead of running alongside it.
            scheduleWeixinPlatformQrStatusPolling(current)
        } else {
            checkWeixinPlatformQrStatusFromDeviceSheet()
        }
    }
}

private fun MainActivity.writeWeixinPlatformQrBitmapToCache(payload: String): File {
    val cacheDirectory = File(cacheDir, "lucy-platform-qrcodes").apply { mkdirs() }
    // The timestamp gives each render its own file name.
    val output = File(cacheDirectory, "weixin-ilink-${System.currentTimeMillis()}.png")
    output.outputStream().use { stream ->
        val bitmap = renderPlatformQrBitmap(payload, 720)
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
            throw IOException("二维码图片编码失败。")
        }
    }
    return output
}
