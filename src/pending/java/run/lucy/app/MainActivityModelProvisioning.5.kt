package run.lucy.app

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.util.EnumMap

private fun renderPlatformQrBitmap(content: String, sizePx: Int): Bitmap {
    val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java).apply {
        put(EncodeHintType.MARGIN, 1)
        put(EncodeHintType.CHARACTER_SET, "UTF-8")
    }
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
    val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    for (x in 0 until sizePx) {
        for (y in 0 until sizePx) {
            bitmap.setPixel(x, y, if (matrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
        }
    }
    return bitmap
}

suspend fun MainActivity.currentPlatformProvisioningConnectionTarget(
    device: ClaimedLucyDevice,
    bootstrap: LucyRuntimeBootstrap,
): HermesConnectionTarget {
    val currentAccountId = bootstrap.accountId
        ?: throw PlatformProvisioningException("")
    // Only a failure while resolving the registered device is mapped to the generic "not connectable" message.
    val connectableDevice = try {
        currentConnectableRegisteredDevice(device, currentAccountId)
    } catch (error: HermesTransportUnavailableException) {
        val message = error.message.orEmpty()
        if (message.contains("当前不可连接") || message.contains("P2P/Relay")) {
            throw PlatformProvisioningException("绑定设备当前不可连接，请确认设备在线后重试。")
        }
        throw PlatformProvisioningException(userFacingPlatformProvisioningError(error))
    }
    return try {
        currentHermesConnectionTargetForRegisteredDevice(
            connectableDevice = connectableDevice,
            bootstrap = bootstrap,
            missingOwnerDeviceIdMessage = "绑定设备当前不可连接，请确认设备在线后重试。",
            missingHostTargetMessage = "绑定设备当前不可连接，请确认设备在线后重试。"
        )
    } catch (error: HermesTransportUnavailableException) {
        throw PlatformProvisioningException(userFacingPlatformProvisioningError(error))
    }
}

fun platformConfigStatusText(snapshot: HermesPlatformConfigSnapshot): String {
    return when (snapshot.status) {
        HermesPlatformStatus.NotConfigured -> ""
        HermesPlatformStatus.WrittenPendingRestart -> "已写入待重启"
        HermesPlatformStatus.Effective -> ""
    }
}

fun MainActivity.saveModelConfigurationFromDeviceSheet() {
    provisionCurrentConversationModelFromDeviceSheet(manual = true, userInitiated = true)
}

private fun MainActivity.syncPendingModelConfigurationDraftFromSnapshot(snapshot: HermesModelConfigSnapshot) {
    val provider = snapshot.main?.provider?.trim().orEmpty()
    val modelName = snapshot.main?.model?.trim().orEmpty()
    val baseUrl = snapshot.main?.baseURL?.trim().orEmpty()
    val currentSession = session
    val canonicalCephalonBaseUrl = "https://prod.platform.example/cephalon/user-center".takeIf(String::isNotBlank)
        ?: currentSession?.baseUrl?.takeIf(String::isNotBlank)
    val canonicalCephalonModelBaseUrl = canonicalCephalonBaseUrl
        ?.let { modelBaseURLFromCephalonBaseURL(it) }
        ?.trim()
        ?.trimEnd(*charArrayOf())
    val isCephalonProvisioning = isCephalonModelProviderID(provider) &&
        (canonicalCephalonModelBaseUrl == null || baseUrl.trimEnd(*charArrayOf()).isBlank() || baseUrl.trimEnd(*charArrayOf()) == canonicalCephalonModelBaseUrl) &&
        modelName.isNotBlank()

    if (isCephalonProvisioning) {
        pendingSelectedCephalonModelId = modelName
        pendingCustomModelProvisioningEnabled = false
        pendingCustomModelProviderProfile = null
    } else if (modelName.isNotBlank() || baseUrl.isNotBlank()) {
        pendingSelectedCephalonModelId = null
        pendingCustomModelProvisioningEnabled = true
        pendingCustomModelProviderProfile = CustomModelProviderProfile(
            provider = provider.ifBlank { "deepseek" },
            baseUrl = baseUrl.ifBlank { "https://api.deepseek.com/v1" },
            model = modelName.ifBlank { "deepseek-chat" },
            deviceApiKey = sessionStore.loadCustomModelAPIKey(),
            apiKeyEnv = snapshot.main?.keyEnv?.trim()?.takeUnless { it.isEmpty() }
                ?: sessionStore.loadCustomModelAPIKeyEnv()
        )
    }
    snapshot.imageInputMode?.let { pendingHermesImageInputMode = it }
}

fun MainActivity.markPendingModelProvisioningForCurrentClaimedDevice() {
    val claimedDevice = claimedDevice ?: run {
        clearPendingModelProvisioningState()
        return
    }
    if (hasCurrentModelProvisioningReceipt(claimedDevice)) {
        clearPendingModelProvisioningState()
        return
    }
    pendingModelProvisioningDeviceID = claimedDevice.controlDeviceId
}

fun MainActivity.markManualModelProvisioningPendingForCurrentClaimedDevice(): Boolean {
    val claimedDevice = claimedDevice ?: run {
        clearPendingModelProvisioningState()
        modelProvisioningStatusMessage = ""
        modelProvisioningStatusIsError = true
        modelProvisioningStatusRetryable = false
        refreshComposeChrome()
        return false
    }
    val descriptor = activeModelProvisioningDescriptor(writeToDevice = true) ?: run {
        clearPendingModelProvisioningState()
        modelProvisioningStatusMessage = ""
        modelProvisioningStatusIsError = true
        modelProvisioningStatusRetryable = false
        refreshComposeChrome()
        return false
    }
    pendingModelProvisioningDeviceID = claimedDevice.controlDeviceId
    deferredModelProvisioningRetryKey = null
    deferredModelProvisioningRetryAfterMilliseconds = null
    modelProvisioningStatusMessage = "${modelProvisioningSummary(descriptor)}"
    modelProvisioningStatusIsError = false
    modelProvisioningStatusRetryable = true
    refreshComposeChrome()
    return true
}
