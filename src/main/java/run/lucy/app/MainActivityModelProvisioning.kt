/*
 * Extension functions on MainActivity that drive the device sheet's model and IM-platform settings
 * for the claimed device. Model edits first go into pending draft fields.
 * activeModelProvisioningDescriptor lays these over the sessionStore values to build a descriptor.
 * startCurrentConversationModelProvisioning then writes that descriptor through
 * ModelProvisioningClient, and on an Applied result it commits the draft and stores a receipt
 * keyed by device, model, base URL, image mode and auxiliary signature. IM-platform reads and
 * writes go through PlatformProvisioningClient and may poll the device until a pending restart has
 * taken effect. For Weixin the code also keeps a QR login state that is polled, copied, shared or
 * saved. Each background operation runs in activityScope, cancels the job already held in
 * modelProvisioningJob or platformProvisioningJob, and ends with refreshComposeChrome so the sheet
 * redraws.
 */
package run.lucy.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.io.IOException
import java.net.URI
import java.util.EnumMap
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Reads the device's live model configuration, stores it in observedHermesModelConfig and reseeds
 * the pending draft from it. A claimed device and a ready runtime bootstrap are both checked
 * before any field changes; if either is missing, only a message is shown.
 */
internal fun MainActivity.refreshHermesModelConfigSnapshotFromDeviceSheet() {
    val device = claimedDevice
    if (device == null) {
        showDeviceUnavailableMessage("请先绑定设备，再读取模型配置。")
        return
    }
    val bootstrap = sessionStore.loadRuntimeBootstrap()
    if (bootstrap == null || !bootstrap.isModelProvisioningConfigReady(device)) {
        showDeviceUnavailableMessage("设备连接配置缺失，请重新导入设备激活链接。")
        return
    }

    modelProvisioningStatusMessage = "正在读取当前设备模型配置..."
    modelProvisioningStatusIsError = false
    modelProvisioningStatusRetryable = false
    // Set before the redraw so the sheet shows a read in progress; the finally block below clears
    // it on every exit.
    modelConfigurationReadInProgress = true
    refreshComposeChrome()
    // The read and the write share this job slot, so starting a read cancels a running write. That
    // write's catch ignores cancellation, but its finally still clears
    // modelConfigurationWriteInProgress.
    modelProvisioningJob?.cancel()
    modelProvisioningJob = activityScope.launch {
        try {
            val connectionTarget = currentModelProvisioningConnectionTarget(device, bootstrap)
            // forceP2POnly is loaded on every call, so a changed preference applies to the next
            // request without rebuilding anything.
            val client = ModelProvisioningClient(forceP2POnly = sessionStore.loadForceP2POnly())
            val snapshot = client.fetchModelConfigSnapshot(
                device = device,
                bootstrap = bootstrap,
                requesterInstallId = requesterInstallId(),
                connectionTarget = connectionTarget,
            )
            observedHermesModelConfig = snapshot
            // The draft is overwritten from what the device reports, so unsaved edits in the sheet
            // are replaced by the live configuration.
            syncPendingModelConfigurationDraftFromSnapshot(snapshot)
            // A blank summary becomes null, so for example a summary of "  " falls back to the
            // generic "read complete" text.
            val summary = snapshot.main?.summary?.trim()?.takeIf { it.isNotEmpty() }
            modelProvisioningStatusMessage =
                summary?.let { "当前设备配置：$it" } ?: "已读取当前设备模型配置。"
            modelProvisioningStatusIsError = false
            modelProvisioningStatusRetryable = false
        } catch (error: Throwable) {
            // Cancellation comes from a newer job taking the slot; leaving the status untouched
            // lets that job own it. The finally block still runs after this return.
            if (error is CancellationException) {
                return@launch
            }
            modelProvisioningStatusMessage =
                "当前设备配置读取失败：${error.userFacingModelProvisioningError()}"
            modelProvisioningStatusIsError = true
            // The retryable flag lets the sheet offer a retry for a failed read.
            modelProvisioningStatusRetryable = true
        } finally {
            modelConfigurationReadInProgress = false
            refreshComposeChrome()
        }
    }
}

/**
 * Retry is a forced manual save, so it ignores a running job and an existing matching receipt and
 * always starts a new write.
 */
internal fun MainActivity.retryModelProvisioningFromDeviceSheet() {
    provisionCurrentConversationModelFromDeviceSheet(
        force = true,
        manualSave = true,
    )
}

/**
 * Drops every pending model edit and clears the status line; the stored settings and the device
 * are not touched.
 */
internal fun MainActivity.discardPendingModelConfigurationFromDeviceSheet() {
    discardPendingModelConfigurationDraft()
    modelProvisioningStatusMessage = null
    modelProvisioningStatusIsError = false
    modelProvisioningStatusRetryable = false
    refreshComposeChrome()
}

internal fun MainActivity.toggleHermesNativeImageInputFromDeviceSheet(enabled: Boolean) {
    // The image input mode stays a draft value until a write is applied and
    // commitPendingModelConfigurationDraft saves it.
    pendingHermesImageInputMode = HermesImageInputMode.modeForNativeMultimodalInput(enabled)
    setPendingModelConfigurationStatus()
}

internal fun MainActivity.selectBusyInputModeFromDeviceSheet(mode: BusyInputMode) {
    // Busy input mode is saved at once rather than drafted, because it is not part of the device
    // write.
    sessionStore.saveBusyInputMode(mode)
    refreshComposeChrome()
}

internal fun MainActivity.saveAuxiliaryModelPreferenceAndConfigurationFromDeviceSheet(
    preference: HermesAuxiliaryModelPreference,
) {
    // Adding the pair to the map replaces any earlier pending preference for the same slot, so two
    // edits to one slot leave only the latest.
    pendingAuxiliaryModelPreferences = pendingAuxiliaryModelPreferences + (preference.slot to preference)
    setPendingModelConfigurationStatus()
}

/**
 * Saved at once: enabled selects NasLibrary and disabled selects ChatTemporary.
 */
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

/**
 * The stored custom settings seed a profile only when no draft profile exists, so a profile
 * already edited survives turning the option off and on again.
 */
