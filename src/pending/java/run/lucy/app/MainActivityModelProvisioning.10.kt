package run.lucy.app

// MainActivity model-provisioning helpers: commit or discard pending model configuration drafts,
// check whether a draft is pending and consistent with the active provisioning descriptor,
// and map provisioning errors to user-facing messages.
internal fun MainActivity.commitPendingModelConfigurationDraft() {
    pendingSelectedCephalonModelId?.let {
        selectedCephalonModelId = it
        sessionStore.saveSelectedCephalonModelId(it)
    }
    pendingHermesImageInputMode?.let { sessionStore.saveHermesImageInputMode(it) }
    pendingCustomModelProvisioningEnabled?.let { sessionStore.saveCustomModelProvisioningEnabled(it) }
    pendingCustomModelProviderProfile?.let { profile ->
        sessionStore.saveCustomModelProvisioningSettings(
            providerID = profile.providerID,
            baseURL = profile.baseURL,
            modelID = profile.modelID,
            apiKey = profile.apiKey,
            apiKeyEnv = profile.apiKeyEnv
        )
    }
    pendingAuxiliaryModelPreferences.values.forEach { sessionStore.saveHermesAuxiliaryModelPreference(it) }
    pendingSelectedCephalonModelId = null
    pendingHermesImageInputMode = null
    pendingCustomModelProvisioningEnabled = null
    pendingCustomModelProviderProfile = null
    pendingAuxiliaryModelPreferences = emptyMap()
}

internal fun MainActivity.discardPendingModelConfigurationDraft() {
    pendingSelectedCephalonModelId = null
    pendingHermesImageInputMode = null
    pendingCustomModelProvisioningEnabled = null
    pendingCustomModelProviderProfile = null
    pendingAuxiliaryModelPreferences = emptyMap()
}

internal fun MainActivity.hasPendingModelConfigurationDraft(): Boolean {
    if (
        pendingSelectedCephalonModelId == null &&
        pendingHermesImageInputMode == null &&
        pendingCustomModelProvisioningEnabled == null &&
        pendingCustomModelProviderProfile == null &&
        pendingAuxiliaryModelPreferences.isEmpty()
    ) {
        return false
    }
    val descriptor = activeModelProvisioningDescriptor() ?: return true
    val observed = observedHermesModelConfig ?: return true
    return !observed.isConsistentWithModelProvisioningDescriptor(descriptor)
}

internal fun MainActivity.setPendingModelConfigurationStatus() {
    refreshComposeChrome()
}

internal fun HermesModelConfigSnapshot?.isConsistentWithModelProvisioningDescriptor(
    descriptor: ModelProvisioningDescriptor
): Boolean {
    if (this == null) return true
    val main = main ?: return false
    if (imageInputMode != null && imageInputMode != descriptor.imageInputMode) return false
    return when (descriptor) {
        is ModelProvisioningDescriptor.Cephalon -> main.matchesProvisioningRoute(
            providerID = "cephalon",
            modelID = descriptor.modelID,
            expectedBaseURL = descriptor.baseURL,
            allowCephalonProviderAliases = true
        )
        is ModelProvisioningDescriptor.Custom -> main.matchesProvisioningRoute(
            providerID = descriptor.request.providerID,
            modelID = descriptor.request.modelID,
            expectedBaseURL = descriptor.baseURL
        )
    }
}

private fun HermesModelRouteSnapshot.matchesProvisioningRoute(
    providerID: String,
    modelID: String,
    expectedBaseURL: String,
    allowCephalonProviderAliases: Boolean = false
): Boolean {
    if (model?.trim()?.takeIf { it.isNotEmpty() } != modelID.trim()) return false
    val actualProvider = provider?.trim()?.takeIf { it.isNotEmpty() }
    if (actualProvider != null && actualProvider != providerID.trim()) {
        val cephalonAlias = allowCephalonProviderAliases &&
            providerID.trim().isCephalonModelProviderID() &&
            actualProvider.isCephalonModelProviderID()
        if (!cephalonAlias) return false
    }
    val actualBaseURL = baseURL?.trim()?.takeIf { it.isNotEmpty() }
    return actualBaseURL == null || actualBaseURL == expectedBaseURL.trim()
}

private fun String.isCephalonModelProviderID(): Boolean = trim().lowercase() in setOf("cephalon", "lucy-cephalon")

internal fun Throwable.userFacingPlatformProvisioningError(): String {
    if (this is PlatformProvisioningException) {
        return message ?: "IM 平台配置暂不可用，请稍后重试。"
    } else if (this is HermesTransportUnavailableException) {
        return message?.takeIf { it.isNotBlank() } ?: "设备连接不可用，无法操作 IM 平台配置。"
    } else if (this is LucyServiceHttpException) {
        return when (statusCode) {
            401, 403 -> "没有 IM 平台配置权限，无法操作当前设备。"
            else -> "IM 平台配置服务暂不可用，请稍后重试。"
        }
    }
    return message?.takeIf { it.isNotBlank() } ?: "IM 平台配置暂不可用，请稍后重试。"
}
