package run.lucy.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

fun MainActivity.saveCustomModelProvisioningSettingsFromDeviceSheet(
    providerID: String,
    baseURL: String,
    modelID: String,
    apiKey: String,
    apiKeyEnv: String
) {
    sessionStore.saveCustomModelProvisioningEnabled(true)
    sessionStore.saveCustomModelProvisioningSettings(providerID, baseURL, modelID, apiKey, apiKeyEnv)
    // Clears staged values so the settings just saved are not overridden by an older pending
    // profile.
    pendingCustomModelProvisioningEnabled = null
    pendingCustomModelProviderProfile = null
    modelProvisioningStatusMessage = "已保存自定义模型配置。"
    modelProvisioningStatusIsError = false
    modelProvisioningStatusRetryable = false
    refreshComposeChrome()
}

fun MainActivity.saveCustomModelProvisioningSettingsAndConfigurationFromDeviceSheet(
    providerID: String,
    baseURL: String,
    modelID: String,
    apiKey: String,
    apiKeyEnv: String
) {
    // Staged as pending rather than saved here; provisioning runs with usePending and a forced
    // reload.
    pendingCustomModelProviderProfile = CustomModelProviderProfile(
        providerID = providerID,
        baseURL = baseURL,
        modelID = modelID,
        apiKey = apiKey,
        apiKeyEnv = apiKeyEnv
    )
    pendingCustomModelProvisioningEnabled = true
    provisionCurrentConversationModelFromDeviceSheet(
        usePending = true,
        forceReload = true
    )
}

fun MainActivity.selectHermesPlatformFromDeviceSheet(platform: HermesPlatformKind) {
    selectedHermesPlatform = platform
    // Marks the choice as the user's so a later snapshot refresh will not switch it automatically.
    hasUserSelectedHermesPlatform = true
    platformProvisioningStatusMessage = null
    platformProvisioningStatusIsError = false
    refreshComposeChrome()
}

// Only switches away from an automatically chosen platform that is not configured.
private fun MainActivity.selectPreferredHermesPlatformAfterSnapshotRefresh(
    snapshots: Map<HermesPlatformKind, HermesPlatformConfigSnapshot>,
    previousSelection: HermesPlatformKind
) {
    if (hasUserSelectedHermesPlatform || selectedHermesPlatform != previousSelection) {
        return
    }
    if (snapshots[previousSelection]?.configured == true) {
        return
    }
    // Picks the first configured platform in configurableEntries order; with none configured the
    // selection stays.
    val configured = HermesPlatformKind.configurableEntries.firstOrNull { platform ->
        snapshots[platform]?.configured == true
    } ?: return
    selectedHermesPlatform = configured
}

private fun MainActivity.markHermesPlatformProvisioningSucceeded(platform: HermesPlatformKind) {
    platformProvisioningLastSucceededPlatform = platform
    // The counter changes on every success, so repeated successes on the same platform can still
    // be told apart.
    platformProvisioningSuccessVersion += 1
}

fun MainActivity.refreshHermesPlatformConfigSnapshotFromDeviceSheet() {
    val platform = selectedHermesPlatform
    val device = claimedDevice ?: run {
        showDeviceUnavailableMessage("请先绑定设备，再读取 IM 平台配置。")
        return
    }
    val bootstrap = sessionStore.loadRuntimeBootstrap()
    if (bootstrap == null || !isModelProvisioningConfigReady(bootstrap, device)) {
        showDeviceUnavailableMessage("设备连接配置缺失，请重新导入设备激活链接。")
        return
    }

    platformProvisioningStatusMessage = "正在读取 ${platform.displayName} 配置..."
    platformProvisioningStatusIsError = false
    platformProvisioningBusy = true
    refreshComposeChrome()
    platformProvisioningJob?.cancel()
    platformProvisioningJob = activityScope.launch {
        try {
            val connectionTarget = currentPlatformProvisioningConnectionTarget(device, bootstrap)
            val client = PlatformProvisioningClient(forceP2POnly = sessionStore.loadForceP2POnly())
            val requesterInstallID = requesterInstallId()
            val snapshots = client.fetchPlatformConfigSnapshots(
                device = device,
                bootstrap = bootstrap,
                requesterInstallID = requesterInstallID,
                connectionTarget = connectionTarget
            )
            // Entries for fetched platforms replace older ones; platforms missing from this fetch
            // keep their earlier snapshot.
            observedHermesPlatformConfigs = observedHermesPlatformConfigs + snapshots
            // Passes the selection captured before launch, so a platform chosen by the user while
            // the fetch ran is never replaced.
            selectPreferredHermesPlatformAfterSnapshotRefresh(snapshots, platform)
            // Reads the selection again because the previous call may have switched it.
            val selectedPlatform = selectedHermesPlatform
            val snapshot = snapshots[selectedPlatform]
            platformProvisioningStatusMessage = snapshot?.let {
                "${selectedPlatform.displayName}：${platformConfigStatusText(it)}"
            } ?: "已读取当前 IM 平台配置。"
            platformProvisioningStatusIsError = false
            // Only a config written but not yet loaded by a restart needs the reload wait; other
            // statuses end here.
            if (snapshot?.status == HermesPlatformStatus.WrittenPendingRestart) {
                waitForHermesPlatformRuntimeReload(
                    client = client,
                    device = device,
                    bootstrap = bootstrap,
                    requesterInstallID = requesterInstallId(),
                    connectionTarget = connectionTarget,
                    platform = selectedPlatform,
                    runningMessage = "Hermes 正在重启加载 IM 平台配置。"
                )
            }
        } catch (error: Throwable) {
            // Cancellation, such as from a newer refresh replacing this job, is not shown as a
            // read failure.
            if (error !is CancellationException) {
                platformProvisioningStatusMessage = "${platform.displayName} 配置读取失败：${userFacingPlatformProvisioningError(error)}"
                platformProvisioningStatusIsError = true
            }
        } finally {
            // Runs on success, failure and cancellation, so the busy state is always cleared.
            platformProvisioningBusy = false
            refreshComposeChrome()
        }
    }
}