internal fun MainActivity.toggleCustomModelProvisioningFromDeviceSheet(enabled: Boolean) {
    pendingCustomModelProvisioningEnabled = enabled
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

internal fun MainActivity.selectCustomModelProviderProfileFromDeviceSheet(providerID: String?) {
    // No ID starts a new, empty profile draft.
    if (providerID == null) {
        pendingCustomModelProviderProfile = CustomModelProviderProfile("", "", "", "", "")
        pendingCustomModelProvisioningEnabled = true
        setPendingModelConfigurationStatus()
        return
    }
    // Stored profiles are matched against the trimmed ID; an ID with no match returns without
    // changing the draft or redrawing.
    val normalized = providerID.trim()
    val profile = sessionStore.loadCustomModelProviderProfiles()
        .firstOrNull { it.providerID == normalized }
        ?: return
    pendingCustomModelProviderProfile = profile
    pendingCustomModelProvisioningEnabled = true
    setPendingModelConfigurationStatus()
}

internal fun MainActivity.removeCustomModelProviderProfileFromDeviceSheet(providerID: String) {
    // The store decides whether anything was removed; if it reports false, the sheet is left as it
    // was.
    if (!sessionStore.removeCustomModelProviderProfile(providerID)) return
    // The draft is cleared only when it points at the removed profile, compared by trimmed ID;
    // otherwise only a redraw is needed for the shortened list.
    if (pendingCustomModelProviderProfile?.providerID == providerID.trim()) {
        pendingCustomModelProviderProfile = null
        setPendingModelConfigurationStatus()
    } else {
        refreshComposeChrome()
    }
}

/**
 * Persists the custom provider settings and enables custom provisioning without writing to the
 * device. The pending custom fields are then cleared because the store now holds the same values.
 */
fun MainActivity.saveCustomModelProvisioningSettingsFromDeviceSheet(
    providerID: String,
    baseURL: String,
    modelID: String,
    apiKey: String,
    apiKeyEnv: String
) {
    sessionStore.saveCustomModelProvisioningEnabled(true)
    sessionStore.saveCustomModelProvisioningSettings(providerID, baseURL, modelID, apiKey, apiKeyEnv)
    pendingCustomModelProvisioningEnabled = null
    pendingCustomModelProviderProfile = null
    modelProvisioningStatusMessage = "已保存自定义模型配置。"
    modelProvisioningStatusIsError = false
    modelProvisioningStatusRetryable = false
    refreshComposeChrome()
}

/**
 * Puts the values into the draft rather than the store, then starts a forced manual write. The
 * store is updated by commitPendingModelConfigurationDraft only if the device reports the write as
 * Applied.
 */
fun MainActivity.saveCustomModelProvisioningSettingsAndConfigurationFromDeviceSheet(
    providerID: String,
    baseURL: String,
    modelID: String,
    apiKey: String,
    apiKeyEnv: String
) {
    pendingCustomModelProviderProfile = CustomModelProviderProfile(
        providerID = providerID,
        baseURL = baseURL,
        modelID = modelID,
        apiKey = apiKey,
        apiKeyEnv = apiKeyEnv
    )
    pendingCustomModelProvisioningEnabled = true
    provisionCurrentConversationModelFromDeviceSheet(
        force = true,
        manualSave = true
    )
}

/**
 * Marking the choice as made by the user stops selectPreferredHermesPlatformAfterSnapshotRefresh
 * from switching it after a later snapshot read.
 */
fun MainActivity.selectHermesPlatformFromDeviceSheet(platform: HermesPlatformKind) {
    selectedHermesPlatform = platform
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
    // Stops if the user has chosen a platform, or if the selection changed while the fetch was
    // running, so only the automatic choice made at fetch start can be replaced.
    if (hasUserSelectedHermesPlatform || selectedHermesPlatform != previousSelection) {
        return
    }
    if (snapshots[previousSelection]?.configured == true) {
        return
    }
    // Takes the first configured platform in configurableEntries order; if none is configured, the
    // current selection stays.
    val configured = HermesPlatformKind.configurableEntries.firstOrNull { platform ->
        snapshots[platform]?.configured == true
    } ?: return
    selectedHermesPlatform = configured
}

/**
 * The version grows on each success, so an observer can tell two successes for the same platform
 * apart.
 */
private fun MainActivity.markHermesPlatformProvisioningSucceeded(platform: HermesPlatformKind) {
    platformProvisioningLastSucceededPlatform = platform
    platformProvisioningSuccessVersion += 1
}

/**
 * Reads IM-platform snapshots for every platform the device reports, merges them into
 * observedHermesPlatformConfigs and, if the selected platform is still waiting for a restart,
 * waits for the runtime reload. All outcomes end in the platform status fields.
 */
fun MainActivity.refreshHermesPlatformConfigSnapshotFromDeviceSheet() {
    // Captured before the coroutine starts; it becomes the previous selection for the auto-switch
    // and names the platform in the failure message even if the selection changes later.
    val platform = selectedHermesPlatform
    val device = claimedDevice ?: run {
        showDeviceUnavailableMessage("请先绑定设备，再读取 IM 平台配置。")
        return
    }
    val bootstrap = sessionStore.loadRuntimeBootstrap()
    if (bootstrap == null || !bootstrap.isModelProvisioningConfigReady(device)) {
        showDeviceUnavailableMessage("设备连接配置缺失，请重新导入设备激活链接。")
        return
    }

    platformProvisioningStatusMessage = "正在读取 ${platform.displayName} 配置..."
    platformProvisioningStatusIsError = false
    platformProvisioningBusy = true
    refreshComposeChrome()
    // Cancels any running platform operation, including a configure write or QR status check,
    // since all of them share this slot.
    platformProvisioningJob?.cancel()
    platformProvisioningJob = activityScope.launch {
        try {
            val connectionTarget = currentPlatformProvisioningConnectionTarget(device, bootstrap)
            val client = PlatformProvisioningClient(forceP2POnly = sessionStore.loadForceP2POnly())
            val requesterInstallID = requesterInstallId()
            val snapshots = client.fetchPlatformConfigSnapshots(
                device = device,
                bootstrap = bootstrap,
                requesterInstallId = requesterInstallID,
                connectionTarget = connectionTarget
            )
            // Map addition overrides entries for the platforms returned and keeps earlier
            // snapshots for any platform missing from this response.
            observedHermesPlatformConfigs = observedHermesPlatformConfigs + snapshots
            selectPreferredHermesPlatformAfterSnapshotRefresh(snapshots, platform)
            val selectedPlatform = selectedHermesPlatform
            val snapshot = snapshots[selectedPlatform]
            platformProvisioningStatusMessage = snapshot?.let {
                "${selectedPlatform.displayName}：${platformConfigStatusText(it)}"
            } ?: "已读取当前 IM 平台配置。"
            platformProvisioningStatusIsError = false
            // waitForHermesPlatformRuntimeReload throws if the reload is not confirmed, and that
            // exception lands in the catch below as a read failure.
            if (snapshot?.status == HermesPlatformStatus.WrittenPendingRestart) {
                waitForHermesPlatformRuntimeReload(
                    client = client,
                    device = device,
                    bootstrap = bootstrap,
                    requesterInstallId = requesterInstallId(),
                    connectionTarget = connectionTarget,
                    platform = selectedPlatform,
                    pendingMessage = "Hermes 正在重启加载 IM 平台配置。"
                )
            }
        } catch (error: Throwable) {
            if (error !is CancellationException) {
                platformProvisioningStatusMessage = "${platform.displayName} 配置读取失败：${error.userFacingPlatformProvisioningError()}"
                platformProvisioningStatusIsError = true
            }
        } finally {
            // Runs on success, failure and cancellation; the busy state is cleared unless a newer
            // job has taken over.
            val currentJob = platformProvisioningJob
            // coroutineContext[Job] is this coroutine's own Job, so the identity check tells
            // whether platformProvisioningJob still refers to this run.
            if (currentJob == null || currentJob === coroutineContext[Job] || !currentJob.isActive) {
                platformProvisioningBusy = false
            }
            refreshComposeChrome()
        }
    }
}

/**
 * Resets all platform state: it cancels both jobs, forgets snapshots and QR login, and returns the
 * selection to Feishu with the success counter at zero and no user choice recorded.
 */
fun MainActivity.clearPlatformProvisioningRuntimeState() {
    platformProvisioningJob?.cancel()
    platformProvisioningJob = null
    weixinPlatformQrPollingJob?.cancel()
    weixinPlatformQrPollingJob = null
    hermesPlatformWeixinQrLogin = null
    observedHermesPlatformConfigs = emptyMap()
    selectedHermesPlatform = HermesPlatformKind.Feishu
    platformProvisioningSuccessVersion = 0
    platformProvisioningLastSucceededPlatform = null
    hasUserSelectedHermesPlatform = false
    platformProvisioningStatusMessage = null
    platformProvisioningStatusIsError = false
    platformProvisioningBusy = false
}

/**
 * Values are trimmed and empty ones dropped; for example a value of "  " is not sent at all.
 */
fun MainActivity.requestWeixinPlatformQrLoginFromDeviceSheet(values: Map<String, String>) {
    configureHermesPlatformFromDeviceSheet(
        HermesPlatformProvisioningRequest(
            platform = HermesPlatformKind.Weixin,
            mode = HermesPlatformProvisioningMode.QrLogin,
            values = values
                .mapValues { (_, value) -> value.trim() }
                .filterValues { value -> value.isNotEmpty() }
        )
    )
}

fun MainActivity.checkWeixinPlatformQrStatusFromDeviceSheet() {
    val qrLogin = hermesPlatformWeixinQrLogin
    // A blank QR code counts as absent, so a status check is only sent after a QR login has
    // returned a usable code.
    val qrcode = qrLogin?.qrcode?.takeIf { value -> value.isNotBlank() }
    if (qrcode == null) {
        showDeviceUnavailableMessage("请先获取微信登录二维码。")
        return
    }
    // The status check carries the QR code and its base URL; a missing or blank base URL is
    // dropped from the map rather than sent empty.
    configureHermesPlatformFromDeviceSheet(
        HermesPlatformProvisioningRequest(
            platform = HermesPlatformKind.Weixin,
            mode = HermesPlatformProvisioningMode.QrStatus,
            values = mapOf(
                "qrcode" to qrcode,
                "baseURL" to qrLogin.baseUrl.orEmpty()
            ).filterValues { value -> value.isNotBlank() }
        )
    )
}

fun MainActivity.copyWeixinPlatformQrDataFromDeviceSheet() {
    // Only a non-blank scannable payload is copied; the clip label is fixed text and the payload
    // is the clip content.
    val payload = hermesPlatformWeixinQrLogin?.scannablePayload?.takeIf { value -> value.isNotBlank() }
    if (payload == null) {
        showDeviceUnavailableMessage("当前没有可复制的微信扫码数据。")
        return
    }

    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("微信 iLink Bot 扫码数据", payload))
    Toast.makeText(this, "已复制微信扫码数据。", Toast.LENGTH_SHORT).show()
}

