package run.lucy.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

internal fun MainActivity.refreshHermesModelConfigSnapshotFromDeviceSheet() {
    val device = claimedDevice
    if (device == null) {
        showDeviceUnavailableMessage("请先绑定设备，再读取模型配置。")
        return
    }
    val bootstrap = sessionStore.loadRuntimeBootstrap()
    if (bootstrap == null || !isModelProvisioningConfigReady(bootstrap, device)) {
        showDeviceUnavailableMessage("设备连接配置缺失，请重新导入设备激活链接。")
        return
    }

    modelProvisioningStatusMessage = "正在读取当前设备模型配置..."
    modelProvisioningStatusIsError = false
    modelProvisioningStatusRetryable = false
    modelConfigurationReadInProgress = true
    refreshComposeChrome()
    // Only one provisioning job runs at a time; cancelling the previous one keeps a slower, older
    // read from overwriting the snapshot and status set by this read.
    modelProvisioningJob?.cancel()
    modelProvisioningJob = activityScope.launch {
        try {
            val connectionTarget = currentModelProvisioningConnectionTarget(device, bootstrap)
            val client = ModelProvisioningClient(forceP2POnly = sessionStore.loadForceP2POnly())
            val snapshot = client.fetchModelConfigSnapshot(
                device = device,
                bootstrap = bootstrap,
                requesterInstallId = requesterInstallId(),
                connectionTarget = connectionTarget,
            )
            observedHermesModelConfig = snapshot
            // The observed snapshot is stored before the draft is synced, so the draft is
            // reconciled against the newest device state.
            syncPendingModelConfigurationDraftFromSnapshot(snapshot)
            // A blank or whitespace-only summary counts as absent and falls back to the generic
            // success message.
            val summary = snapshot.main?.summary?.trim()?.takeIf { it.isNotEmpty() }
            modelProvisioningStatusMessage =
                summary?.let { "当前设备配置：$it" } ?: "已读取当前设备模型配置。"
            modelProvisioningStatusIsError = false
            modelProvisioningStatusRetryable = false
        } catch (error: Throwable) {
            // Coroutine cancellation is rethrown as CancellationException; returning here leaves
            // the status message as set by whoever cancelled, and never shows it as a retryable
            // failure.
            if (error is CancellationException) {
                return@launch
            }
            modelProvisioningStatusMessage =
                "当前设备配置读取失败：${userFacingModelProvisioningError(error)}"
            modelProvisioningStatusIsError = true
            modelProvisioningStatusRetryable = true
        } finally {
            modelConfigurationReadInProgress = false
            refreshComposeChrome()
        }
    }
}

internal fun MainActivity.retryModelProvisioningFromDeviceSheet() {
    provisionCurrentConversationModelFromDeviceSheet(
        restartQueuedTurn = true,
        cancelExisting = true,
    )
}

internal fun MainActivity.discardPendingModelConfigurationFromDeviceSheet() {
    discardPendingModelConfigurationDraft()
    modelProvisioningStatusMessage = null
    modelProvisioningStatusIsError = false
    modelProvisioningStatusRetryable = false
    refreshComposeChrome()
}

internal fun MainActivity.toggleHermesNativeImageInputFromDeviceSheet(enabled: Boolean) {
    pendingHermesImageInputMode = HermesImageInputMode.modeForNativeMultimodalInput(enabled)
    setPendingModelConfigurationStatus()
}

internal fun MainActivity.selectBusyInputModeFromDeviceSheet(mode: BusyInputMode) {
    sessionStore.saveBusyInputMode(mode)
    refreshComposeChrome()
}

internal fun MainActivity.saveAuxiliaryModelPreferenceAndConfigurationFromDeviceSheet(
    preference: HermesAuxiliaryModelPreference,
) {
    // Map addition replaces any existing preference for the same slot, so each slot holds at most
    // one pending preference.
    pendingAuxiliaryModelPreferences = pendingAuxiliaryModelPreferences + (preference.slot to preference)
    setPendingModelConfigurationStatus()
}

internal fun MainActivity.toggleAttachmentStorageToDeviceFilesFromDeviceSheet(enabled: Boolean) {
    sessionStore.saveAttachmentStorageMode(
        if (enabled) {
            AttachmentStorageMode.NasLibrary
        } else {
            AttachmentStorageMode.ChatTemporary
        },
    )
    refreshComposeChrome()
}

internal fun MainActivity.toggleCustomModelProvisioningFromDeviceSheet(enabled: Boolean) {
    pendingCustomModelProvisioningEnabled = enabled
    // A profile already pending is kept; stored values are loaded only when none exists yet.
    if (enabled && pendingCustomModelProviderProfile == null) {
        pendingCustomModelProviderProfile = CustomModelProviderProfile(
            providerID = sessionStore.loadCustomModelProviderID(),
            baseURL = sessionStore.loadCustomModelBaseURL(),
            modelID = sessionStore.loadCustomModelID(),
            apiKey = sessionStore.loadCustomModelAPIKey(),
            apiKeyEnv = sessionStore.loadCustomModelAPIKeyEnv(),
        )
    }
    setPendingModelConfigurationStatus()
}

internal fun MainActivity.selectCustomModelProviderProfileFromDeviceSheet(providerID: String) {
    val normalized = providerID.trim()
    // Matching uses the trimmed ID; an unknown ID returns without changing any pending state.
    val profile = sessionStore.loadCustomModelProviderProfiles()
        .firstOrNull { it.providerID == normalized }
        ?: return
    pendingCustomModelProviderProfile = profile
    pendingCustomModelProvisioningEnabled = true
    setPendingModelConfigurationStatus()
}

internal fun MainActivity.removeCustomModelProviderProfileFromDeviceSheet(providerID: String) {
    // Nothing is refreshed when the store reports no removal.
    if (!sessionStore.removeCustomModelProviderProfile(providerID)) return
    // Clearing the pending profile changes the draft, so the pending status is recomputed;
    // otherwise only the chrome needs redrawing.
    if (pendingCustomModelProviderProfile?.providerID == providerID.trim()) {
        pendingCustomModelProviderProfile = null
        setPendingModelConfigurationStatus()
    } else {
        refreshComposeChrome()
    }
}
