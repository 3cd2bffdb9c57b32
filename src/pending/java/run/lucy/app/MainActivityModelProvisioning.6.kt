package run.lucy.app

internal fun MainActivity.prepareCephalonModelAccessAfterAuthentication(currentSession: CephalonSession) {
    startCurrentConversationModelProvisioning(
        currentSessionOverride = currentSession,
        requirePendingProvisioning = true,
        force = false,
        surfaceErrors = false
    )
}

internal fun MainActivity.triggerPendingModelProvisioningIfNeeded(matchedDevice: RegisteredLucyDevice?) {
    val currentSession = session ?: return
    val claimedDevice = claimedDevice ?: return
    // Provisioning only starts when the matched device is online now and is the claimed device's
    // control device; a null match or any other device leaves the pending state untouched.
    if (matchedDevice?.isOnlineAt(System.currentTimeMillis()) != true || matchedDevice.deviceId != claimedDevice.controlDeviceId) {
        return
    }
    // A pending request is tied to one device ID, so a device that comes online without one queued
    // never triggers provisioning.
    if (pendingModelProvisioningDeviceID != matchedDevice.deviceId) {
        return
    }

    prepareCephalonModelAccessAfterAuthentication(currentSession)
}

internal fun MainActivity.clearPendingModelProvisioningState() {
    pendingModelProvisioningDeviceID = null
    deferredModelProvisioningRetryKey = null
    deferredModelProvisioningRetryAfterMilliseconds = null
}

internal fun MainActivity.clearPendingModelProvisioningIfMatchesCurrentClaimedDevice() {
    // With no claimed device there is nothing to match against, so all pending and deferred retry
    // state is dropped.
    val claimedDevice = claimedDevice ?: run {
        clearPendingModelProvisioningState()
        return
    }
    // Only the pending marker is cleared; any deferred retry key and deadline stay in place.
    if (pendingModelProvisioningDeviceID == claimedDevice.controlDeviceId) {
        pendingModelProvisioningDeviceID = null
    }
}

internal fun MainActivity.hasCurrentModelProvisioningReceipt(device: ClaimedLucyDevice): Boolean {
    val activeModel = activeModelProvisioningDescriptor() ?: return false
    // A stored receipt is ignored when the observed model config disagrees with the active
    // descriptor.
    if (!observedHermesModelConfig.isConsistentWithModelProvisioningDescriptor(activeModel)) {
        return false
    }

    return sessionStore.hasCephalonModelProvisioningReceipt(
        deviceID = device.controlDeviceId,
        model = activeModel.receiptModelID,
        baseURL = activeModel.baseURL,
        imageInputMode = activeModel.imageInputMode,
        auxiliarySignature = activeModel.auxiliarySignature
    )
}

/**
 * Fields are trimmed and joined with "|", so the same device and descriptor always give the same
 * key despite surrounding whitespace.
 */
internal fun MainActivity.modelProvisioningRetryKey(deviceID: String, descriptor: ModelProvisioningDescriptor): String {
    return listOf(
        deviceID.trim(),
        descriptor.receiptModelID.trim(),
        descriptor.baseURL.trim(),
        descriptor.imageInputMode.storageValue,
        descriptor.auxiliarySignature.trim()
    ).joinToString(separator = "|")
}

internal fun MainActivity.shouldDeferModelProvisioningRetry(key: String): Boolean {
    if (deferredModelProvisioningRetryKey != key) {
        return false
    }
    val retryAfter = deferredModelProvisioningRetryAfterMilliseconds ?: return false
    // An expired deferral is cleared here, so the next check for this key also returns false.
    if (System.currentTimeMillis() >= retryAfter) {
        deferredModelProvisioningRetryKey = null
        deferredModelProvisioningRetryAfterMilliseconds = null
        return false
    }
    return true
}

internal fun MainActivity.deferModelProvisioningRetry(key: String) {
    deferredModelProvisioningRetryKey = key
    // Retries for the same key are held back for five minutes.
    deferredModelProvisioningRetryAfterMilliseconds =
        System.currentTimeMillis() + 300_000L
}

internal fun MainActivity.provisionCurrentConversationModelFromDeviceSheet(
    force: Boolean = false,
    surfaceErrors: Boolean = true,
    manualSave: Boolean = false
) {
    // A manual save that cannot be marked pending for the claimed device stops here without
    // provisioning.
    if (manualSave && !markManualModelProvisioningPendingForCurrentClaimedDevice()) {
        return
    }
    startCurrentConversationModelProvisioning(
        currentSessionOverride = null,
        requirePendingProvisioning = false,
        force = force,
        surfaceErrors = surfaceErrors,
        manualSave = manualSave
    )
}