/**
 * Renders the payload as a PNG in the cache, exposes it through a FileProvider content URI and
 * opens a chooser that carries both the image and the raw payload text.
 */
fun MainActivity.shareWeixinPlatformQrFromDeviceSheet() {
    val payload = hermesPlatformWeixinQrLogin?.scannablePayload?.takeIf { it.isNotBlank() }
    if (payload == null) {
        showDeviceUnavailableMessage("当前没有可分享的微信二维码。")
        return
    }
    // Any failure while writing, building the URI or starting the chooser is caught here and
    // shown; the throwable's message is used when it is not blank.
    runCatching {
        val qrFile = writeWeixinPlatformQrBitmapToCache(payload)
        val qrUri: Uri = FileProvider.getUriForFile(
            this@shareWeixinPlatformQrFromDeviceSheet,
            "${packageName}.fileprovider",
            qrFile
        )
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, qrUri)
            putExtra(Intent.EXTRA_TEXT, payload)
            // Grants the receiving app read access to the content URI; without it the target could
            // not open the image.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(shareIntent, "分享微信 iLink Bot 二维码"))
    }.onFailure { throwable ->
        showDeviceUnavailableMessage(throwable.message?.takeIf { it.isNotBlank() } ?: "微信二维码分享失败。")
    }
}

/**
 * Inserts a PNG of the QR payload into the shared images collection under Pictures/Lucy. The entry
 * is marked pending while it is written, published afterwards, and deleted if any step fails.
 */
fun MainActivity.saveWeixinPlatformQrToPhotoLibraryFromDeviceSheet() {
    val payload = hermesPlatformWeixinQrLogin?.scannablePayload?.takeIf { it.isNotBlank() }
    if (payload == null) {
        showDeviceUnavailableMessage("当前没有可保存的微信二维码。")
        return
    }
    // RELATIVE_PATH, IS_PENDING and VOLUME_EXTERNAL_PRIMARY were added to MediaStore in API 29, so
    // older systems get a message instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        showDeviceUnavailableMessage("当前系统版本不支持直接保存到手机相册。")
        return
    }
    runCatching {
        val qrBitmap = renderPlatformQrBitmap(payload)
        // The entry stays pending (hidden) until the image has been fully written.
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "lucy-weixin-ilink-qr-${System.currentTimeMillis()}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Lucy")
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        // A null URI from insert becomes an IOException, which the surrounding runCatching turns
        // into a user message.
        val imageUri = contentResolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)
            ?: throw IOException("无法写入手机相册，请稍后重试。")
        try {
            // For PNG the quality argument is ignored because the format is lossless; a false
            // return is still treated as a write failure.
            contentResolver.openOutputStream(imageUri)?.use { outputStream ->
                if (!qrBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
                    throw IOException("二维码图片编码失败。")
                }
            } ?: throw IOException("无法写入手机相册，请稍后重试。")
            // The values are cleared so the update changes only IS_PENDING, which publishes the
            // finished image.
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            contentResolver.update(imageUri, values, null, null)
        } catch (throwable: Throwable) {
            // Removes the half-written entry; a failure to delete is suppressed so the original
            // error is the one rethrown and shown.
            runCatching { contentResolver.delete(imageUri, null, null) }
            throw throwable
        }
        // Reached only after the image was written and published.
        Toast.makeText(this, "已保存到手机相册。", Toast.LENGTH_SHORT).show()
    }.onFailure { throwable ->
        showDeviceUnavailableMessage(throwable.message?.takeIf { it.isNotBlank() } ?: "微信二维码保存失败。")
    }
}

fun MainActivity.saveHermesPlatformConfigurationFromDeviceSheet(
    platform: HermesPlatformKind,
    values: Map<String, String>
) {
    configureHermesPlatformFromDeviceSheet(
        HermesPlatformProvisioningRequest(
            platform = platform,
            mode = HermesPlatformProvisioningMode.Configure,
            values = values
                .mapValues { (_, value) -> value.trim() }
                .filterValues { value -> value.isNotEmpty() }
        )
    )
}

fun MainActivity.disconnectHermesPlatformFromDeviceSheet(platform: HermesPlatformKind) {
    configureHermesPlatformFromDeviceSheet(
        HermesPlatformProvisioningRequest(
            platform = platform,
            mode = HermesPlatformProvisioningMode.Disconnect,
            values = if (platform == HermesPlatformKind.Weixin) {
                mapOf(
                    "WEIXIN_ACCOUNT_ID" to observedHermesPlatformConfigs[platform]
                        ?.fields
                        ?.get("WEIXIN_ACCOUNT_ID")
                        ?.value
                        .orEmpty()
                ).filterValues { value -> value.isNotBlank() }
            } else {
                emptyMap()
            }
        )
    )
}

/**
 * Polls the device's platform snapshots until the given platform is present and no longer
 * WrittenPendingRestart. The first fetch comes after 2.5 s and there are at most 12 fetches, about
 * 30 s in total. Each fetch merges its snapshots into observedHermesPlatformConfigs. If none
 * confirms the reload, it throws PlatformProvisioningException.
 */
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
    // Holds only the most recent fetch error; a later fetch that succeeds but still shows a
    // pending restart does not clear it.
    var lastSnapshotError: String? = null
    repeat(12) {
        // The delay is outside the try, so cancellation during the wait propagates straight out of
        // repeat.
        delay(2500)
        try {
            val snapshots = client.fetchPlatformConfigSnapshots(
                device = device,
                bootstrap = bootstrap,
                requesterInstallId = requesterInstallId,
                connectionTarget = connectionTarget,
            )
            observedHermesPlatformConfigs = observedHermesPlatformConfigs + snapshots
            val snapshot = snapshots[platform]
            // A missing snapshot for the platform counts as not yet reloaded, just like a pending
            // one.
            if (snapshot != null && snapshot.status != HermesPlatformStatus.WrittenPendingRestart) {
                platformProvisioningStatusMessage = "Hermes 已重启并加载最新 IM 平台配置。"
                platformProvisioningStatusIsError = false
                refreshComposeChrome()
                return
            }
        } catch (exception: CancellationException) {
            // Rethrown so the generic catch below cannot swallow cancellation and keep polling.
            throw exception
        } catch (error: Throwable) {
            lastSnapshotError = error.userFacingPlatformProvisioningError()
        }
        refreshComposeChrome()
    }
    // With a recorded error the message ends with "last read failed: <error>"; without one it asks
    // the user to read the device state again later.
    val suffix = lastSnapshotError
        ?.let { "最后一次读取失败：$it" }
        ?: "请稍后重新读取设备状态。"
    throw PlatformProvisioningException(
        "Hermes 重启后尚未确认加载最新 IM 平台配置，$suffix",
    )
}

