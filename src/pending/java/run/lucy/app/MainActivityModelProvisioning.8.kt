package run.lucy.app

import java.net.URI
import java.util.Locale

suspend fun MainActivity.modelProvisioningRequest(
    descriptor: ModelProvisioningDescriptor,
    currentSession: CephalonSession,
    writeToDevice: Boolean = true,
): ModelProvisioningRequest {
    return when (descriptor) {
        is ModelProvisioningDescriptor.Cephalon -> {
            val client = CephalonClient(baseUrl = currentSession.baseUrl)
            // Suspends for a network call; a failure propagates to the caller because nothing here
            // catches it.
            val token = client.fetchOrCreateLucyModelAPIToken(
                accessToken = currentSession.accessToken,
                tokenType = currentSession.tokenType,
            )
            ModelProvisioningRequest(
                providerID = "cephalon",
                providerName = "cephalon",
                apiKey = token.token,
                baseURL = descriptor.baseURL,
                modelID = descriptor.modelID,
                activate = writeToDevice,
                writeActivation = writeToDevice,
                lucyCompatible = true,
                imageInputMode = descriptor.imageInputMode,
                writeModelConfig = writeToDevice,
                auxiliaryModelRoutes = descriptor.auxiliaryModels,
            )
        }

        is ModelProvisioningDescriptor.Custom -> descriptor.request
    }
}

fun MainActivity.activeModelProvisioningDescriptor(writeToDevice: Boolean = true): ModelProvisioningDescriptor? {
    // Unsaved edits take precedence over stored values; each field falls back to the store on its
    // own, so a pending profile with a null field mixes with stored data.
    val imageInputMode = pendingHermesImageInputMode ?: sessionStore.loadHermesImageInputMode()
    val auxiliaryRoutes = activeAuxiliaryModelRoutes()

    val useCustomModel = pendingCustomModelProvisioningEnabled
        ?: sessionStore.loadCustomModelProvisioningEnabled()
    if (useCustomModel) {
        val providerID = pendingCustomModelProviderProfile?.providerID ?: sessionStore.loadCustomModelProviderID()
        val baseURL = pendingCustomModelProviderProfile?.baseURL ?: sessionStore.loadCustomModelBaseURL()
        val modelID = pendingCustomModelProviderProfile?.modelID ?: sessionStore.loadCustomModelID()
        val apiKey = pendingCustomModelProviderProfile?.apiKey ?: sessionStore.loadCustomModelAPIKey()
        val apiKeyEnv = pendingCustomModelProviderProfile?.apiKeyEnv ?: sessionStore.loadCustomModelAPIKeyEnv()
        return customModelProvisioningDescriptor(
            providerID = providerID,
            baseURL = baseURL,
            modelID = modelID,
            apiKey = apiKey,
            apiKeyEnv = apiKeyEnv,
            activate = writeToDevice,
            imageInputMode = imageInputMode,
            auxiliaryModelRoutes = auxiliaryRoutes,
        )
    }

    // Returns null when no Cephalon model can be resolved, meaning nothing is provisioned.
    val cephalonTarget = selectedCephalonModelIDForProvisioning(
        pendingSelectedCephalonModelId ?: selectedCephalonModelId,
    ) ?: return null
    // Fixed service URL first, then the signed-in session's base URL.
    val modelBaseURL = "https://prod.service.example/cephalon/user-center".takeUnless { it.isBlank() }
        ?: session?.baseUrl
            ?.takeUnless { it.isBlank() }
        ?: return null
    val modelBaseURLForSlot = modelBaseURLFromCephalonBaseURL(modelBaseURL)
        ?: return null
    return ModelProvisioningDescriptor.Cephalon(
        modelID = cephalonTarget,
        baseURL = modelBaseURLForSlot,
        imageInputMode = imageInputMode,
        auxiliaryModels = auxiliaryRoutes,
        auxiliarySignature = auxiliarySignature(auxiliaryRoutes),
    )
}

fun MainActivity.activeAuxiliaryModelRoutes(): List<HermesAuxiliaryModelProvisioningRoute> {
    return currentAuxiliaryModelProvisioningPreferences().mapNotNull { preference ->
        when (preference.mode) {
            HermesAuxiliaryModelPreferenceMode.InheritMain -> HermesAuxiliaryModelProvisioningRoute(
                slot = preference.slot,
                mode = HermesAuxiliaryModelProvisioningMode.InheritMain,
                modelID = preference.modelID.trim().takeIf { it.isNotEmpty() },
            )

            HermesAuxiliaryModelPreferenceMode.Custom -> {
                // A blank provider falls back to "deepseek"; the same value fills both providerID
                // and providerName.
                val providerID = preference.providerID.trim().ifBlank { "deepseek" }
                val baseURL = preference.baseURL.trim()
                val modelID = preference.modelID.trim()
                val apiKey = preference.apiKey.trim()
                // A malformed URL makes URI throw; runCatching turns that into a null scheme, so
                // the route is dropped instead of crashing.
                val scheme = runCatching { URI(baseURL).scheme?.lowercase(Locale.ROOT) }.getOrNull()
                // Incomplete or non-http(s) custom routes are dropped silently rather than
                // reported, so the provisioned list can be shorter than the preferences.
                if (
                    baseURL.isBlank() ||
                    modelID.isBlank() ||
                    apiKey.isBlank() ||
                    (scheme != "http" && scheme != "https")
                ) {
                    null
                } else {
                    HermesAuxiliaryModelProvisioningRoute(
                        slot = preference.slot,
                        mode = HermesAuxiliaryModelProvisioningMode.Explicit,
                        providerID = providerID,
                        providerName = providerID,
                        apiKey = apiKey,
                        baseURL = baseURL,
                        modelID = modelID,
                        wireAPI = "chat_completions",
                        apiKeyEnv = preference.apiKeyEnv.trim().takeIf { it.isNotEmpty() },
                    )
                }
            }
        }
    }
}

fun HermesAuxiliaryModelPreference.isCompleteForProvisioning(): Boolean {
    return when (mode) {
        HermesAuxiliaryModelPreferenceMode.InheritMain -> true
        HermesAuxiliaryModelPreferenceMode.Custom -> {
            // Mirrors the checks in activeAuxiliaryModelRoutes; keep both in step or a preference
            // judged complete here could still be dropped there.
            val scheme = runCatching { URI(baseURL.trim()).scheme?.lowercase(Locale.ROOT) }.getOrNull()
            baseURL.trim().isNotEmpty() &&
                modelID.trim().isNotEmpty() &&
                apiKey.trim().isNotEmpty() &&
                (scheme == "http" || scheme == "https")
        }
    }
}

fun MainActivity.modelProvisioningSummary(descriptor: ModelProvisioningDescriptor?): String {
    return when (descriptor) {
        is ModelProvisioningDescriptor.Cephalon -> "cephalon / ${descriptor.modelID}"
        is ModelProvisioningDescriptor.Custom -> "${descriptor.request.providerID} / ${descriptor.request.modelID}"
        // Shown when no descriptor could be built.
        null -> "模型配置"
    }
}

fun MainActivity.modelConfigSummary(snapshot: HermesModelConfigSnapshot?): String? {
    // Null when there is no snapshot, no main entry, or only whitespace in the summary.
    val summary = snapshot?.main?.summary?.trim()?.takeIf { it.isNotEmpty() }
    return summary
}
