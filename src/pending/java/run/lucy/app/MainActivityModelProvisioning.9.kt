package run.lucy.app

import kotlinx.coroutines.launch

suspend fun MainActivity.currentModelProvisioningConnectionTarget(
    device: ClaimedLucyDevice,
    bootstrap: LucyRuntimeBootstrap,
): HermesConnectionTarget {
    val accountId = bootstrap.accountId
        ?: throw ModelProvisioningException("设备连接配置里的账号关联缺失，请重新导入设备激活链接。")

    val connectableDevice = try {
        currentConnectableRegisteredDevice(device, accountId)
    } catch (error: HermesTransportUnavailableException) {
        val message = error.message.orEmpty()
        // Transport failures whose message marks the device unreachable are collapsed into one
        // "device offline" prompt; any other transport failure keeps its own user-facing text.
        if (message.contains("当前不可连接") || message.contains("P2P/Relay")) {
            throw ModelProvisioningException("绑定设备当前不可连接，请确认设备在线后重试。")
        }
        throw ModelProvisioningException(userFacingModelProvisioningError(error))
    }

    return try {
        val target = currentHermesConnectionTargetForRegisteredDevice(
            connectableDevice,
            bootstrap,
            "绑定设备当前不可连接，请确认设备在线后重试。",
            "绑定设备当前不可连接，请确认设备在线后重试。",
        )
        target
    } catch (error: HermesTransportUnavailableException) {
        throw ModelProvisioningException(userFacingModelProvisioningError(error))
    }
}

fun MainActivity.refreshCephalonModelOptionsFromDeviceSheet() {
    if (cephalonModelOptionsLoading) {
        return
    }
    // Prefer the fixed user-center endpoint; fall back to the signed-in session's base URL.
    val baseUrl = "https://prod.service.example/cephalon/user-center"
        .ifBlank { session?.baseUrl?.takeIf { it.isNotBlank() } }
        ?: return
    // Skips the fetch only when the list came from this same base URL and is non-empty, so an
    // empty earlier result is always retried.
    if (cephalonModelOptionsLoadedBaseUrl == baseUrl && cephalonModelOptions.isNotEmpty()) {
        return
    }

    // Set before launching so a second tap while the fetch runs returns at the loading guard
    // above.
    cephalonModelOptionsLoading = true
    cephalonModelOptionsError = null
    refreshComposeChrome()
    activityScope.launch {
        try {
            cephalonModelOptions = CephalonClient(baseUrl).fetchAvailableModelOptions()
            cephalonModelOptionsLoadedBaseUrl = baseUrl
            cephalonModelOptionsError = null
        } catch (error: Throwable) {
            cephalonModelOptions = emptyList()
            cephalonModelOptionsLoadedBaseUrl = null
            cephalonModelOptionsError =
                "模型列表获取失败：${error.message?.takeIf { it.isNotBlank() } ?: "未知错误"}"
        } finally {
            cephalonModelOptionsLoading = false
            refreshComposeChrome()
        }
    }
}

fun MainActivity.selectCephalonModelFromDeviceSheet(option: CephalonModelOption) {
    val modelId = option.id.trim()
    // A blank id is ignored rather than stored as the pending selection.
    if (modelId.isBlank()) {
        return
    }
    pendingSelectedCephalonModelId = modelId
    setPendingModelConfigurationStatus()
}

fun MainActivity.setAutomaticModelProvisioningEnabledFromDeviceSheet(enabled: Boolean) {
    sessionStore.saveAutomaticModelProvisioningEnabled(enabled)
    if (enabled) {
        markPendingModelProvisioningForCurrentClaimedDevice()
        session?.let { prepareCephalonModelAccessAfterAuthentication(it) }
    } else {
        clearPendingModelProvisioningState()
    }
    refreshComposeChrome()
}

fun MainActivity.currentCephalonModelPickerOptions(): List<CephalonModelOption> {
    return cephalonModelPickerOptions(
        pendingSelectedCephalonModelId ?: selectedCephalonModelId,
        cephalonModelOptions,
    )
}

fun MainActivity.currentAuxiliaryModelProvisioningPreferences(): List<HermesAuxiliaryModelPreference> {
    if (pendingAuxiliaryModelPreferences.isEmpty()) {
        return sessionStore.loadHermesAuxiliaryModelProvisioningPreferences()
    }
    // Pending slot choices override saved ones per slot; e.g. saved {A, B} with pending {B'} gives
    // {A, B'}.
    val saved = sessionStore.loadHermesAuxiliaryModelProvisioningPreferences()
        .associateBy { it.slot }
        .toMutableMap()
    pendingAuxiliaryModelPreferences.forEach { (slot, preference) ->
        saved[slot] = preference
    }
    // Output follows configurableAuxiliarySlots order, and slots outside that list are dropped.
    return HermesModelSlot.configurableAuxiliarySlots.mapNotNull { saved[it] }
}