/**
 * Combines a new QR login state with the earlier one: each non-null field of the new state wins
 * and null fields are filled from the fallback. An Unknown status also takes the fallback's
 * status; for example, a new state with only a status keeps the old QR code and base URL.
 */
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

/**
 * Replaces only the status and keeps the QR code, URLs and interval.
 */
private fun HermesPlatformQrLoginState.withStatus(
    status: HermesPlatformQrLoginStatus,
): HermesPlatformQrLoginState {
    return copy(status = status)
}

/**
 * Schedules one delayed status check for a pending Weixin QR login. The check goes through
 * configureHermesPlatformFromDeviceSheet, whose result calls this function again, so repeated
 * checks form a chain until the login leaves Pending.
 */
private fun MainActivity.scheduleWeixinPlatformQrStatusPolling(
    qrLogin: HermesPlatformQrLoginState,
) {
    // The previous poll is cancelled first in every case, so a finished or replaced login never
    // leaves an older poll running.
    weixinPlatformQrPollingJob?.cancel()
    if (qrLogin.status != HermesPlatformQrLoginStatus.Pending) {
        weixinPlatformQrPollingJob = null
        return
    }
    // Without a non-blank QR code there is nothing to check, so nothing is scheduled.
    val qrcode = qrLogin.qrcode?.takeIf(String::isNotBlank) ?: return
    // The interval from the device is clamped to 5–120 s; for example 2000 becomes 5000, 300000
    // becomes 120000, and a missing interval uses 30000.
    val delayMilliseconds = qrLogin.pollIntervalMilliseconds
        ?.coerceIn(5_000, 120_000)
        ?: 30_000L
    weixinPlatformQrPollingJob = activityScope.launch {
        delay(delayMilliseconds)
        val current = hermesPlatformWeixinQrLogin
        // After the wait the state is read again, and polling stops if the login is no longer
        // pending or a different QR code has replaced it.
        if (current?.status != HermesPlatformQrLoginStatus.Pending ||
            current.qrcode != qrcode
        ) {
            return@launch
        }
        // If another platform operation is running, polling is pushed back, because a status check
        // would cancel that operation through platformProvisioningJob.
        if (platformProvisioningBusy) {
            scheduleWeixinPlatformQrStatusPolling(current)
        } else {
            checkWeixinPlatformQrStatusFromDeviceSheet()
        }
    }
}

/**
 * Each call writes a new timestamp-named PNG into a cache subdirectory; nothing here deletes
 * earlier files.
 */
private fun MainActivity.writeWeixinPlatformQrBitmapToCache(payload: String): File {
    // mkdirs has no effect when the directory already exists, so repeated shares reuse it.
    val cacheDirectory = File(cacheDir, "lucy-platform-qrcodes").apply { mkdirs() }
    val output = File(cacheDirectory, "weixin-ilink-${System.currentTimeMillis()}.png")
    output.outputStream().use { stream ->
        val bitmap = renderPlatformQrBitmap(payload, 720)
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
            throw IOException("二维码图片编码失败。")
        }
    }
    return output
}

/**
 * Encodes the content as a QR code with a one-module quiet zone and UTF-8 text encoding, then
 * copies the matrix into a sizePx by sizePx ARGB bitmap, black for set modules and white
 * otherwise.
 */
private fun renderPlatformQrBitmap(content: String, sizePx: Int = 720): Bitmap {
    val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java).apply {
        put(EncodeHintType.MARGIN, 1)
        put(EncodeHintType.CHARACTER_SET, "UTF-8")
    }
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
    val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    // One setPixel call per pixel, 518,400 calls at the default 720 px.
    for (x in 0 until sizePx) {
        for (y in 0 until sizePx) {
            bitmap.setPixel(x, y, if (matrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
        }
    }
    return bitmap
}

/**
 * Resolves how to reach the claimed device for platform requests. Transport errors from both steps
 * become PlatformProvisioningException, so userFacingPlatformProvisioningError returns their
 * message as is.
 */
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
        // Errors whose text contains either marker are reported with one offline message; any
        // other transport error keeps its own user-facing text.
        if (message.contains("当前不可连接") || message.contains("P2P/Relay")) {
            throw PlatformProvisioningException("绑定设备当前不可连接，请确认设备在线后重试。")
        }
        throw PlatformProvisioningException(error.userFacingPlatformProvisioningError())
    }
    // The second step builds the connection target; a missing ticket and an unavailable transport
    // both use the same offline message.
    return try {
        currentHermesConnectionTargetForRegisteredDevice(
            registeredDevice = connectableDevice,
            bootstrap = bootstrap,
            missingTicketMessage = "绑定设备当前不可连接，请确认设备在线后重试。",
            unavailableMessage = "绑定设备当前不可连接，请确认设备在线后重试。"
        )
    } catch (error: HermesTransportUnavailableException) {
        throw PlatformProvisioningException(error.userFacingPlatformProvisioningError())
    }
}

/**
 * Only WrittenPendingRestart yields text; the when is exhaustive over the three statuses.
 */
fun platformConfigStatusText(snapshot: HermesPlatformConfigSnapshot): String {
    return when (snapshot.status) {
        HermesPlatformStatus.NotConfigured -> ""
        HermesPlatformStatus.WrittenPendingRestart -> "已写入待重启"
        HermesPlatformStatus.Effective -> ""
    }
}

/**
 * A manual save that is not forced, so a running model job or a matching receipt for consistent
 * live config still stops the write.
 */
fun MainActivity.saveModelConfigurationFromDeviceSheet() {
    provisionCurrentConversationModelFromDeviceSheet(manualSave = true)
}

/**
 * Rebuilds the draft from a live snapshot, sorting the device's main route into either a Cephalon
 * selection or a custom provider profile. If the snapshot reports neither a model nor a base URL,
 * the provider fields of the draft are left alone.
 */
