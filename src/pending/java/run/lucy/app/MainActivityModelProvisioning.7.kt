package run.lucy.app

import android.widget.Toast
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Starts a model configuration write to the claimed device and handles its result.
 */
internal fun MainActivity.startCurrentConversationModelProvisioning(
    currentSessionOverride: CephalonSession? = null,
    requirePendingProvisioning: Boolean = false,
    force: Boolean = false,
    surfaceErrors: Boolean = true,
    manualSave: Boolean = false,
) {
    if (requirePendingProvisioning && pendingModelProvisioningDeviceID == null) return
    // Only two callers proceed: a user save, or a retry of a provisioning marked pending; any
    // other call is a no-op.
    if (!manualSave && !requirePendingProvisioning) return
    if (!force && modelProvisioningJob?.isActive == true) return
    val currentSession = currentSessionOverride ?: session ?: if (surfaceErrors) {
        showDeviceUnavailableMessage("请先登录端脑云账户，再写入设备模型配置。")
        return
    } else {
        return
    }
    val device = claimedDevice ?: run {
        if (requirePendingProvisioning) {
            clearPendingModelProvisioningState()
        }
        if (surfaceErrors) {
            showDeviceUnavailableMessage("请先绑定设备，再写入模型配置。")
        }
        return
    }
    val pendingDeviceID = pendingModelProvisioningDeviceID
    // A pending marker recorded for another device is left intact, since it belongs to a different
    // claim.
    if (requirePendingProvisioning && pendingDeviceID != device.controlDeviceId) {
        return
    }
    val bootstrap = sessionStore.loadRuntimeBootstrap()
    if (bootstrap == null || !isModelProvisioningConfigReady(bootstrap, device)) {
        if (requirePendingProvisioning) {
            clearPendingModelProvisioningState()
        }
        if (surfaceErrors) {
            showDeviceUnavailableMessage("设备连接配置缺失，请重新导入设备激活链接。")
        }
        return
    }
    val descriptor = activeModelProvisioningDescriptor(writeToDevice = true) ?: run {
        if (surfaceErrors) {
            showDeviceUnavailableMessage("模型配置不完整，无法写入当前设备。")
        }
        return
    }
    val liveMatchesDescriptor = isConsistentWithModelProvisioningDescriptor(observedHermesModelConfig, descriptor)
    // Skips the write only when the live config already matches and a receipt exists for the same
    // model, URL, image mode and auxiliary signature; force bypasses both checks.
    if (!force &&
        liveMatchesDescriptor &&
        sessionStore.hasCephalonModelProvisioningReceipt(
            device.controlDeviceId,
            descriptor.receiptModelID,
            descriptor.baseURL,
            descriptor.imageInputMode,
            descriptor.auxiliarySignature,
        )
    ) {
        if (requirePendingProvisioning) {
            clearPendingModelProvisioningIfMatchesCurrentClaimedDevice()
        }
        return
    }
    val retryKey = modelProvisioningRetryKey(device.controlDeviceId, descriptor)
    // Background retries back off after a restart was deferred for this same device and
    // descriptor; manual saves ignore the backoff.
    if (requirePendingProvisioning && shouldDeferModelProvisioningRetry(retryKey)) {
        return
    }
    val providerSummary = modelProvisioningSummary(descriptor)
    // Silent background retries publish no progress; a manual save always does, even when errors
    // are not surfaced.
    val publishProgress = surfaceErrors || !requirePendingProvisioning
    if (publishProgress) {
        modelProvisioningStatusMessage = "正在写入设备模型配置..."
        modelProvisioningStatusIsError = false
        modelProvisioningStatusRetryable = false
        modelConfigurationWriteInProgress = true
        refreshComposeChrome()
    }
    // A newer write replaces any job still running; with force the guard above is skipped, so this
    // cancels the old job before launching.
    modelProvisioningJob?.cancel()
    modelProvisioningJob = activityScope.launch {
        try {
            val request = modelProvisioningRequest(descriptor, currentSession, writeToDevice = true)
            val connectionTarget = currentModelProvisioningConnectionTarget(device, bootstrap)
            val result = ModelProvisioningClient(forceP2POnly = sessionStore.loadForceP2POnly()).provisionModel(
                device,
                bootstrap,
                requesterInstallId(),
                request,
                connectionTarget,
            )
            if (result is ModelProvisioningResult.Applied) {
                // The receipt is written only on Applied, so a deferred restart is retried later
                // instead of being skipped by the receipt check.
                commitPendingModelConfigurationDraft()
                sessionStore.markCephalonModelProvisioned(
                    deviceID = device.controlDeviceId,
                    modelID = descriptor.receiptModelID,
                    baseURL = descriptor.baseURL,
                    imageInputMode = request.imageInputMode,
                    auxiliarySignature = request.auxiliarySignature,
                    provisionedAtMillis = System.currentTimeMillis(),
                )
                clearPendingModelProvisioningIfMatchesCurrentClaimedDevice()
                // A null appliedConfig keeps the last observed config rather than clearing it.
                result.appliedConfig?.let { observedHermesModelConfig = it }
            }
            val message = when (result) {
                is ModelProvisioningResult.Applied ->
                    "已切换为 ${modelConfigSummary(result.appliedConfig) ?: providerSummary}。"
                is ModelProvisioningResult.RestartDeferred -> result.message
            }
            if (result is ModelProvisioningResult.RestartDeferred && requirePendingProvisioning) {
                deferModelProvisioningRetry(retryKey)
            }
            if (publishProgress) {
                modelProvisioningStatusMessage = message
                modelProvisioningStatusIsError = false
                modelProvisioningStatusRetryable = result is ModelProvisioningResult.RestartDeferred
            }
            if (surfaceErrors) {
                Toast.makeText(this@startCurrentConversationModelProvisioning, message, Toast.LENGTH_LONG).show()
            }
        } catch (_: CancellationException) {
            // Cancellation is not reported.
        } catch (error: Throwable) {
            if (shouldExpireCephalonSession(error)) {
                expireAccountSession(error = error)
            } else {
                val message = userFacingModelProvisioningError(error)
                // When the device has no live configuration, retrying cannot succeed, so the
                // pending marker is dropped.
                if (requirePendingProvisioning && isModelProvisioningMissingLiveConfigurationCopy(message)) {
                    clearPendingModelProvisioningState()
                }
                // Background retries stay quiet when the device is simply unavailable; manual
                // saves always report the error.
                if (!requirePendingProvisioning || !isModelProvisioningDeviceUnavailableCopy(message)) {
                    if (publishProgress) {
                        modelProvisioningStatusMessage = "模型配置写入失败：$message"
                        modelProvisioningStatusIsError = true
                        modelProvisioningStatusRetryable = true
                    }
                    if (surfaceErrors) {
                        showDeviceUnavailableMessage(message)
                    }
                }
            }
        } finally {
            // Runs on success, failure and cancellation, so the in-progress flag never stays set
            // after the job ends.
            modelConfigurationWriteInProgress = false
            refreshComposeChrome()
        }
    }
}