private fun MainActivity.syncPendingModelConfigurationDraftFromSnapshot(snapshot: HermesModelConfigSnapshot) {
    val provider = snapshot.main?.provider?.trim().orEmpty()
    val modelName = snapshot.main?.model?.trim().orEmpty()
    val baseUrl = snapshot.main?.baseURL?.trim().orEmpty()
    val currentSession = session
    // The fixed service address is preferred over the session's base URL; the model base URL
    // compared below is derived from it.
    val canonicalCephalonBaseUrl = "https://prod.platform.example/cephalon/user-center".takeIf(String::isNotBlank)
        ?: currentSession?.baseUrl?.takeIf(String::isNotBlank)
    val canonicalCephalonModelBaseUrl = canonicalCephalonBaseUrl
        ?.let { modelBaseURLFromCephalonBaseURL(it) }
        ?.trim()
        ?.trimEnd(*charArrayOf())
    // The route counts as Cephalon when the provider is a Cephalon alias, a model is named, and
    // the base URL is blank, equals the derived model base URL, or there is nothing to compare
    // against.
    val isCephalonProvisioning = provider.isCephalonModelProviderID() &&
        (canonicalCephalonModelBaseUrl == null || baseUrl.trimEnd(*charArrayOf()).isBlank() || baseUrl.trimEnd(*charArrayOf()) == canonicalCephalonModelBaseUrl) &&
        modelName.isNotBlank()

    // A Cephalon route drafts only the model ID and switches custom provisioning off, dropping any
    // drafted profile.
    if (isCephalonProvisioning) {
        pendingSelectedCephalonModelId = modelName
        pendingCustomModelProvisioningEnabled = false
        pendingCustomModelProviderProfile = null
    } else if (modelName.isNotBlank() || baseUrl.isNotBlank()) {
        pendingSelectedCephalonModelId = null
        pendingCustomModelProvisioningEnabled = true
        // Missing parts take the defaults shown; for example model "x" with a blank provider and
        // base URL gives provider "deepseek" with the default base URL. The API key always comes
        // from the store, and the key environment name from the snapshot when it reports one.
        pendingCustomModelProviderProfile = CustomModelProviderProfile(
            providerID = provider.ifBlank { "deepseek" },
            baseURL = baseUrl.ifBlank { "https://api.deepseek.com/v1" },
            modelID = modelName.ifBlank { "deepseek-chat" },
            apiKey = sessionStore.loadCustomModelAPIKey(),
            apiKeyEnv = snapshot.main?.keyEnv?.trim()?.takeUnless { it.isEmpty() }
                ?: sessionStore.loadCustomModelAPIKeyEnv()
        )
    }
    // The image input mode is drafted only when the snapshot reports one; otherwise any earlier
    // draft value stays.
    snapshot.imageInputMode?.let { pendingHermesImageInputMode = it }
}

/**
 * Marks the claimed device as needing a model write unless a receipt already matches the active
 * configuration; with no device, or with a matching receipt, all pending and deferred state is
 * cleared.
 */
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

/**
 * Prepares a manual save. It returns false and shows an error state when there is no claimed
 * device or no complete descriptor. Otherwise it marks the device pending, lifts any retry
 * deferral and shows the descriptor summary as a retryable status.
 */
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
    // Clearing the deferral means the five-minute hold set by deferModelProvisioningRetry no
    // longer blocks this device.
    deferredModelProvisioningRetryKey = null
    deferredModelProvisioningRetryAfterMilliseconds = null
    modelProvisioningStatusMessage = "${modelProvisioningSummary(descriptor)}"
    modelProvisioningStatusIsError = false
    modelProvisioningStatusRetryable = true
    refreshComposeChrome()
    return true
}

/**
 * Starts a silent, non-forced write that runs only if the claimed device is marked pending; the
 * given session is used instead of the stored one.
 */
internal fun MainActivity.prepareCephalonModelAccessAfterAuthentication(currentSession: CephalonSession) {
    startCurrentConversationModelProvisioning(
        currentSessionOverride = currentSession,
        requirePendingProvisioning = true,
        force = false,
        surfaceErrors = false
    )
}

/**
 * Fires the pending write only when a session and a claimed device exist, the matched device is
 * online now and is the claimed device, and that device is the one marked pending.
 */
internal fun MainActivity.triggerPendingModelProvisioningIfNeeded(matchedDevice: RegisteredLucyDevice?) {
    val currentSession = session ?: return
    val claimedDevice = claimedDevice ?: return
    if (matchedDevice?.isOnlineAt(System.currentTimeMillis()) != true || matchedDevice.deviceId != claimedDevice.controlDeviceId) {
        return
    }
    if (pendingModelProvisioningDeviceID != matchedDevice.deviceId) {
        return
    }

    prepareCephalonModelAccessAfterAuthentication(currentSession)
}

/**
 * Clears the pending device together with the retry deferral.
 */
internal fun MainActivity.clearPendingModelProvisioningState() {
    pendingModelProvisioningDeviceID = null
    deferredModelProvisioningRetryKey = null
    deferredModelProvisioningRetryAfterMilliseconds = null
}

/**
 * Clears only the pending device ID, and only when it belongs to the current claimed device; the
 * deferral is kept. With no claimed device, all pending state is cleared.
 */
internal fun MainActivity.clearPendingModelProvisioningIfMatchesCurrentClaimedDevice() {
    val claimedDevice = claimedDevice ?: run {
        clearPendingModelProvisioningState()
        return
    }
    if (pendingModelProvisioningDeviceID == claimedDevice.controlDeviceId) {
        pendingModelProvisioningDeviceID = null
    }
}

/**
 * A receipt counts only if a descriptor can be built, the observed config is consistent with it,
 * and the store holds a receipt for the same device, model, base URL, image mode and auxiliary
 * signature. Since no observed config counts as consistent, the stored receipt alone decides
 * before the first read.
 */
internal fun MainActivity.hasCurrentModelProvisioningReceipt(device: ClaimedLucyDevice): Boolean {
    val activeModel = activeModelProvisioningDescriptor() ?: return false
    if (!observedHermesModelConfig.isConsistentWithModelProvisioningDescriptor(activeModel)) {
        return false
    }

    return sessionStore.hasCephalonModelProvisioningReceipt(
        deviceID = device.controlDeviceId,
        modelID = activeModel.receiptModelID,
        baseURL = activeModel.baseURL,
        imageInputMode = activeModel.imageInputMode,
        auxiliarySignature = activeModel.auxiliarySignature
    )
}

internal fun MainActivity.modelProvisioningRetryKey(deviceID: String, descriptor: ModelProvisioningDescriptor): String {
    return listOf(
        deviceID.trim(),
        descriptor.receiptModelID.trim(),
        descriptor.baseURL.trim(),
        descriptor.imageInputMode.storageValue,
        descriptor.auxiliarySignature.trim()
    ).joinToString(separator = "|")
}

/**
 * Returns true only for the same key before the deadline. An expired deferral is cleared here as a
 * side effect so the next check starts fresh, and a key without a deadline is never deferred.
 */
internal fun MainActivity.shouldDeferModelProvisioningRetry(key: String): Boolean {
    if (deferredModelProvisioningRetryKey != key) {
        return false
    }
    val retryAfter = deferredModelProvisioningRetryAfterMilliseconds ?: return false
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

/**
 * For a manual save the pending state is recorded first, and a false result stops the write before
 * anything starts.
 */
internal fun MainActivity.provisionCurrentConversationModelFromDeviceSheet(
    force: Boolean = false,
    surfaceErrors: Boolean = true,
    manualSave: Boolean = false
) {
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
    // Requires a pending device for pending-driven starts. The next line drops calls that are
    // neither manual nor pending-driven, so this entry only runs for manual saves and pending
    // writes.
    if (requirePendingProvisioning && pendingModelProvisioningDeviceID == null) return
    if (!manualSave && !requirePendingProvisioning) return
    // Without force, any active model job, read or write, blocks a new start.
    if (!force && modelProvisioningJob?.isActive == true) return
    // Silent calls return without a message when no session is available.
    val currentSession = currentSessionOverride ?: session ?: if (surfaceErrors) {
        showDeviceUnavailableMessage("请先登录端脑云账户，再写入设备模型配置。")
        return
    } else {
        return
    }
    // A pending-driven call with no claimed device also clears the pending state, since there is
    // no device left to write to.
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
    // A pending-driven write runs only for the device that was marked pending.
    if (requirePendingProvisioning && pendingDeviceID != device.controlDeviceId) {
        return
    }
    val bootstrap = sessionStore.loadRuntimeBootstrap()
    if (bootstrap == null || !bootstrap.isModelProvisioningConfigReady(device)) {
        if (requirePendingProvisioning) {
            clearPendingModelProvisioningState()
        }
        if (surfaceErrors) {
            showDeviceUnavailableMessage("设备连接配置缺失，请重新导入设备激活链接。")
        }
        return
    }
    // An incomplete descriptor leaves the pending state in place, so a later trigger can try again
    // once the settings are complete.
    val descriptor = activeModelProvisioningDescriptor(writeToDevice = true) ?: run {
        if (surfaceErrors) {
            showDeviceUnavailableMessage("模型配置不完整，无法写入当前设备。")
        }
        return
    }
    // The write is skipped when the live config matches and a receipt exists; force bypasses this
    // check, and a missing live config counts as matching.
    val liveMatchesDescriptor = observedHermesModelConfig.isConsistentWithModelProvisioningDescriptor(descriptor)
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
    // The key identifies this exact device and configuration, so a deferral for one model does not
    // hold back a different one.
    val retryKey = modelProvisioningRetryKey(device.controlDeviceId, descriptor)
    if (requirePendingProvisioning && shouldDeferModelProvisioningRetry(retryKey)) {
        return
    }
    val providerSummary = modelProvisioningSummary(descriptor)
    // Progress is hidden only for silent pending-driven writes; those run without touching the
    // status fields or the write flag.
    val publishProgress = surfaceErrors || !requirePendingProvisioning
    if (publishProgress) {
        modelProvisioningStatusMessage = "正在写入设备模型配置..."
        modelProvisioningStatusIsError = false
        modelProvisioningStatusRetryable = false
        modelConfigurationWriteInProgress = true
        refreshComposeChrome()
    }
    modelProvisioningJob?.cancel()
    modelProvisioningJob = activityScope.launch {
        try {
            // Built inside the coroutine because the Cephalon path fetches an API token with a
            // suspend call.
            val request = modelProvisioningRequest(descriptor, currentSession, writeToDevice = true)
            val connectionTarget = currentModelProvisioningConnectionTarget(device, bootstrap)
            val result = ModelProvisioningClient(forceP2POnly = sessionStore.loadForceP2POnly()).provisionModel(
                device,
                bootstrap,
                requesterInstallId(),
                request,
                connectionTarget,
            )
            // The draft is committed before the receipt is stored; the receipt takes the image
            // mode and auxiliary signature from the request that was sent.
            if (result is ModelProvisioningResult.Applied) {
                commitPendingModelConfigurationDraft()
                sessionStore.markCephalonModelProvisioned(
                    deviceID = device.controlDeviceId,
                    modelID = descriptor.receiptModelID,
                    baseURL = descriptor.baseURL,
                    imageInputMode = request.imageInputMode,
                    auxiliarySignature = request.auxiliarySignature,
                    atMilliseconds = System.currentTimeMillis(),
                )
                clearPendingModelProvisioningIfMatchesCurrentClaimedDevice()
                // The applied config, when returned, replaces the observed one, so later
                // consistency and receipt checks compare against what the device reported.
                result.appliedConfig?.let { observedHermesModelConfig = it }
            }
            val message = when (result) {
                is ModelProvisioningResult.Applied ->
                    "已切换为 ${modelConfigSummary(result.appliedConfig) ?: providerSummary}。"
                is ModelProvisioningResult.RestartDeferred -> result.message
            }
            // A deferred restart holds back only pending-driven retries for five minutes; manual
            // saves are not deferred.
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
            // An expired account session is handled by expireAccountSession instead of a status
            // message.
            if (error.shouldExpireCephalonSession()) {
                expireAccountSession(error = error)
            } else {
                val message = error.userFacingModelProvisioningError()
                // When the live configuration is missing, the pending state is dropped so
                // automatic triggers stop retrying it.
                if (requirePendingProvisioning && message.isModelProvisioningMissingLiveConfigurationCopy()) {
                    clearPendingModelProvisioningState()
                }
                // Pending-driven failures with device-unavailable copy stay silent; every other
                // failure updates the status, if shown, and the message.
                if (!requirePendingProvisioning || !message.isModelProvisioningDeviceUnavailableCopy()) {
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
            // Runs on every exit; for silent writes the flag was never set, so clearing it has no
            // effect.
            modelConfigurationWriteInProgress = false
            refreshComposeChrome()
        }
    }
}

/**
 * Turns a descriptor into the request to send. The Cephalon path fetches or creates an API token
 * with the session's access token and sets the switch, restart and write flags from writeToDevice.
 * A custom descriptor already carries its request.
 */
suspend fun MainActivity.modelProvisioningRequest(
    descriptor: ModelProvisioningDescriptor,
    currentSession: CephalonSession,
    writeToDevice: Boolean = true,
): ModelProvisioningRequest {
    return when (descriptor) {
        is ModelProvisioningDescriptor.Cephalon -> {
            val client = CephalonClient(baseUrl = currentSession.baseUrl)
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
                switchDefaultModel = writeToDevice,
                restartRequested = writeToDevice,
                apiMode = "chat_completions",
                imageInputMode = descriptor.imageInputMode,
                writeConfig = writeToDevice,
                auxiliaryModels = descriptor.auxiliaryModels,
            )
        }

        is ModelProvisioningDescriptor.Custom -> descriptor.request
    }
}

fun MainActivity.activeModelProvisioningDescriptor(writeToDevice: Boolean = true): ModelProvisioningDescriptor? {
    // Each setting prefers the pending draft and falls back to the store.
    val imageInputMode = pendingHermesImageInputMode ?: sessionStore.loadHermesImageInputMode()
    val auxiliaryRoutes = activeAuxiliaryModelRoutes()

    // A drafted on/off choice for custom provisioning overrides the stored one, so a toggle in the
    // sheet changes the descriptor at once.
    val useCustomModel = pendingCustomModelProvisioningEnabled
        ?: sessionStore.loadCustomModelProvisioningEnabled()
    if (useCustomModel) {
        // When a draft profile exists, all five fields come from it; the store is used only when
        // no profile is drafted.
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
            automaticModelProvisioningEnabled = writeToDevice,
            imageInputMode = imageInputMode,
            auxiliaryModels = auxiliaryRoutes,
        )
    }

    // The drafted Cephalon model wins over the selected one; if the helper returns null, no
    // descriptor is built.
    val cephalonTarget = selectedCephalonModelIDForProvisioning(
        pendingSelectedCephalonModelId ?: selectedCephalonModelId,
    ) ?: return null
    // Fixed service URL first, then the signed-in session's base URL.
    val modelBaseURL = "https://prod.service.example/cephalon/user-center".takeUnless { it.isBlank() }
        ?: session?.baseUrl
            ?.takeUnless { it.isBlank() }
        ?: return null
    // The model base URL is derived from the service base URL; a null result means no descriptor.
    val modelBaseURLForSlot = modelBaseURLFromCephalonBaseURL(modelBaseURL)
        ?: return null
    // The auxiliary signature is computed from the same routes that are sent, so receipts change
    // whenever an auxiliary route changes.
    return ModelProvisioningDescriptor.Cephalon(
        modelID = cephalonTarget,
        baseURL = modelBaseURLForSlot,
        imageInputMode = imageInputMode,
        auxiliaryModels = auxiliaryRoutes,
        auxiliarySignature = auxiliaryRoutes.auxiliarySignature(),
    )
}

/**
 * Maps the effective auxiliary preferences to routes. InheritMain keeps an optional model ID, and
 * Custom becomes an Explicit route only when complete; incomplete custom preferences are silently
 * left out.
 */
fun MainActivity.activeAuxiliaryModelRoutes(): List<HermesAuxiliaryModelProvisioningRoute> {
    return currentAuxiliaryModelProvisioningPreferences().mapNotNull { preference ->
        when (preference.mode) {
            HermesAuxiliaryModelPreferenceMode.InheritMain -> HermesAuxiliaryModelProvisioningRoute(
                slot = preference.slot,
                mode = HermesAuxiliaryModelProvisioningMode.InheritMain,
                modelID = preference.modelID.trim().takeIf { it.isNotEmpty() },
            )

            HermesAuxiliaryModelPreferenceMode.Custom -> {
                // A blank provider defaults to "deepseek", which is also used as the provider
                // name.
                val providerID = preference.providerID.trim().ifBlank { "deepseek" }
                val baseURL = preference.baseURL.trim()
                val modelID = preference.modelID.trim()
                val apiKey = preference.apiKey.trim()
                val scheme = runCatching { URI(baseURL).scheme?.lowercase(Locale.ROOT) }.getOrNull()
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
                        apiMode = "chat_completions",
                        keyEnv = preference.apiKeyEnv.trim().takeIf { it.isNotEmpty() },
                    )
                }
            }
        }
    }
}

/**
 * Applies the same trimmed checks as activeAuxiliaryModelRoutes, so a preference that passes here
 * yields an Explicit route there.
 */
fun HermesAuxiliaryModelPreference.isCompleteForProvisioning(): Boolean {
    return when (mode) {
        HermesAuxiliaryModelPreferenceMode.InheritMain -> true
        HermesAuxiliaryModelPreferenceMode.Custom -> {
            val scheme = runCatching { URI(baseURL.trim()).scheme?.lowercase(Locale.ROOT) }.getOrNull()
            baseURL.trim().isNotEmpty() &&
                modelID.trim().isNotEmpty() &&
                apiKey.trim().isNotEmpty() &&
                (scheme == "http" || scheme == "https")
        }
    }
}

/**
 * Short "provider / model" text for status lines; a null descriptor gives a generic label.
 */
fun MainActivity.modelProvisioningSummary(descriptor: ModelProvisioningDescriptor?): String {
    return when (descriptor) {
        is ModelProvisioningDescriptor.Cephalon -> "cephalon / ${descriptor.modelID}"
        is ModelProvisioningDescriptor.Custom -> "${descriptor.request.providerID} / ${descriptor.request.modelID}"
        null -> "模型配置"
    }
}

/**
 * A blank or missing summary gives null, letting callers fall back to their own text.
 */
fun MainActivity.modelConfigSummary(snapshot: HermesModelConfigSnapshot?): String? {
    val summary = snapshot?.main?.summary?.trim()?.takeIf { it.isNotEmpty() }
    return summary
}

/**
 * Same resolution as currentPlatformProvisioningConnectionTarget, but failures become
 * ModelProvisioningException with model-provisioning error text, and a missing account ID has its
 * own message.
 */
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
        if (message.contains("当前不可连接") || message.contains("P2P/Relay")) {
            throw ModelProvisioningException("绑定设备当前不可连接，请确认设备在线后重试。")
        }
        throw ModelProvisioningException(error.userFacingModelProvisioningError())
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
        throw ModelProvisioningException(error.userFacingModelProvisioningError())
    }
}

/**
 * Loads the Cephalon model list once per base URL. The loading flag stops concurrent loads, and a
 * non-empty list already loaded for the same base URL is reused.
 */
fun MainActivity.refreshCephalonModelOptionsFromDeviceSheet() {
    if (cephalonModelOptionsLoading) {
        return
    }
    // Prefer the fixed user-center endpoint; fall back to the signed-in session's base URL.
    val baseUrl = "https://prod.service.example/cephalon/user-center"
        .ifBlank { session?.baseUrl?.takeIf { it.isNotBlank() } }
        ?: return
    // An empty list is fetched again, so a failed or empty load does not stay cached.
    if (cephalonModelOptionsLoadedBaseUrl == baseUrl && cephalonModelOptions.isNotEmpty()) {
        return
    }

    cephalonModelOptionsLoading = true
    cephalonModelOptionsError = null
    refreshComposeChrome()
    // The job is not kept in a field, so other operations never cancel it.
    activityScope.launch {
        try {
            cephalonModelOptions = CephalonClient(baseUrl).fetchAvailableModelOptions()
            cephalonModelOptionsLoadedBaseUrl = baseUrl
            cephalonModelOptionsError = null
        } catch (error: Throwable) {
            // On failure the list and the loaded URL are cleared so the next call tries again.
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

/**
 * Blank IDs are ignored; the trimmed ID is drafted and saved only when a write is applied.
 */
fun MainActivity.selectCephalonModelFromDeviceSheet(option: CephalonModelOption) {
    val modelId = option.id.trim()
    if (modelId.isBlank()) {
        return
    }
    pendingSelectedCephalonModelId = modelId
    setPendingModelConfigurationStatus()
}

/**
 * Persisted at once. Enabling marks the device pending and, with a session, tries a silent pending
 * write; disabling drops all pending and deferred state.
 */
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

/**
 * With no pending edits, the stored list is returned unchanged. Otherwise pending preferences
 * replace stored ones slot by slot, and the result follows the order of
 * configurableAuxiliarySlots, dropping any slot outside that list.
 */
fun MainActivity.currentAuxiliaryModelProvisioningPreferences(): List<HermesAuxiliaryModelPreference> {
    if (pendingAuxiliaryModelPreferences.isEmpty()) {
        return sessionStore.loadHermesAuxiliaryModelProvisioningPreferences()
    }
    val saved = sessionStore.loadHermesAuxiliaryModelProvisioningPreferences()
        .associateBy { it.slot }
        .toMutableMap()
    pendingAuxiliaryModelPreferences.forEach { (slot, preference) ->
        saved[slot] = preference
    }
    return HermesModelSlot.configurableAuxiliarySlots.mapNotNull { saved[it] }
}

// MainActivity model-provisioning helpers: commit or discard pending model configuration drafts,
// check whether a draft is pending and consistent with the active provisioning descriptor,
// and map provisioning errors to user-facing messages.
internal fun MainActivity.commitPendingModelConfigurationDraft() {
    // Each pending field is saved only if set, then every pending field is cleared, so a second
    // commit saves nothing.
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
    // Auxiliary preferences are saved one per slot; slots not edited keep their stored values.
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

/**
 * True only if some draft field is set and the resulting configuration differs from the observed
 * one. A missing descriptor or no observed config counts as pending, so an edit that matches the
 * live config reports no pending draft.
 */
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

/**
 * Stores nothing; it only triggers a redraw after a draft change.
 */
internal fun MainActivity.setPendingModelConfigurationStatus() {
    refreshComposeChrome()
}

internal fun HermesModelConfigSnapshot?.isConsistentWithModelProvisioningDescriptor(
    descriptor: ModelProvisioningDescriptor
): Boolean {
    // With nothing observed yet the config counts as consistent; a snapshot without a main route
    // does not.
    if (this == null) return true
    val main = main ?: return false
    // Image mode is compared only when the snapshot reports one.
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
    // The model must match exactly after trimming; a missing model never matches.
    if (model?.trim()?.takeIf { it.isNotEmpty() } != modelID.trim()) return false
    val actualProvider = provider?.trim()?.takeIf { it.isNotEmpty() }
    // A missing provider is accepted. A different provider matches only when aliases are allowed
    // and both names are Cephalon aliases, for example "lucy-cephalon" against "cephalon".
    if (actualProvider != null && actualProvider != providerID.trim()) {
        val cephalonAlias = allowCephalonProviderAliases &&
            providerID.trim().isCephalonModelProviderID() &&
            actualProvider.isCephalonModelProviderID()
        if (!cephalonAlias) return false
    }
    // A missing base URL is accepted; otherwise it must equal the expected one after trimming.
    val actualBaseURL = baseURL?.trim()?.takeIf { it.isNotEmpty() }
    return actualBaseURL == null || actualBaseURL == expectedBaseURL.trim()
}

/**
 * Trimmed and lowercased, so " Cephalon " counts as an alias.
 */
private fun String.isCephalonModelProviderID(): Boolean = trim().lowercase() in setOf("cephalon", "lucy-cephalon")

internal fun Throwable.userFacingPlatformProvisioningError(): String {
    // A PlatformProvisioningException message is used even when blank; only a null message falls
    // back.
    if (this is PlatformProvisioningException) {
        return message ?: "IM 平台配置暂不可用，请稍后重试。"
    } else if (this is HermesTransportUnavailableException) {
        return message?.takeIf { it.isNotBlank() } ?: "设备连接不可用，无法操作 IM 平台配置。"
    } else if (this is LucyServiceHttpException) {
        return when (statusCode) {
            // Authorization failures such as 401 or 403 get a permission message; every other HTTP
            // status gets a generic service message.
            401, 403 -> "没有 IM 平台配置权限，无法操作当前设备。"
            else -> "IM 平台配置服务暂不可用，请稍后重试。"
        }
    }
    return message?.takeIf { it.isNotBlank() } ?: "IM 平台配置暂不可用，请稍后重试。"
}

// Starts the IM platform configuration write from the device sheet, runs it in the activity
// scope, then handles restart reloads, QR status follow-up and user-facing errors.

private fun MainActivity.configureHermesPlatformFromDeviceSheet(
    request: HermesPlatformProvisioningRequest
) {
    // Needs a claimed device and a ready bootstrap before any state changes, like the read path.
    val device = claimedDevice
    if (device == null) {
        showDeviceUnavailableMessage("请先绑定设备，再写入 IM 平台配置。")
        return
    }
    val bootstrap = sessionStore.loadRuntimeBootstrap()
    if (bootstrap == null || !bootstrap.isModelProvisioningConfigReady(device)) {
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
    // Weixin polling is stopped so no status check fires during this operation; the result
    // handling below reschedules it when the login is still pending.
    if (request.platform == HermesPlatformKind.Weixin) {
        weixinPlatformQrPollingJob?.cancel()
        weixinPlatformQrPollingJob = null
    }
    refreshComposeChrome()

    platformProvisioningJob?.cancel()
    platformProvisioningJob = activityScope.launch {
        // The default text is kept when the result is confirmed by waiting for a runtime reload.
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
            // Unpacks the two result types; only Applied carries a Weixin QR status, so it is null
            // for RestartPending.
            val snapshot = when (result) {
                is HermesPlatformProvisioningResult.Applied -> result.snapshot
                is HermesPlatformProvisioningResult.RestartPending -> result.snapshot
            }
            val qrLogin = when (result) {
                is HermesPlatformProvisioningResult.Applied -> result.qrLogin
                is HermesPlatformProvisioningResult.RestartPending -> result.qrLogin
            }
            val qrLoginStatus = when (result) {
                is HermesPlatformProvisioningResult.Applied -> result.weixinQrStatus
                is HermesPlatformProvisioningResult.RestartPending -> null
            }
            val restartStatus = when (result) {
                is HermesPlatformProvisioningResult.Applied -> result.restartStatus
                is HermesPlatformProvisioningResult.RestartPending -> result.restartStatus
            }
            // New QR login data is merged over the previous state and polling rescheduled from the
            // merged state.
            if (
                request.platform == HermesPlatformKind.Weixin &&
                qrLogin != null
            ) {
                hermesPlatformWeixinQrLogin = qrLogin.mergedWith(hermesPlatformWeixinQrLogin)
                scheduleWeixinPlatformQrStatusPolling(hermesPlatformWeixinQrLogin ?: qrLogin)
            } else if (
                request.platform == HermesPlatformKind.Weixin &&
                request.mode == HermesPlatformProvisioningMode.QrStatus &&
                qrLoginStatus != null
            ) {
                // With no new QR data, only the status changes; if no login state exists, it stays
                // null and nothing is scheduled.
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
            // True only for a QR login that came back pending with a usable code; the flow then
            // waits for the user to scan instead of confirming the config.
            val waitingForQr = request.mode == HermesPlatformProvisioningMode.QrLogin &&
                qrLogin?.status == HermesPlatformQrLoginStatus.Pending &&
                !qrLogin.qrcode.isNullOrBlank()
            // Non-Weixin operations always refresh. Weixin operations refresh only when a restart
            // was requested or the mode is Configure or Disconnect, so a QR status check without a
            // restart does not.
            val shouldRefreshSnapshotAfterRestart = !waitingForQr &&
                (
                    request.platform != HermesPlatformKind.Weixin ||
                        restartStatus == "restart_requested" ||
                        request.mode == HermesPlatformProvisioningMode.Configure ||
                        request.mode == HermesPlatformProvisioningMode.Disconnect
                )
            // A pending restart is waited out; after it completes, the Weixin QR state is dropped
            // because the login is finished.
            if (result is HermesPlatformProvisioningResult.RestartPending) {
                waitForHermesPlatformRuntimeReload(
                    client = client,
                    device = device,
                    bootstrap = bootstrap,
                    requesterInstallId = requesterInstallId(),
                    connectionTarget = connectionTarget,
                    platform = request.platform,
                    pendingMessage = responseText
                )
                if (request.platform == HermesPlatformKind.Weixin) {
                    hermesPlatformWeixinQrLogin = null
                }
            } else if (shouldRefreshSnapshotAfterRestart) {
                // Re-reads all snapshots; if the platform still shows a pending restart, the wait
                // path takes over and the response text stays only as the in-progress message.
                val refreshedSnapshots = client.fetchPlatformConfigSnapshots(
                    device = device,
                    bootstrap = bootstrap,
                    requesterInstallId = requesterInstallId(),
                    connectionTarget = connectionTarget
                )
                observedHermesPlatformConfigs = observedHermesPlatformConfigs + refreshedSnapshots
                val refreshedStatus = refreshedSnapshots[request.platform]?.status
                if (refreshedStatus == HermesPlatformStatus.WrittenPendingRestart) {
                    waitForHermesPlatformRuntimeReload(
                        client = client,
                        device = device,
                        bootstrap = bootstrap,
                        requesterInstallId = requesterInstallId(),
                        connectionTarget = connectionTarget,
                        platform = request.platform,
                        pendingMessage = responseText
                    )
                } else {
                    successfulStatus = responseText
                }
                // Disconnecting Weixin drops the stored QR state so an old code cannot be checked
                // again.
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
            // Success is recorded for Configure and Disconnect, and for QrStatus only when a
            // restart was involved. A QrLogin only fetches a code and never counts as success.
            when (request.mode) {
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
                HermesPlatformProvisioningMode.QrLogin -> Unit
            }
            // The toast shows the same text as the status line.
            Toast.makeText(this@configureHermesPlatformFromDeviceSheet, successfulStatus, Toast.LENGTH_LONG).show()
        } catch (throwable: Throwable) {
            if (throwable is CancellationException) {
                return@launch
            }
            // All failures, including a reload that timed out, are reported as a write failure for
            // the requested platform.
            val message = throwable.userFacingPlatformProvisioningError()
            platformProvisioningStatusMessage = "${request.platform.displayName} 配置写入失败：$message"
            platformProvisioningStatusIsError = true
            showDeviceUnavailableMessage(message)
        } finally {
            // Runs on success, failure and cancellation; the busy flag is cleared unless a newer
            // job has taken over, and the chrome is always redrawn.
            val currentJob = platformProvisioningJob
            if (currentJob == null || currentJob === coroutineContext[Job] || !currentJob.isActive) {
                platformProvisioningBusy = false
            }
            refreshComposeChrome()
        }
    }
}
