/*
 * Talks to a paired device over AndroidIrohBridge to upload and fetch media, manage library
 * folders, measure the data path and read device, update, app and Hermes privilege state. JSON
 * calls go through sendJsonRequest, which wraps a payload in a version-1 frame and parses only the
 * first reply frame. Upload chunks go through sendBinaryRequest, which packs a JSON header and raw
 * bytes into an LMB1 frame and unpacks an LMR1 reply. Most public calls move to the IO dispatcher
 * and turn malformed replies into HermesTransportUnavailableException with a fixed message. Two
 * top-level helpers pick the media device id and merge a registered device with its control-plane
 * record.
 */
package run.lucy.app

import android.os.Build
import android.util.Log
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * User-facing messages carried by HermesTransportUnavailableException when a call fails. The
 * exception factories near the end of the class build exceptions with the same text.
 */
private const val MEDIA_DATA_PLANE_UNAVAILABLE_MESSAGE = "暂时不可用，设备媒体访问请稍后重试。"
private const val MEDIA_UPLOAD_LIST_CONFIRMATION_MISSING_MESSAGE = "媒体上传成功，但设备文件列表尚未返回该项目。"
private const val ATTACHMENT_UPLOAD_UNAVAILABLE_MESSAGE = "附件上传暂时不可用，请稍后重试。"
/**
 * Values written into the kind field of request frames. sendJsonRequest also takes the text after
 * the last dot as the request id prefix, so these yield prefixes such as speedtest, info or v2.
 */
private const val DATA_PLANE_SPEEDTEST_KIND = "data_plane.speedtest"
private const val DEVICE_APPS_LIST_KIND = "device.apps.list"
private const val DEVICE_APPS_LIFECYCLE_KIND = "device.apps.lifecycle"
private const val DEVICE_INFO_KIND = "device.info"
private const val DEVICE_UPDATE_APPLY_KIND = "device.update.apply"
private const val DEVICE_UPDATE_CHECK_KIND = "device.update.check"
private const val MEDIA_DELETE_ASSET_KIND = "media.delete_asset.v2"
private const val MEDIA_GET_ASSET_CONTENT_KIND = "media.get_asset_content.v2"
private const val MEDIA_GET_PLAYBACK_PLAN_KIND = "media.get_playback_plan.v2"
private const val MEDIA_LIBRARY_INDEX_REFRESH_KIND = "media.library_index.refresh.v1"
private const val MEDIA_LIBRARY_ROOTS_ADD_KIND = "media.library_roots.add.v1"
private const val MEDIA_LIBRARY_ROOTS_LIST_KIND = "media.library_roots.list.v1"
private const val MEDIA_LIBRARY_ROOTS_REMOVE_KIND = "media.library_roots.remove.v1"
private const val HERMES_PRIVILEGES_STATUS_KIND = "runtime.hermes_privileges.status.v1"
private const val HERMES_PRIVILEGES_SET_KIND = "runtime.hermes_privileges.set.v1"

private const val MEDIA_LIBRARY_ROOTS_UNAVAILABLE_MESSAGE = "设备文件夹路径管理暂时不可用，请稍后重试。"
private const val MEDIA_LIBRARY_INDEX_UNAVAILABLE_MESSAGE = "设备媒体索引刷新暂时不可用，请稍后重试。"
private const val HERMES_PRIVILEGES_UNAVAILABLE_MESSAGE = "Hermes 权限暂时不可用，请稍后重试。"
private const val MEDIA_LIST_ASSETS_KIND = "media.list_assets"
private const val MEDIA_READ_ASSET_RANGE_KIND = "media.read_asset_range.v2"
private const val MEDIA_UPLOAD_BEGIN_KIND = "media.upload.begin.v2"
private const val MEDIA_UPLOAD_CHUNK_KIND = "media.upload.chunk.v2"
private const val MEDIA_UPLOAD_COMMIT_KIND = "media.upload.commit.v2"
private const val DEVICE_INFO_UNAVAILABLE_MESSAGE = "设备系统信息暂时不可用，请稍后重试。"
private const val DEVICE_UPDATE_CHECK_UNAVAILABLE_MESSAGE = "设备更新检查暂时不可用，请稍后重试。"
private const val DEVICE_UPDATE_APPLY_UNAVAILABLE_MESSAGE = "设备更新暂时不可用，请稍后重试。"
private const val DEVICE_APPS_LIST_UNAVAILABLE_MESSAGE = "设备应用列表暂时不可用，请稍后重试。"
private const val DEVICE_APPS_LIFECYCLE_UNAVAILABLE_MESSAGE = "设备应用操作暂时不可用，请稍后重试。"
private const val MEDIA_LIST_ASSETS_PAGE_LIMIT = 100
/**
 * 48 * 1024 = 49152 bytes, the same size as the upload buffer in uploadFileOnce, so each binary
 * chunk carries at most this many body bytes.
 */
private const val MEDIA_UPLOAD_CHUNK_BYTES = 48 * 1024
/**
 * With 6 attempts and 250 ms pauses, awaitListedAsset's defaults spend at most 5 × 250 = 1250 ms
 * in delays, plus the time of up to 12 listing calls.
 */
private const val MEDIA_UPLOAD_LIST_CONFIRMATION_ATTEMPTS = 6
private const val MEDIA_UPLOAD_LIST_CONFIRMATION_DELAY_MS = 250L
private const val MEDIA_UPLOAD_RETRY_ATTEMPTS = 4
/**
 * 512 KiB = 524288 bytes, the default chunk size of downloadAssetToFile.
 */
private const val MEDIA_DOWNLOAD_CHUNK_BYTES = 512 * 1024L
/**
 * Speed test shape: three empty probes for latency, then one 32768-byte upload and one 524288-byte
 * download. runSpeedTest uses the same numbers inline.
 */
private const val SPEED_TEST_LATENCY_SAMPLES = 3
private const val SPEED_TEST_DOWNLOAD_BYTES = 512 * 1024
private const val SPEED_TEST_UPLOAD_BYTES = 32 * 1024
private const val SPEED_TEST_UNAVAILABLE_MESSAGE = "设备数据面测速暂时不可用，请稍后重试。"
private const val MEDIA_DATA_PLANE_LOG_TAG = "LucyMedia"
/**
 * Four-byte ASCII markers at the start of binary frames. encodeMediaBinaryFrame writes LMB1 and
 * decodeMediaBinaryResponse requires LMR1.
 */
private const val MEDIA_BINARY_REQUEST_MAGIC = "LMB1"
private const val MEDIA_BINARY_RESPONSE_MAGIC = "LMR1"

/**
 * Picks the id the data plane should use. It takes a trimmed, non-empty mediaDeviceId first, then
 * the trimmed fallback, and only then the registered deviceId as stored, untrimmed. Example:
 * mediaDeviceId "  " and fallback " abc " give "abc".
 */
internal fun mediaDataPlaneDeviceId(
    registeredDevice: RegisteredLucyDevice,
    fallbackDeviceId: String,
    @Suppress("UNUSED_PARAMETER") runtimeBootstrap: LucyRuntimeBootstrap? = null,
): String =
    registeredDevice.mediaDeviceId?.trim()?.takeIf { value -> value.isNotEmpty() }
        ?: fallbackDeviceId.trim().takeIf { value -> value.isNotEmpty() }
        ?: registeredDevice.deviceId

// Fills gaps in the registered device from a matching control-plane record;
// presence and routing fields prefer the control-plane values.
internal fun mergeRegisteredDeviceForDataPlane(
    registeredDevice: RegisteredLucyDevice,
    controlPlaneDevice: RegisteredLucyDevice?,
): RegisteredLucyDevice {
    // A missing control-plane record, or one for another device, leaves the registered record
    // untouched.
    if (controlPlaneDevice == null || !controlPlaneDevice.matchesRegisteredDeviceIdentity(registeredDevice)) {
        return registeredDevice
    }
    // Blank strings and empty lists count as gaps for ownerInstallId, capabilities, peerId, ticket
    // and relayUrls, while the other fields fall back only on null. isOnline is copied from the
    // control-plane record with no fallback.
    return registeredDevice.copy(
        ownerInstallId = registeredDevice.ownerInstallId.takeIf { value -> value.isNotBlank() }
            ?: controlPlaneDevice.ownerInstallId,
        deviceType = registeredDevice.deviceType ?: controlPlaneDevice.deviceType,
        cdi = registeredDevice.cdi ?: controlPlaneDevice.cdi,
        capabilities = registeredDevice.capabilities.takeIf { value -> value.isNotEmpty() }
            ?: controlPlaneDevice.capabilities,
        peerId = controlPlaneDevice.peerId.takeIf { value -> value.isNotBlank() } ?: registeredDevice.peerId,
        ticket = controlPlaneDevice.ticket?.takeIf { value -> value.isNotBlank() } ?: registeredDevice.ticket,
        lastSeenAtMilliseconds = controlPlaneDevice.lastSeenAtMilliseconds ?: registeredDevice.lastSeenAtMilliseconds,
        presenceTtlSeconds = controlPlaneDevice.presenceTtlSeconds ?: registeredDevice.presenceTtlSeconds,
        presenceExpiresAtMilliseconds = controlPlaneDevice.presenceExpiresAtMilliseconds
            ?: registeredDevice.presenceExpiresAtMilliseconds,
        relayUrls = controlPlaneDevice.relayUrls.takeIf { value -> value.isNotEmpty() }
            ?: registeredDevice.relayUrls,
        mediaBaseUrl = registeredDevice.mediaBaseUrl ?: controlPlaneDevice.mediaBaseUrl,
        mediaAuthToken = registeredDevice.mediaAuthToken ?: controlPlaneDevice.mediaAuthToken,
        mediaDeviceId = registeredDevice.mediaDeviceId ?: controlPlaneDevice.mediaDeviceId,
        isOnline = controlPlaneDevice.isOnline,
    )
}

/**
 * The account must match first. After that, either the deviceId values are equal, or the
 * channelDeviceId values are equal after trimming. Two records whose channel ids are both null or
 * blank do not match on that path, so empty channel ids never count as a match.
 */
private fun RegisteredLucyDevice.matchesRegisteredDeviceIdentity(other: RegisteredLucyDevice): Boolean {
    if (accountId != other.accountId) {
        return false
    }
    if (deviceId == other.deviceId) {
        return true
    }
    val stableChannelDeviceId = channelDeviceId?.trim().orEmpty()
    val otherStableChannelDeviceId = other.channelDeviceId?.trim().orEmpty()
    return stableChannelDeviceId.isNotEmpty() && stableChannelDeviceId == otherStableChannelDeviceId
}


/**
 * Keeps no state between calls beyond its constructor values. Every request builds an
 * AndroidIrohRelayPolicy from the caller's relay URLs with requireDirectDataPath set to
 * forceP2POnly. Transport path updates go to onPathChanged unless a call passes its own callback.
 */
internal class MediaDataPlaneClient(
    private val bridge: AndroidIrohBridge = NativeAndroidIrohBridge(),
    private val forceP2POnly: Boolean = false,
    private val onPathChanged: (AndroidRealtimePath) -> Unit = {},
) {

    // Private marker that uploadFileOnce throws for failures worth another try. Only uploadFile
    // catches it, and it never leaves the class.
    private class RetryableMediaUploadException : Exception()

    // Tries the upload up to four times, doubling the pause between attempts up to two seconds.
    suspend fun uploadFile(
        intent: ConnectIntent,
        relayUrls: List<String>,
        accountId: String,
        deviceId: String?,
        file: File,
        kind: String,
        mimeType: String,
        displayName: String = file.name,
        storageMode: AttachmentStorageMode = AttachmentStorageMode.ChatTemporary,
        uploadPurpose: MediaUploadPurpose = MediaUploadPurpose.ChatAttachment,
        onProgress: suspend (Float) -> Unit = {},
    ): UploadedMediaAsset = withContext(Dispatchers.IO) {
        // Pause before the next attempt is 500, then 1000, then 2000 ms. A run that fails all four
        // times waits 3500 ms in total.
        var retryDelayMillis = 500L
        // Only RetryableMediaUploadException is caught here. Any other exception from
        // uploadFileOnce ends the upload at once with no retry.
        repeat(4) { uploadAttempt ->
            try {
                return@withContext uploadFileOnce(
                    intent = intent,
                    relayUrls = relayUrls,
                    accountId = accountId,
                    deviceId = deviceId,
                    file = file,
                    kind = kind,
                    mimeType = mimeType,
                    displayName = displayName,
                    storageMode = storageMode,
                    uploadPurpose = uploadPurpose,
                    onProgress = onProgress,
                )
            } catch (error: RetryableMediaUploadException) {
                // On the fourth failure the retryable marker is replaced by the generic
                // attachment-upload error.
                if (uploadAttempt == 3) {
                    throw attachmentUploadUnavailable()
                }
                delay(retryDelayMillis)
                retryDelayMillis = minOf(retryDelayMillis * 2, 2_000L)
            }
        }
        // Reached only if the loop finishes without a return or throw, which the branches above do
        // not allow.
        throw attachmentUploadUnavailable()
    }


    // Uploads one media file in a single attempt, through the begin, chunk and commit requests.
    private suspend fun uploadFileOnce(
        intent: ConnectIntent,
        relayUrls: List<String>,
        accountId: String,
        deviceId: String?,
        file: File,
        kind: String,
        mimeType: String,
        displayName: String,
        storageMode: AttachmentStorageMode,
        uploadPurpose: MediaUploadPurpose,
        onProgress: suspend (progress01: Float) -> Unit,
    ): UploadedMediaAsset {
        try {
            // require throws IllegalArgumentException for a missing path or a directory, which the
            // catch below reports as upload unavailable.
            require(file.isFile) { "media upload source is not a file: ${file.absolutePath}" }
            // A blank caller name falls back to the file's own name before passing through
            // displayAttachmentName.
            val cleanDisplayName = displayAttachmentName(displayName.ifBlank { file.name })
            // Size is read once here and reused for the begin request, the resume bound and the
            // progress ratio.
            val sizeBytes = file.length()
            // The whole file is hashed before the begin request is sent. The file is therefore
            // read in full once for sha256 and again, from the resume offset, for the chunks.
            val begin = JSONObject()
                .put("account_id", accountId)
                .put("display_name", cleanDisplayName)
                .put("kind", kind)
                .put("mime_type", mimeType)
                .put("size_bytes", sizeBytes)
                .put("storage_mode", storageMode.storageValue)
                .put("upload_purpose", uploadPurpose.wireValue)
                .put("source_device_id", intent.requesterInstallId)
                .put("source_device_name", sourceDeviceName())
                .put("sha256", sha256(file))
                .apply {
                    // device_id is sent only when non-blank, and source_created_at_ms only when
                    // lastModified is positive. File.lastModified returns 0 when the time cannot
                    // be read.
                    deviceId?.trim()?.takeIf { it.isNotEmpty() }?.let { put("device_id", it) }
                    file.lastModified().takeIf { it > 0L }?.let { put("source_created_at_ms", it) }
                }
            // A reply missing the payload, session or asset object throws JSONException from
            // getJSONObject, which becomes the upload-unavailable error.
            val beginResponse = sendJsonRequest(
                intent = intent,
                relayUrls = relayUrls,
                kind = "media.upload.begin.v2",
                payload = begin,
            )
            val beginPayload = beginResponse.getJSONObject("payload")
            val session = beginPayload.getJSONObject("session")
            val asset = beginPayload.getJSONObject("asset")
            // The session's asset_id wins. The asset object's id is the fallback, and it must then
            // be present and non-blank.
            val assetId = session.optStringOrNull("asset_id")
                ?: asset.requiredNonBlankString("asset_id")
            // The device already holds this content, so no chunks or commit are sent. Progress
            // jumps to 1 and the asset comes straight from the begin reply.
            if (session.requiredBoolean("already_exists")) {
                onProgress(1f)
                return uploadedAssetFromJson(
                    asset = asset,
                    fallbackDisplayName = cleanDisplayName,
                    fallbackKind = kind,
                    fallbackMimeType = mimeType,
                    fallbackSizeBytes = sizeBytes,
                    absolutePath = beginPayload.optionalNonBlankString("absolute_path"),
                )
            }
            val uploadId = session.requiredNonBlankString("upload_id")
            // received_bytes lets an interrupted upload resume. For example, if 98304 bytes of a
            // 120000-byte file were already received, only the last 21696 bytes are read and sent.
            val receivedBytes = session.requiredNonNegativeLong("received_bytes")
            // An upload cannot resume from a device claiming more bytes than the file has.
            if (receivedBytes > sizeBytes) throw attachmentUploadUnavailable()
            var offset = receivedBytes
            // skipFully moves the stream to the resume offset so chunk offsets line up with
            // received_bytes.
            file.inputStream().use { input ->
                skipFully(input, receivedBytes)
                // 48 KiB per chunk
                val buffer = ByteArray(49152)
                while (true) {
                    val read = input.read(buffer)
                    if (read <= 0) break
                    // copyOf(read) trims the buffer so the last, shorter chunk sends exactly the
                    // bytes read and no stale tail from the previous chunk.
                    val chunk = buffer.copyOf(read)
                    // The binary chunk header uses version 2, unlike the version-1 JSON frames.
                    // Both length and chunk_len hold the body size.
                    val header = JSONObject()
                        .put("version", 2)
                        .put("kind", "media.upload.chunk.v2")
                        .put("request_id", requestId("chunk"))
                        .put("account_id", accountId)
                        .put("asset_id", assetId)
                        .put("upload_id", uploadId)
                        .put("offset", offset)
                        .put("length", read)
                        .put("total_size_bytes", sizeBytes)
                        .put("chunk_len", read)
                    deviceId?.trim()?.takeIf { it.isNotEmpty() }?.let { header.put("device_id", it) }
                    // first is the reply's JSON header and second its body bytes.
                    val response = sendBinaryRequest(
                        intent = intent,
                        relayUrls = relayUrls,
                        header = header,
                        body = chunk,
                    )
                    // A failed chunk leads to another attempt only for the error codes
                    // retryableOrUnavailable lists. That attempt sends begin again, and the new
                    // begin reply decides the resume offset.
                    if (!response.first.requiredBoolean("ok")) {
                        throw retryableOrUnavailable(response.first)
                    }
                    // Both the reply header and the JSON body must echo this upload's ids exactly.
                    // A mismatch throws JSONException and the upload fails as unavailable.
                    response.first.requireMatchingString("upload_id", uploadId)
                    response.first.requireMatchingString("asset_id", assetId)
                    val ackPayload = JSONObject(String(response.second, Charsets.UTF_8))
                    ackPayload.requireMatchingString("upload_id", uploadId)
                    ackPayload.requireMatchingString("asset_id", assetId)
                    // The device must confirm at least everything sent so far. After a 49152-byte
                    // chunk at offset 0, a received_bytes value below 49152 fails the upload.
                    val acknowledgedBytes = ackPayload.requiredNonNegativeLong("received_bytes")
                    if (acknowledgedBytes < offset + read) throw attachmentUploadUnavailable()
                    offset += read
                    // Progress is capped at 0.98 until commit succeeds. With 100000 bytes, 49152
                    // gives 0.49152, then 98304 gives 0.98304 shown as 0.98, then 100000 also
                    // shows 0.98. An empty file skips this step, which avoids dividing 0 by 0.
                    if (sizeBytes > 0L) {
                        onProgress((offset.toFloat() / sizeBytes.toFloat()).coerceIn(0f, 0.98f))
                    }
                }
            }
            // Commit names the session by upload and asset id, and its reply supplies the final
            // asset record.
            val commit = JSONObject()
                .put("account_id", accountId)
                .put("upload_id", uploadId)
                .put("asset_id", assetId)
            val commitResponse = sendJsonRequest(
                intent = intent,
                relayUrls = relayUrls,
                kind = "media.upload.commit.v2",
                payload = commit,
            )
            val committedPayload = commitResponse.getJSONObject("payload")
            val committedAsset = committedPayload.getJSONObject("asset")
            return uploadedAssetFromJson(
                asset = committedAsset,
                fallbackDisplayName = cleanDisplayName,
                fallbackKind = kind,
                fallbackMimeType = mimeType,
                fallbackSizeBytes = sizeBytes,
                absolutePath = committedPayload.optionalNonBlankString("absolute_path"),
            ).also {
                // Full progress is reported only after the commit reply has been parsed, so a
                // malformed commit never shows 100%.
                onProgress(1f)
            }
        } catch (e: HermesTransportUnavailableException) {
            // Only the transport's closed-without-payload read error becomes retryable. Every
            // other transport failure escapes unchanged, including the unavailable errors thrown
            // inside the try block.
            if (e.isRetryableEmptyMediaResponse()) throw RetryableMediaUploadException()
            throw e
        } catch (e: RetryableMediaUploadException) {
            // Passed through so uploadFile's loop can count it as a retry.
            throw e
        } catch (e: JSONException) {
            // Malformed relay responses are reported as an unavailable upload.
            throw attachmentUploadUnavailable()
        } catch (e: IllegalArgumentException) {
            // Covers the file check, a resume skip past end of file and other argument errors.
            throw attachmentUploadUnavailable()
        }
    }




    // Polls the device's asset list until it contains assetId, compared ignoring case, and returns
    // that entry. Each round lists with the given device id and, on a miss, lists again without a
    // device filter. Pauses come only between rounds, and the call fails with the
    // list-confirmation message if no round finds the asset.
    suspend fun awaitListedAsset(
        intent: ConnectIntent,
        relayUrls: List<String>,
        accountId: String,
        deviceId: String?,
        assetId: String,
        attempts: Int = 6,
        retryDelayMillis: Long = 250L
    ): EdgeMediaAsset {
        // A blank asset id can never match, so it fails before any listing.
        val expectedAssetId = assetId.trim()
        if (expectedAssetId.isEmpty()) throw HermesTransportUnavailableException("媒体上传成功，但设备文件列表尚未返回该项目。")
        val expectedDeviceId = deviceId?.trim()?.takeIf { it.isNotEmpty() }
        // An attempts value of 0 or less still runs one round.
        repeat(attempts.coerceAtLeast(1)) { attempt ->
            val matched = listAssets(accountId = accountId, deviceId = expectedDeviceId, intent = intent, relayUrls = relayUrls)
                .firstOrNull { it.assetId.equals(expectedAssetId, ignoreCase = true) }
            if (matched != null) return matched
            // The second lookup without a device filter finds the asset when the device-filtered
            // list does not include it.
            if (expectedDeviceId != null) {
                listAssets(accountId = accountId, deviceId = null, intent = intent, relayUrls = relayUrls)
                    .firstOrNull { it.assetId.equals(expectedAssetId, ignoreCase = true) }
                    ?.let { return it }
            }
            // There is no pause after the last round, so failure is reported right away. A
            // negative delay is treated as 0.
            if (attempt < attempts.coerceAtLeast(1) - 1) delay(retryDelayMillis.coerceAtLeast(0L))
        }
        throw HermesTransportUnavailableException("媒体上传成功，但设备文件列表尚未返回该项目。")
    }


    // Reads the device's managed media folders. Transport errors keep their own message. Malformed
    // replies, including a missing or invalid roots field, become the folder-management message.
    suspend fun listManagedFolderPaths(
        intent: ConnectIntent,
        relayUrls: List<String>,
        accountId: String
    ): List<ManagedMediaFolderPath> = withContext(Dispatchers.IO) {
        try {
            val response = sendJsonRequest(
                intent,
                relayUrls,
                "media.library_roots.list.v1",
                JSONObject().put("account_id", accountId),
                failureMessage = "设备文件夹路径管理暂时不可用，请稍后重试。"
            )
            managedMediaFolderPathsFromPayload(response.getJSONObject("payload"))
        } catch (error: HermesTransportUnavailableException) {
            throw error
        } catch (error: JSONException) {
            throw mediaLibraryRootsUnavailable()
        } catch (error: IllegalArgumentException) {
            throw mediaLibraryRootsUnavailable()
        }
    }

    // Sends the media.library_roots.add.v1 request for path and returns the folder list that
    // mutateManagedFolderPathInternal produces.
    suspend fun addManagedFolderPath(
        intent: ConnectIntent,
        relayUrls: List<String>,
        accountId: String,
        path: String
    ): List<ManagedMediaFolderPath> {
        return mutateManagedFolderPath(intent, relayUrls, accountId, path, "media.library_roots.add.v1")
    }

    // Same as addManagedFolderPath but with the remove request kind.
    suspend fun removeManagedFolderPath(
        intent: ConnectIntent,
        relayUrls: List<String>,
        accountId: String,
        path: String
    ): List<ManagedMediaFolderPath> {
        return mutateManagedFolderPath(intent, relayUrls, accountId, path, "media.library_roots.remove.v1")
    }

    // Sends the index refresh request and returns indexed_changes from the reply. It reads the
    // camelCase key when the snake_case one is absent, and returns 0 when neither is present. A
    // value outside the Int range is cut to its low 32 bits by optionalInt.
    suspend fun refreshLibraryIndex(
        intent: ConnectIntent,
        relayUrls: List<String>,
        accountId: String,
    ): MediaLibraryIndexRefreshResult = withContext(Dispatchers.IO) {
        try {
            val envelope = sendJsonRequest(
                intent = intent,
                relayUrls = relayUrls,
                kind = "media.library_index.refresh.v1",
                payload = JSONObject().put("account_id", accountId),
                failureMessage = "设备媒体索引刷新暂时不可用，请稍后重试。",
            )
            val payload = envelope
                .getJSONObject("payload")
            val indexedChanges = payload.optionalInt("indexed_changes")
                ?: payload.optionalInt("indexedChanges")
                ?: 0
            MediaLibraryIndexRefreshResult(indexedChanges = indexedChanges)
        } catch (error: HermesTransportUnavailableException) {
            throw error
        } catch (error: JSONException) {
            // A malformed reply is reported as the index being unavailable.
            throw mediaLibraryIndexUnavailable()
        } catch (error: IllegalArgumentException) {
            throw mediaLibraryIndexUnavailable()
        }
    }

    // Switches to the IO dispatcher around mutateManagedFolderPathInternal. Add and remove differ
    // only in kind.
    private suspend fun mutateManagedFolderPath(
        intent: ConnectIntent,
        relayUrls: List<String>,
        accountId: String,
        path: String,
        kind: String,
    ): List<ManagedMediaFolderPath> = withContext(Dispatchers.IO) {
        mutateManagedFolderPathInternal(
            path = path,
            intent = intent,
            relayUrls = relayUrls,
            kind = kind,
            accountId = accountId,
        )
    }

    // IO-dispatcher wrapper that forwards every argument to readAssetRangeInternal.
    suspend fun readAssetRange(
        intent: ConnectIntent,
        relayUrls: List<String>,
        accountId: String,
        deviceId: String,
        assetId: String,
        offset: Long,
        length: Long,
    ): EdgeMediaRange = withContext(Dispatchers.IO) {
        readAssetRangeInternal(
            assetId = assetId,
            offset = offset,
            length = length,
            accountId = accountId,
            deviceId = deviceId,
            intent = intent,
            relayUrls = relayUrls,
        )
    }

    // IO-dispatcher wrapper around getPlaybackPlanInternal. preferredMode stays null unless the
    // caller names one.
    suspend fun getPlaybackPlan(
        intent: ConnectIntent,
        relayUrls: List<String>,
        accountId: String,
        assetId: String,
        preferredMode: String? = null,
    ): EdgeMediaPlaybackPlan = withContext(Dispatchers.IO) {
        getPlaybackPlanInternal(
            assetId = assetId,
            preferredMode = preferredMode,
            intent = intent,
            relayUrls = relayUrls,
            accountId = accountId,
        )
    }

    // IO-dispatcher wrapper around downloadAssetToFileChunks. chunkSizeBytes defaults to 524288
    // bytes.
    suspend fun downloadAssetToFile(
        intent: ConnectIntent,
        relayUrls: List<String>,
        accountId: String,
        deviceId: String,
        assetId: String,
        sizeBytes: Long,
        outputFile: File,
        chunkSizeBytes: Long = 524288L,
        onProgress: suspend (Float) -> Unit = {},
    ): File = withContext(Dispatchers.IO) {
        downloadAssetToFileChunks(
            assetId = assetId,
            sizeBytes = sizeBytes,
            chunkSizeBytes = chunkSizeBytes,
            outputFile = outputFile,
            onProgress = onProgress,
            intent = intent,
            relayUrls = relayUrls,
            accountId = accountId,
            deviceId = deviceId,
        )
    }


    // Downloads an asset whose size the caller may not know. A null or non-positive size triggers
    // a one-byte probe first. With a known size the download runs at once; if it fails with
    // HermesTransportUnavailableException, the size is probed and the download retried once. Other
    // errors, and a second failure, propagate.
    suspend fun downloadAssetToFileResolvingSize(
        intent: ConnectIntent,
        relayUrls: List<String>,
        accountId: String,
        deviceId: String,
        assetId: String,
        knownSizeBytes: Long?,
        outputFile: File,
        chunkSizeBytes: Long,
        onProgress: suspend (Float?) -> Unit,
    ): File {
        val knownSize = knownSizeBytes?.takeIf { it > 0L }
        if (knownSize == null) {
            // Probe failures propagate, so no download starts without a positive size.
            val sizeBytes = probeAssetSizeBytes(intent, relayUrls, accountId, deviceId, assetId)
            return downloadAssetToFile(
                intent = intent,
                relayUrls = relayUrls,
                accountId = accountId,
                deviceId = deviceId,
                assetId = assetId,
                sizeBytes = sizeBytes,
                outputFile = outputFile,
                chunkSizeBytes = chunkSizeBytes,
                onProgress = onProgress,
            )
        }
        return runCatching {
            downloadAssetToFile(
                intent = intent,
                relayUrls = relayUrls,
                accountId = accountId,
                deviceId = deviceId,
                assetId = assetId,
                sizeBytes = knownSize,
                outputFile = outputFile,
                chunkSizeBytes = chunkSizeBytes,
                onProgress = onProgress,
            )
        }.getOrElse { throwable ->
            if (throwable !is HermesTransportUnavailableException) throw throwable
            // The known size may be stale: probe the real size and retry once.
            val sizeBytes = probeAssetSizeBytes(intent, relayUrls, accountId, deviceId, assetId)
            downloadAssetToFile(
                intent = intent,
                relayUrls = relayUrls,
                accountId = accountId,
                deviceId = deviceId,
                assetId = assetId,
                sizeBytes = sizeBytes,
                outputFile = outputFile,
                chunkSizeBytes = chunkSizeBytes,
                onProgress = onProgress,
            )
        }
    }

    // Reads one byte at offset 0 only to learn the asset's total size from the range reply. A
    // reported size of 0 is treated as unavailable.
    private suspend fun probeAssetSizeBytes(
        intent: ConnectIntent,
        relayUrls: List<String>,
        accountId: String,
        deviceId: String,
        assetId: String,
    ): Long {
        val probe = readAssetRange(
            intent = intent,
            relayUrls = relayUrls,
            accountId = accountId,
            deviceId = deviceId,
            assetId = assetId,
            offset = 0L,
            length = 1L,
        )
        return probe.sizeBytes.takeIf { it > 0L } ?: throw mediaDataPlaneUnavailable()
    }

    // Measures round-trip latency and throughput with five speedtest probes run one after another.
    // Rates are in decimal megabits per second; for example, 524288 bytes downloaded in 0.5 s give
    // 524288 × 8 / 1000000 / 0.5 ≈ 8.39 Mbps. Transport errors keep their own message, while
    // malformed or mismatched replies become the speed-test message.
    suspend fun runSpeedTest(
        intent: ConnectIntent,
        relayUrls: List<String>
    ): DeviceNetworkSpeedProbeResult = withContext(Dispatchers.IO) {
        try {
            // Holds the last transport path reported by any probe. It stays Unknown if no path is
            // reported.
            var capabilityPath: AndroidRealtimePath = AndroidRealtimePath.Unknown
            // Records the path and still forwards it to onPathChanged, so callers see path changes
            // during the test.
            val observePath = { path: AndroidRealtimePath ->
                capabilityPath = path
                onPathChanged(path)
            }
            val capabilitySamples = ArrayList<Double>()
            // Three empty probes, with 0 bytes each way, time plain request round trips. Their
            // average is the reported latency.
            repeat(3) {
                val startedAtNanos = System.nanoTime()
                sendSpeedProbe(
                    intent = intent,
                    relayUrls = relayUrls,
                    uploadPayload = byteArrayOf(),
                    downloadBytes = 0,
                    onTransportPath = observePath
                )
                capabilitySamples.add(elapsedMilliseconds(startedAtNanos))
            }

            // 32768 fixed bytes are base64-encoded into the JSON payload, so the frame carries
            // 43692 characters for them. The rate is still computed on 32768 bytes.
            val uploadBody = deterministicSpeedPayload(32768)
            val uploadStartedAtNanos = System.nanoTime()
            sendSpeedProbe(intent, relayUrls, uploadBody, 0, observePath)
            // Elapsed time is floored at 1 ms so the rate calculation never divides by zero.
            val uploadSeconds = max(
                elapsedSeconds(uploadStartedAtNanos),
                0.001
            )

            // The download probe asks the device to return 524288 bytes, and sendSpeedProbe checks
            // that exactly that many come back.
            val downloadStartedAtNanos = System.nanoTime()
            sendSpeedProbe(
                intent = intent,
                relayUrls = relayUrls,
                uploadPayload = byteArrayOf(),
                downloadBytes = 524288,
                onTransportPath = observePath
            )
            val downloadSeconds = max(
                elapsedSeconds(downloadStartedAtNanos),
                0.001
            )

            DeviceNetworkSpeedProbeResult(
                transportPath = capabilityPath,
                latencyMilliseconds = capabilitySamples.average(),
                uploadMegabitsPerSecond = megabitsPerSecond(
                    32768,
                    uploadSeconds
                ),
                downloadMegabitsPerSecond = megabitsPerSecond(
                    524288,
                    downloadSeconds
                ),
                uploadBytes = 32768,
                downloadBytes = 524288
            )
        } catch (error: HermesTransportUnavailableException) {
            throw error
        } catch (_: JSONException) {
            throw speedTestUnavailable()
        } catch (_: IllegalArgumentException) {
            throw speedTestUnavailable()
        }
    }

    // Fetches the device's software and runtime details with an empty request payload. Missing
    // optional fields stay null rather than failing the call.
    suspend fun fetchDeviceInfo(
        intent: ConnectIntent,
        relayUrls: List<String>
    ): DeviceInfoSnapshot = withContext(Dispatchers.IO) {
        try {
            val response = sendJsonRequest(
                intent = intent,
                relayUrls = relayUrls,
                kind = "device.info",
                payload = JSONObject(),
                failureMessage = "设备系统信息暂时不可用，请稍后重试。"
            )
            deviceInfoFromJson(response.getJSONObject("payload"))
        } catch (error: HermesTransportUnavailableException) {
            throw error
        } catch (_: JSONException) {
            throw deviceInfoUnavailable()
        } catch (_: IllegalArgumentException) {
            throw deviceInfoUnavailable()
        }
    }

    // Suspending calls that check and apply device updates, list device apps and read or set
    // Hermes privileges. Each call runs on the IO dispatcher.

    suspend fun checkDeviceUpdate(intent: ConnectIntent, relayUrls: List<String>): DeviceUpdateCheckSnapshot =
        withContext(Dispatchers.IO) {
            // The update check sends an empty payload. Its updater section comes from a nested
            // updater object or, when there is none, from the top-level payload.
            try {
                val payload =
                    sendJsonRequest(
                        intent = intent,
                        relayUrls = relayUrls,
                        kind = "device.update.check",
                        payload = JSONObject(),
                        failureMessage = "设备更新检查暂时不可用，请稍后重试。",
                    ).getJSONObject("payload")
                deviceUpdateCheckFromJson(payload)
            } catch (error: HermesTransportUnavailableException) {
                throw error
            } catch (e: JSONException) {
                throw deviceUpdateCheckUnavailable()
            } catch (e: IllegalArgumentException) {
                throw deviceUpdateCheckUnavailable()
            }
        }

    // Sends the update apply request and returns the device's answer. The message comes from
    // message, status_message or detail in that order, and the flag from accepted, ok or started.
    // Either may be null.
    suspend fun applyDeviceUpdate(intent: ConnectIntent, relayUrls: List<String>): DeviceUpdateApplyResult =
        withContext(Dispatchers.IO) {
            try {
                val payload =
                    sendJsonRequest(
                        intent = intent,
                        relayUrls = relayUrls,
                        kind = "device.update.apply",
                        payload = JSONObject(),
                        failureMessage = "设备更新暂时不可用，请稍后重试。",
                    ).getJSONObject("payload")
                DeviceUpdateApplyResult(
                    message =
                        payload.optionalNonBlankString("message")
                            ?: payload.optionalNonBlankString("status_message")
                            ?: payload.optionalNonBlankString("detail"),
                    accepted = payload.optionalBoolean("accepted") ?: payload.optionalBoolean("ok") ?: payload.optionalBoolean("started"),
                )
            } catch (error: HermesTransportUnavailableException) {
                throw error
            } catch (e: JSONException) {
                throw deviceUpdateApplyUnavailable()
            } catch (e: IllegalArgumentException) {
                throw deviceUpdateApplyUnavailable()
            }
        }

    // With exposeResponseErrorMessage, the device's own error text replaces the generic message
    // when the reply is not ok.
    suspend fun listDeviceApps(intent: ConnectIntent, relayUrls: List<String>): DeviceAppListSnapshot =
        withContext(Dispatchers.IO) {
            try {
                val payload =
                    sendJsonRequest(
                        intent = intent,
                        relayUrls = relayUrls,
                        kind = "device.apps.list",
                        payload = JSONObject(),
                        failureMessage = "设备应用列表暂时不可用，请稍后重试。",
                        exposeResponseErrorMessage = true,
                    ).getJSONObject("payload")
                deviceAppListFromJson(payload)
            } catch (error: HermesTransportUnavailableException) {
                throw error
            } catch (e: JSONException) {
                throw deviceAppsListUnavailable()
            } catch (e: IllegalArgumentException) {
                throw deviceAppsListUnavailable()
            }
        }

    // Reads the Hermes privilege state, showing the device's error text when the device sends one.
    suspend fun fetchHermesPrivilegeStatus(
        intent: ConnectIntent,
        relayUrls: List<String>,
    ): HermesPrivilegeStatus =
        withContext(Dispatchers.IO) {
            try {
                val payload =
                    sendJsonRequest(
                        intent = intent,
                        relayUrls = relayUrls,
                        kind = "runtime.hermes_privileges.status.v1",
                        payload = JSONObject(),
                        failureMessage = "Hermes 权限暂时不可用，请稍后重试。",
                        exposeResponseErrorMessage = true,
                    ).getJSONObject("payload")
                hermesPrivilegeStatusFromJson(payload)
            } catch (error: HermesTransportUnavailableException) {
                throw error
            } catch (e: JSONException) {
                throw hermesPrivilegesUnavailable()
            } catch (e: IllegalArgumentException) {
                throw hermesPrivilegesUnavailable()
            }
        }

    // Sets the enabled flag. The payload carries the account, the requester install id and the
    // sudo password as given, and the reply is parsed like the status call.
    suspend fun setHermesAllPermissionsEnabled(
        intent: ConnectIntent,
        relayUrls: List<String>,
        accountId: String,
        requesterInstallId: String,
        enabled: Boolean,
        sudoPassword: String,
    ): HermesPrivilegeStatus =
        withContext(Dispatchers.IO) {
            try {
                val payload =
                    sendJsonRequest(
                        intent = intent,
                        relayUrls = relayUrls,
                        kind = "runtime.hermes_privileges.set.v1",
                        payload =
                            JSONObject()
                                .put("enabled", enabled)
                                .put("account_id", accountId)
                                .put("requester_install_id", requesterInstallId)
                                .put("sudo_password", sudoPassword),
                        failureMessage = "Hermes 权限暂时不可用，请稍后重试。",
                        exposeResponseErrorMessage = true,
                    ).getJSONObject("payload")
                hermesPrivilegeStatusFromJson(payload)
            } catch (error: HermesTransportUnavailableException) {
                throw error
            } catch (e: JSONException) {
                throw hermesPrivilegesUnavailable()
            } catch (e: IllegalArgumentException) {
                throw hermesPrivilegesUnavailable()
            }
        }


    // Sends one JSON request and returns the whole reply frame once its ok field is true. Only the
    // first frame the bridge delivers is parsed; later frames are ignored. No reply frame throws
    // HermesTransportUnavailableException. A reply that is not JSON, or lacks a boolean ok, throws
    // JSONException for the caller to map.
    internal suspend fun sendJsonRequest(
        intent: ConnectIntent,
        relayUrls: List<String>,
        kind: String,
        payload: JSONObject,
        failureMessage: String = "附件上传暂时不可用，请稍后重试。",
        exposeResponseErrorMessage: Boolean = false,
        onTransportPath: (AndroidRealtimePath) -> Unit = onPathChanged,
    ): JSONObject {
        val bytes = ArrayList<ByteArray>()
        // The request id prefix is the last dot segment of kind: media.upload.begin.v2 gives v2
        // and device.info gives info.
        val prefix = kind.substringAfterLast('.')
        val requestFrame = JSONObject()
            .put("version", 1)
            .put("kind", kind)
            .put("request_id", requestId(prefix))
            .put("payload", payload)
        // requireDirectDataPath follows forceP2POnly for every request built here.
        bridge.sendRawStreamWithPolicy(
            intent,
            AndroidIrohRelayPolicy(relayUrls, requireDirectDataPath = forceP2POnly),
            payload = requestFrame.toString().toByteArray(Charsets.UTF_8),
            onTransportPath = onTransportPath,
            onFrame = { response ->
                bytes.add(response)
                true
            },
        )
        // Only the first frame is read, decoded as UTF-8 JSON.
        val responseFrame = JSONObject(
            bytes.firstOrNull()?.toString(Charsets.UTF_8)
                ?: throw HermesTransportUnavailableException(failureMessage),
        )
        if (!responseFrame.requiredBoolean("ok")) {
            // The device's error text is used only when the caller opts in and
            // responseErrorMessage finds one. Otherwise the caller's fixed message is shown.
            val message = if (exposeResponseErrorMessage) responseFrame.responseErrorMessage() else null
            throw HermesTransportUnavailableException(message ?: failureMessage)
        }
        return responseFrame
    }

    // Sends one speedtest request and checks that the device echoed it. upload_bytes and
    // download_bytes must equal what was asked, and download_payload_base64 must decode to exactly
    // downloadBytes bytes. A missing download payload decodes as empty, which passes only when no
    // download was asked for.
    private suspend fun sendSpeedProbe(
        intent: ConnectIntent,
        relayUrls: List<String>,
        uploadPayload: ByteArray,
        downloadBytes: Int,
        onTransportPath: (AndroidRealtimePath) -> Unit = onPathChanged,
    ) {
        val response = sendJsonRequest(
            intent = intent,
            relayUrls = relayUrls,
            kind = "data_plane.speedtest",
            payload = JSONObject()
                .put("upload_bytes", uploadPayload.size)
                .put("download_bytes", downloadBytes)
                .apply {
                    // Upload bytes are sent only when there are any, which keeps latency and
                    // download probes small.
                    if (uploadPayload.isNotEmpty()) {
                        put(
                            "upload_payload_base64",
                            Base64.getEncoder().encodeToString(uploadPayload),
                        )
                    }
                },
            failureMessage = "设备数据面测速暂时不可用，请稍后重试。",
            onTransportPath = onTransportPath,
        )
        val payload = response.getJSONObject("payload")
        if (payload.requiredNonNegativeLong("upload_bytes") != uploadPayload.size.toLong() ||
            payload.requiredNonNegativeLong("download_bytes") != downloadBytes.toLong() ||
            Base64.getDecoder()
                .decode(payload.optStringOrNull("download_payload_base64") ?: "")
                .size != downloadBytes
        ) {
            throw speedTestUnavailable()
        }
    }

    // Sends one LMB1 frame and returns the first reply frame split into its JSON header and body
    // bytes. No reply frame throws the attachment-upload error rather than a caller-chosen
    // message.
    internal suspend fun sendBinaryRequest(
        intent: ConnectIntent,
        relayUrls: List<String>,
        header: JSONObject,
        body: ByteArray,
    ): Pair<JSONObject, ByteArray> {
        val bytes = ArrayList<ByteArray>()
        bridge.sendRawStreamWithPolicy(
            intent,
            AndroidIrohRelayPolicy(relayUrls, requireDirectDataPath = forceP2POnly),
            payload = encodeMediaBinaryFrame(header, body),
            onTransportPath = onPathChanged,
            onFrame = { response ->
                bytes.add(response)
                true
            },
        )
        return decodeMediaBinaryResponse(bytes.firstOrNull() ?: throw attachmentUploadUnavailable())
    }

    // Frame: "LMB1" magic, big-endian u32 header length, UTF-8 JSON header, then the raw body.
    private fun encodeMediaBinaryFrame(header: JSONObject, body: ByteArray): ByteArray {
        val headerBytes = header.toString().toByteArray(Charsets.UTF_8)
        // Layout is 4 magic bytes, 4 length bytes, the header, then the body. A 20-byte header
        // with a 100-byte body gives a 128-byte frame whose bytes 4 to 7 are 00 00 00 14.
        val frame = ByteArray(8 + headerBytes.size + body.size)
        "LMB1".toByteArray(Charsets.US_ASCII).copyInto(frame, 0)
        writeU32(frame, 4, headerBytes.size)
        headerBytes.copyInto(frame, 8)
        body.copyInto(frame, 8 + headerBytes.size)
        return frame
    }

    // Reverses encodeMediaBinaryFrame for replies. It checks the LMR1 magic and that the frame
    // holds the whole header, then returns the parsed header and everything after it as the body,
    // which may be empty.
    private fun decodeMediaBinaryResponse(raw: ByteArray): Pair<JSONObject, ByteArray> {
        if (raw.size < 8 || String(raw.copyOfRange(0, 4), Charsets.US_ASCII) != "LMR1") {
            throw attachmentUploadUnavailable()
        }
        val headerLength = readU32(raw, 4)
        val bodyOffset = 8 + headerLength
        // Rejects a header length that runs past the end of the frame.
        if (raw.size < bodyOffset) throw attachmentUploadUnavailable()
        return JSONObject(String(raw.copyOfRange(8, bodyOffset), Charsets.UTF_8)) to
            raw.copyOfRange(bodyOffset, raw.size)
    }

    // Writes value big-endian: 49152 becomes 00 00 C0 00.
    private fun writeU32(target: ByteArray, offset: Int, value: Int) {
        target[offset] = ((value ushr 24) and 0xff).toByte()
        target[offset + 1] = ((value ushr 16) and 0xff).toByte()
        target[offset + 2] = ((value ushr 8) and 0xff).toByte()
        target[offset + 3] = (value and 0xff).toByte()
    }

    // Reads four bytes big-endian. Masking each byte with 0xff stops sign extension, so C0 reads
    // as 192, not -64.
    private fun readU32(source: ByteArray, offset: Int): Int =
        ((source[offset].toInt() and 0xff) shl 24) or
            ((source[offset + 1].toInt() and 0xff) shl 16) or
            ((source[offset + 2].toInt() and 0xff) shl 8) or
            (source[offset + 3].toInt() and 0xff)

    // Byte i is (i × 31 + 17) mod 256, giving 17, 48, 79 and so on. Because 31 is odd, the pattern
    // repeats only every 256 bytes, and every run produces identical bytes.
    private fun deterministicSpeedPayload(byteCount: Int): ByteArray =
        ByteArray(byteCount) { index ->
            ((index * 31 + 17) and 0xff).toByte()
        }

    // Converts the seconds from elapsedSeconds to milliseconds for latency samples.
    private fun elapsedMilliseconds(startedAtNanos: Long): Double =
        elapsedSeconds(startedAtNanos) * 1000.0

    // Measures with System.nanoTime, which is monotonic, so wall-clock changes do not skew the
    // result.
    private fun elapsedSeconds(startedAtNanos: Long): Double =
        (System.nanoTime() - startedAtNanos).toDouble() / 1_000_000_000.0

    // Streams the whole file through SHA-256 and returns 64 lowercase hex characters, sent as
    // sha256 in the begin request.
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    // Each call draws a fresh random UUID, so every request gets its own id, such as
    // android-chunk-<uuid> for upload chunks.
    internal fun requestId(prefix: String): String =
        "android-$prefix-${UUID.randomUUID()}"

    // Builds a readable name from Build.MANUFACTURER and Build.MODEL, dropping blanks and the
    // literal value unknown. An exact duplicate is removed, so a maker equal to the model is shown
    // once. For example, Google plus Pixel 7 gives Google Pixel 7. With nothing usable it returns
    // Android device.
    private fun sourceDeviceName(): String {
        val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
        val model = Build.MODEL?.trim().orEmpty()
        return listOf(manufacturer, model)
            .filter { it.isNotBlank() && it != "unknown" }
            .distinct()
            .joinToString(" ")
            .ifBlank {
                model.takeIf { it.isNotBlank() && it != "unknown" }
            }
            ?: "Android device"
    }

    // Maps a failed chunk reply to an exception. Error codes invalid_account and invalid_range
    // start a new upload attempt; any other code, or none, ends the upload as unavailable.
    private fun retryableOrUnavailable(responseHeader: JSONObject): Exception =
        when (responseHeader.optStringOrNull("error_code")) {
            "invalid_account",
            "invalid_range",
            -> RetryableMediaUploadException()
            else -> attachmentUploadUnavailable()
        }

    // Both phrases must appear in the message, matched case-sensitively. Any other transport
    // message is not retried.
    private fun HermesTransportUnavailableException.isRetryableEmptyMediaResponse(): Boolean =
        message?.contains("read_response", ignoreCase = false) == true &&
            message?.contains("response stream closed without payload", ignoreCase = false) == true

    // InputStream.skip may skip fewer bytes, or none, without being at end of stream. When it
    // returns 0, a single read tells the two cases apart. Reaching end of stream before
    // bytesToSkip is used up throws IllegalArgumentException.
    private fun skipFully(stream: InputStream, bytesToSkip: Long) {
        var remaining = bytesToSkip
        while (remaining > 0L) {
            val skipped = stream.skip(remaining)
            if (skipped > 0L) {
                remaining -= skipped
                continue
            }
            if (stream.read() < 0) {
                throw IllegalArgumentException("upload resume offset exceeds source length")
            }
            remaining -= 1L
        }
    }

    // Exception factories with fixed messages; each call builds a new instance.
    private fun attachmentUploadUnavailable() =
        HermesTransportUnavailableException("附件上传暂时不可用，请稍后重试。")

    internal fun mediaDataPlaneUnavailable() =
        HermesTransportUnavailableException("暂时不可用，设备媒体访问请稍后重试。")

    internal fun mediaLibraryRootsUnavailable() =
        HermesTransportUnavailableException("设备文件夹路径管理暂时不可用，请稍后重试。")

    private fun speedTestUnavailable(): HermesTransportUnavailableException {
        return HermesTransportUnavailableException("设备数据面测速暂时不可用，请稍后重试。")
    }

    private fun mediaLibraryIndexUnavailable(): HermesTransportUnavailableException {
        return HermesTransportUnavailableException("设备媒体索引刷新暂时不可用，请稍后重试。")
    }

    // Writes one warning line with the operation, asset id, extra context and the reply's
    // error_code and error_message. Either field shows as none when absent.
    fun logMediaBinaryFailure(
        operation: String,
        assetId: String,
        context: String,
        responseHeader: JSONObject,
    ) {
        val errorCode = responseHeader.optStringOrNull("error_code") ?: "none"
        val errorMessage = responseHeader.optStringOrNull("error_message") ?: "none"
        Log.w(
            "LucyDeviceMedia",
            "Media binary request failed operation=$operation asset=$assetId $context " +
                "code=$errorCode message=$errorMessage",
        )
    }

    // Builds the upload result from the device's asset record. asset_id is required; the other
    // fields fall back to the values this client sent in the begin request. A size_bytes that is
    // present but negative fails rather than falling back.
    private fun uploadedAssetFromJson(
        asset: JSONObject,
        fallbackDisplayName: String,
        fallbackKind: String,
        fallbackMimeType: String,
        fallbackSizeBytes: Long,
        absolutePath: String?,
    ): UploadedMediaAsset {
        return UploadedMediaAsset(
            assetId = asset.requiredNonBlankString("asset_id"),
            displayName = displayAttachmentName(asset.optionalNonBlankString("display_name") ?: fallbackDisplayName),
            kind = asset.optionalNonBlankString("kind") ?: fallbackKind,
            mimeType = asset.optionalNonBlankString("mime_type") ?: fallbackMimeType,
            sizeBytes = asset.optionalNonNegativeLong("size_bytes", fallbackSizeBytes),
            absolutePath = absolutePath,
        )
    }

    // Parses one listed asset. asset_id, size_bytes, storage_mode and created_at_ms are required.
    // kind tries four keys and ends at file, the MIME type tries mime_type then content_type, and
    // a duration of 0 becomes null.
    private fun mediaAssetFromJson(asset: JSONObject): EdgeMediaAsset {
        return EdgeMediaAsset(
            assetId = asset.requiredNonBlankString("asset_id"),
            deviceId = asset.optionalNonBlankString("device_id"),
            displayName = displayAttachmentName(asset.optionalNonBlankString("display_name") ?: "附件"),
            kind = asset.optionalNonBlankString("kind")
                ?: asset.optionalNonBlankString("media_kind")
                ?: asset.optionalNonBlankString("asset_kind")
                ?: asset.optionalNonBlankString("content_kind")
                ?: "file",
            mimeType = asset.optionalNonBlankString("mime_type")
                ?: asset.optionalNonBlankString("content_type"),
            sizeBytes = asset.requiredNonNegativeLong("size_bytes"),
            storageMode = asset.requiredNonBlankString("storage_mode"),
            createdAtMilliseconds = asset.requiredNonNegativeLong("created_at_ms"),
            durationMilliseconds = asset.optionalNonNegativeLong("duration_ms", 0L).takeIf { it > 0L },
            previewUrl = asset.optionalNonBlankString("preview_url"),
            playbackUrl = asset.optionalNonBlankString("playback_url"),
            originalUrl = asset.optionalNonBlankString("original_url"),
        )
    }

    // Parses one listing page, so a single bad asset fails the whole page. A cursor missing under
    // both keys gives null.
    fun mediaAssetPageFromJson(payload: JSONObject): EdgeMediaAssetPage {
        val assetsArray = payload.getJSONArray("assets")
        val nextCursor = payload.optionalNonBlankString("next_cursor")
            ?: payload.optionalNonBlankString("nextCursor")
        return EdgeMediaAssetPage(
            assets = List(assetsArray.length()) { index ->
                mediaAssetFromJson(assetsArray.getJSONObject(index))
            },
            nextCursor = nextCursor,
        )
    }

    // Each entry in roots must be a JSON object. A missing roots array, or any other entry type,
    // throws JSONException.
    fun managedMediaFolderPathsFromPayload(payload: JSONObject): List<ManagedMediaFolderPath> {
        val rootsArray = payload.optJSONArrayStrictOrNull("roots", "media library roots response")
            ?: throw JSONException("media library roots response missing roots")
        return List(rootsArray.length()) { index ->
            rootsArray.optJSONObject(index)
                ?.let(::managedMediaFolderPathFromJson)
                ?: throw JSONException("media library roots response has invalid root")
        }
    }

    // relative_path falls back to path itself, and both flags default to false when absent.
    private fun managedMediaFolderPathFromJson(payload: JSONObject): ManagedMediaFolderPath {
        return ManagedMediaFolderPath(
            path = payload.requiredNonBlankString("path"),
            relativePath = payload.optionalNonBlankString("relative_path")
                ?: payload.optionalNonBlankString("relativePath")
                ?: payload.requiredNonBlankString("path"),
            isDefault = payload.optionalBoolean("is_default")
                ?: payload.optionalBoolean("isDefault")
                ?: false,
            canRemove = payload.optionalBoolean("can_remove")
                ?: payload.optionalBoolean("canRemove")
                ?: false,
        )
    }

    // Returns the trimmed string. Absence, JSON null, a non-string value, or a value that is blank
    // after trimming all throw JSONException. Numbers are not converted, so 42 fails where "42"
    // passes.
    fun JSONObject.requiredNonBlankString(name: String): String {
        if (!has(name) || isNull(name)) {
            throw JSONException("media upload response missing $name")
        }
        if (opt(name) !is String) {
            throw JSONException("media upload response field $name is not a string")
        }
        return getString(name).trim().ifBlank {
            throw JSONException("media upload response missing $name")
        }
    }

    // Compares the trimmed field to expected exactly, case included.
    fun JSONObject.requireMatchingString(
        name: String,
        expected: String,
    ) {
        if (requiredNonBlankString(name) != expected) {
            throw JSONException("media upload response has mismatched $name")
        }
    }

    // Missing and negative values both throw. Reading the raw value is left to optLongOrNull.
    fun JSONObject.requiredNonNegativeLong(name: String): Long {
        val value = optLongOrNull(name, "media upload response")
            ?: throw JSONException("media upload response missing $name")
        if (value < 0L) {
            throw JSONException("media upload response has invalid $name")
        }
        return value
    }

    // Only a real JSON boolean passes, so the string true throws.
    fun JSONObject.requiredBoolean(name: String): Boolean {
        if (!has(name) || isNull(name)) {
            throw JSONException("media upload response missing $name")
        }
        val value = opt(name)
        if (value !is Boolean) {
            throw JSONException("media upload response field $name is not a boolean")
        }
        return value
    }

    // Returns the trimmed value or null; a blank string counts as absent.
    fun JSONObject.optionalNonBlankString(name: String): String? {
        val value = optStringOrNull(name)?.trim()
        return value.takeIf { !it.isNullOrBlank() }
    }

    // Falls back only when the key is absent or JSON null. A value that is present must still be a
    // non-negative long.
    fun JSONObject.optionalNonNegativeLong(
        name: String,
        fallback: Long,
    ): Long {
        return if (has(name) && !isNull(name)) {
            requiredNonNegativeLong(name)
        } else {
            fallback
        }
    }

    private fun JSONObject.optionalLong(name: String): Long? {
        return optLongOrNull(name, "device data plane response")
    }

    // Long.toInt keeps the low 32 bits, so 4294967297 becomes 1.
    private fun JSONObject.optionalInt(name: String): Int? {
        return optionalLong(name)?.toInt()
    }

    // An absent or null value gives null. A non-number, including numeric text, throws.
    private fun JSONObject.optionalDouble(name: String): Double? {
        return if (has(name) && !isNull(name)) {
            when (val value = opt(name)) {
                is Number -> value.toDouble()
                else -> throw JSONException("device data plane response field $name is not a number")
            }
        } else {
            null
        }
    }

    // Same rule as optionalDouble, applied to booleans; optionalObject and optionalArray below
    // apply it to objects and arrays.
    private fun JSONObject.optionalBoolean(name: String): Boolean? {
        return if (has(name) && !isNull(name)) {
            when (val value = opt(name)) {
                is Boolean -> value
                else -> throw JSONException("device data plane response field $name is not a boolean")
            }
        } else {
            null
        }
    }

    private fun JSONObject.optionalObject(name: String): JSONObject? {
        return if (has(name) && !isNull(name)) {
            when (val value = opt(name)) {
                is JSONObject -> value
                else -> throw JSONException("device data plane response field $name is not an object")
            }
        } else {
            null
        }
    }

    private fun JSONObject.optionalArray(name: String): JSONArray? {
        return if (has(name) && !isNull(name)) {
            when (val value = opt(name)) {
                is JSONArray -> value
                else -> throw JSONException("device data plane response field $name is not an array")
            }
        } else {
            null
        }
    }

    // snake_case keys win over camelCase ones. refreshedAtMilliseconds defaults to the phone's
    // current time when the device sends none.
    private fun deviceInfoFromJson(payload: JSONObject): DeviceInfoSnapshot {
        return DeviceInfoSnapshot(
            softwareVersion = payload.optionalNonBlankString("software_version")
                ?: payload.optionalNonBlankString("softwareVersion"),
            softwareBuildNumber = payload.optionalNonBlankString("software_build_number")
                ?: payload.optionalNonBlankString("softwareBuildNumber"),
            releasePath = payload.optionalNonBlankString("release_path")
                ?: payload.optionalNonBlankString("releasePath"),
            versionFormat = payload.optionalNonBlankString("version_format")
                ?: payload.optionalNonBlankString("versionFormat"),
            runtime = payload.optionalObject("runtime")?.let(::deviceRuntimeFromJson),
            refreshedAtMilliseconds = payload.optionalLong("refreshed_at_ms")
                ?: payload.optionalLong("refreshedAtMilliseconds")
                ?: System.currentTimeMillis(),
        )
    }

    // Distribution fields come from the nested distribution object first. imageManaged then falls
    // back to a top-level image_managed, and finally to whether update_strategy equals image
    // ignoring case. Strategy text other than image gives false, and no strategy gives null.
    private fun deviceRuntimeFromJson(payload: JSONObject): DeviceRuntimeSnapshot {
        val distribution = payload.optionalObject("distribution")
        val updateStrategy = distribution?.optionalNonBlankString("update_strategy")
        return DeviceRuntimeSnapshot(
            system = payload.optionalObject("system")?.let(::deviceSystemFromJson),
            hardware = payload.optionalObject("hardware")?.let(::deviceHardwareFromJson),
            resources = payload.optionalObject("resources")?.let(::deviceResourcesFromJson),
            thermal = payload.optionalObject("thermal")?.let(::deviceThermalFromJson),
            network = payload.optionalObject("network")?.let(::deviceNetworkFromJson),
            updater = payload.optionalObject("updater")?.let(::deviceUpdaterFromJson),
            distributionName = distribution?.optionalNonBlankString("name")
                ?: distribution?.optionalNonBlankString("distribution_name")
                ?: payload.optionalNonBlankString("distribution_name"),
            imageManaged = distribution?.optionalBoolean("image_managed")
                ?: payload.optionalBoolean("image_managed")
                ?: updateStrategy?.equals("image", ignoreCase = true),
            distributionImage = distribution?.optionalNonBlankString("image"),
            distributionImageTag = distribution?.optionalNonBlankString("image_tag")
                ?: distribution?.optionalNonBlankString("imageTag"),
            distributionPlatform = distribution?.optionalNonBlankString("platform"),
        )
    }

    // Each field tries several key spellings in order. kernelVersion falls back to the kernel
    // release when no version is sent.
    private fun deviceSystemFromJson(payload: JSONObject): DeviceSystemSnapshot {
        return DeviceSystemSnapshot(
            displayVersion = payload.optionalNonBlankString("display_version")
                ?: payload.optionalNonBlankString("displayVersion"),
            osName = payload.optionalNonBlankString("os_name")
                ?: payload.optionalNonBlankString("osName")
                ?: payload.optionalNonBlankString("os")
                ?: payload.optionalNonBlankString("name"),
            osVersion = payload.optionalNonBlankString("os_version")
                ?: payload.optionalNonBlankString("osVersion")
                ?: payload.optionalNonBlankString("version"),
            kernelName = payload.optionalNonBlankString("kernel_name")
                ?: payload.optionalNonBlankString("kernelName"),
            kernelRelease = payload.optionalNonBlankString("kernel_release")
                ?: payload.optionalNonBlankString("kernelRelease"),
            kernelVersion = payload.optionalNonBlankString("kernel_version")
                ?: payload.optionalNonBlankString("kernelVersion")
                ?: payload.optionalNonBlankString("kernel_release")
                ?: payload.optionalNonBlankString("kernelRelease"),
            hostName = payload.optionalNonBlankString("host_name")
                ?: payload.optionalNonBlankString("hostname")
                ?: payload.optionalNonBlankString("hostName"),
            architecture = payload.optionalNonBlankString("architecture")
                ?: payload.optionalNonBlankString("arch"),
        )
    }

    // cpuBrand accepts five spellings, from cpu_brand to processor. cpuCores goes through
    // optionalInt and is cut to 32 bits.
    private fun deviceHardwareFromJson(payload: JSONObject): DeviceHardwareSnapshot {
        return DeviceHardwareSnapshot(
            modelName = payload.optionalNonBlankString("model_name")
                ?: payload.optionalNonBlankString("modelName")
                ?: payload.optionalNonBlankString("model"),
            cpuBrand = payload.optionalNonBlankString("cpu_brand")
                ?: payload.optionalNonBlankString("cpuBrand")
                ?: payload.optionalNonBlankString("cpu_model")
                ?: payload.optionalNonBlankString("cpuModel")
                ?: payload.optionalNonBlankString("processor"),
            cpuCores = payload.optionalInt("cpu_cores") ?: payload.optionalInt("cpuCores"),
            totalMemoryBytes = payload.optionalLong("total_memory_bytes")
                ?: payload.optionalLong("totalMemoryBytes"),
        )
    }

    // Finds a readable error message. Inside an error object it tries message, msg, detail and
    // error, and an error string is used trimmed. When that yields nothing, it tries top-level
    // error_message, message, msg and detail. Returns null when none is non-blank.
    private fun JSONObject.responseErrorMessage(): String? {
        return when (val error = opt("error")) {
            is JSONObject -> error.optionalNonBlankString("message")
                ?: error.optionalNonBlankString("msg")
                ?: error.optionalNonBlankString("detail")
                ?: error.optionalNonBlankString("error")
            is String -> error.trim().takeIf(String::isNotEmpty)
            else -> null
        } ?: optionalNonBlankString("error_message")
            ?: optionalNonBlankString("message")
            ?: optionalNonBlankString("msg")
            ?: optionalNonBlankString("detail")
    }

    // Unlike toStrictStringList, JSON null is not skipped and strings are kept untrimmed; any
    // non-string element throws.
    private fun JSONArray.toStringList(context: String): List<String> {
        return List(length()) { index ->
            when (val value = opt(index)) {
                is String -> value
                else -> throw JSONException("$context[$index] is not a string")
            }
        }
    }

    // Scalar values (strings, numbers, booleans) are converted to their string form.
    private fun JSONObject.toStringMap(context: String): Map<String, String> {
        // Follows the order of keys(). Nested objects, arrays and JSON null all throw.
        return keys().asSequence().associateWith { key ->
            when (val value = opt(key)) {
                is String -> value
                is Number -> value.toString()
                is Boolean -> value.toString()
                else -> throw JSONException("$context.$key is not a scalar")
            }
        }
    }

    // Each metric reads snake_case first, then camelCase. Absent metrics stay null.
    @Throws(JSONException::class)
    private fun deviceResourcesFromJson(payload: JSONObject): DeviceResourceSnapshot =
        DeviceResourceSnapshot(
            cpuUsagePercent = payload.optionalDouble("cpu_usage_percent") ?: payload.optionalDouble("cpuUsagePercent"),
            loadAverage1m = payload.optionalDouble("load_average_1m") ?: payload.optionalDouble("loadAverage1m"),
            loadAverage5m = payload.optionalDouble("load_average_5m") ?: payload.optionalDouble("loadAverage5m"),
            memoryTotalBytes = payload.optionalLong("memory_total_bytes") ?: payload.optionalLong("memoryTotalBytes"),
            memoryAvailableBytes = payload.optionalLong("memory_available_bytes") ?: payload.optionalLong("memoryAvailableBytes"),
            diskTotalBytes = payload.optionalLong("disk_total_bytes") ?: payload.optionalLong("diskTotalBytes"),
            diskAvailableBytes = payload.optionalLong("disk_available_bytes") ?: payload.optionalLong("diskAvailableBytes"),
            uptimeSeconds = payload.optionalLong("uptime_seconds") ?: payload.optionalLong("uptimeSeconds"),
        )

    @Throws(JSONException::class)
    private fun deviceThermalFromJson(payload: JSONObject): DeviceThermalSnapshot =
        DeviceThermalSnapshot(
            temperatureCelsius = payload.optionalDouble("temperature_celsius") ?: payload.optionalDouble("temperatureCelsius"),
            source = payload.optionalNonBlankString("source"),
            status = payload.optionalNonBlankString("status"),
            message = payload.optionalNonBlankString("message"),
        )

    // interfaces must contain only objects. lan_addresses uses the camelCase array only when the
    // snake_case one is absent or null.
    @Throws(JSONException::class)
    private fun deviceNetworkFromJson(payload: JSONObject): DeviceNetworkSnapshot =
        DeviceNetworkSnapshot(
            interfaces = payload.optionalArray("interfaces")?.toStrictStringObjectList(
                context = "runtime.network.interfaces",
            )?.map(::deviceNetworkInterfaceFromJson).orEmpty(),
            lanAddresses = payload.optionalArray("lan_addresses")
                .orElseArray(payload.optionalArray("lanAddresses"))
                .toStrictStringList(context = "runtime.network.lan_addresses"),
            defaultInterface = payload.optionalNonBlankString("default_interface") ?: payload.optionalNonBlankString("defaultInterface"),
            message = payload.optionalNonBlankString("message"),
        )

    // name is required and non-blank. The loopback and default-route flags default to false.
    @Throws(JSONException::class)
    private fun deviceNetworkInterfaceFromJson(payload: JSONObject): DeviceNetworkInterfaceSnapshot =
        DeviceNetworkInterfaceSnapshot(
            name = payload.requiredDataPlaneNonBlankString("name"),
            kind = payload.optionalNonBlankString("kind"),
            ipv4Addresses = payload.optionalArray("ipv4_addresses")
                .orElseArray(payload.optionalArray("ipv4Addresses"))
                .toStrictStringList(context = "runtime.network.interfaces.ipv4_addresses"),
            ipv6Addresses = payload.optionalArray("ipv6_addresses")
                .orElseArray(payload.optionalArray("ipv6Addresses"))
                .toStrictStringList(context = "runtime.network.interfaces.ipv6_addresses"),
            isLoopback = payload.optionalBoolean("is_loopback") ?: payload.optionalBoolean("isLoopback") ?: false,
            isDefaultRoute = payload.optionalBoolean("is_default_route") ?: payload.optionalBoolean("isDefaultRoute") ?: false,
        )

    // Throws with a device-data-plane message when optionalNonBlankString finds no value.
    @Throws(JSONException::class)
    private fun JSONObject.requiredDataPlaneNonBlankString(name: String): String =
        optionalNonBlankString(name) ?: throw JSONException("device data plane response missing $name")

    // JSON nulls and blank entries are skipped; any other non-string entry is rejected.
    @Throws(JSONException::class)
    private fun JSONArray?.toStrictStringList(context: String): List<String> {
        // A null array reads as empty, so an absent field gives an empty list.
        val array = this ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val value = array.opt(index)
                if (value == JSONObject.NULL) {
                    continue
                }
                if (value !is String) {
                    throw JSONException("device data plane response field $context[$index] is not a string")
                }
                value.trim().takeIf(String::isNotEmpty)?.let(::add)
            }
        }
    }

    // JSON null is rejected here, unlike in toStrictStringList.
    @Throws(JSONException::class)
    private fun JSONArray.toStrictStringObjectList(context: String): List<JSONObject> =
        buildList {
            for (index in 0 until length()) {
                val value = opt(index)
                if (value !is JSONObject) {
                    throw JSONException("device data plane response field $context[$index] is not an object")
                }
                add(value)
            }
        }

    // availableVersion falls back to target_version, and detail falls back to message, then
    // status_message.
    @Throws(JSONException::class)
    private fun deviceUpdaterFromJson(payload: JSONObject): DeviceUpdaterSnapshot =
        DeviceUpdaterSnapshot(
            status = payload.optionalNonBlankString("status"),
            currentVersion = payload.optionalNonBlankString("current_version") ?: payload.optionalNonBlankString("currentVersion"),
            availableVersion = payload.optionalNonBlankString("available_version")
                ?: payload.optionalNonBlankString("availableVersion")
                ?: payload.optionalNonBlankString("target_version"),
            channel = payload.optionalNonBlankString("channel"),
            detail = payload.optionalNonBlankString("detail")
                ?: payload.optionalNonBlankString("message")
                ?: payload.optionalNonBlankString("status_message"),
        )

    @Throws(JSONException::class)
    private fun deviceUpdateCheckFromJson(payload: JSONObject): DeviceUpdateCheckSnapshot {
        val releaseVersion     = payload.optionalNonBlankString("software_version")
            ?: payload.optionalNonBlankString("softwareVersion")
        val buildNumber        = payload.optionalNonBlankString("software_build_number")
            ?: payload.optionalNonBlankString("softwareBuildNumber")
        val releasePath        = payload.optionalNonBlankString("release_path")
            ?: payload.optionalNonBlankString("releasePath")
        val buildNumberFormat  = payload.optionalNonBlankString("version_format")
            ?: payload.optionalNonBlankString("versionFormat")

        // A nested updater object is read when present. Otherwise the updater fields are read from
        // the top-level payload itself.
        val updaterPayload = payload.optionalObject("updater")
        val updaterSnapshot = if (updaterPayload != null) {
            deviceUpdaterFromJson(updaterPayload)
        } else {
            deviceUpdaterFromJson(payload)
        }

        // Defaults to the phone's current time when the device reports no check time.
        val checkedAtMs = payload.optionalLong("checked_at_ms")
            ?: payload.optionalLong("checkedAtMilliseconds")
            ?: System.currentTimeMillis()

        return DeviceUpdateCheckSnapshot(
            softwareVersion      = releaseVersion,
            softwareBuildNumber  = buildNumber,
            releasePath     = releasePath,
            versionFormat = buildNumberFormat,
            updater         = updaterSnapshot,
            checkedAtMilliseconds   = checkedAtMs,
        )
    }

    // apps is required and every entry must be an object. refreshedAtMilliseconds defaults to now.
    @Throws(JSONException::class)
    private fun deviceAppListFromJson(payload: JSONObject): DeviceAppListSnapshot =
        DeviceAppListSnapshot(
            apps = payload.getJSONArray("apps").let { apps ->
                (0 until apps.length()).map { index -> deviceAppRecordFromJson(apps.getJSONObject(index)) }
            },
            refreshedAtMilliseconds = payload.optionalLong("refreshed_at_ms")
                ?: payload.optionalLong("refreshedAtMilliseconds")
                ?: System.currentTimeMillis(),
        )

    // package_id, package_version, app_id, state and manifest_path are required. grantReview
    // defaults to DeviceAppGrantReview.Empty, and the operation list defaults to empty.
    @Throws(JSONException::class)
    fun deviceAppRecordFromJson(payload: JSONObject): DeviceAppRecord {
        // Read first because the source fallback below depends on it.
        val manifestPath = payload.requiredNonBlankString("manifest_path")
        return DeviceAppRecord(
            packageId = payload.requiredNonBlankString("package_id"),
            packageVersion = payload.requiredNonBlankString("package_version"),
            appId = payload.requiredNonBlankString("app_id"),
            displayName = payload.optionalNonBlankString("display_name").orEmpty(),
            state = payload.requiredNonBlankString("state"),
            // Without an explicit source, the manifest path decides whether the app is built in.
            source = payload.optionalNonBlankString("source") ?: if (manifestPath.trim().equals("built-in", ignoreCase = true)) "built_in" else "external_package",
            availableOperations = payload.optionalArray("available_operations")?.let { operations ->
                (0 until operations.length()).map { index -> deviceAppOperationFromJson(operations.getJSONObject(index)) }
            }.orEmpty(),
            health = payload.optionalObject("health")?.let(::deviceAppHealthFromJson),
            grantReview = payload.optionalObject("grant_review")?.let(::deviceAppGrantReviewFromJson) ?: DeviceAppGrantReview.Empty,
            manifestPath = manifestPath,
            lastOperation = payload.optionalNonBlankString("last_operation"),
            lastError = payload.optionalObject("last_error")?.let(::deviceAppLifecycleErrorFromJson),
            discoveredAtMilliseconds = payload.optionalLong("discovered_at_ms"),
            updatedAtMilliseconds = payload.optionalLong("updated_at_ms"),
        )
    }

    // Approved and denied grants are plain string lists. Each required grant is an object parsed
    // by deviceAppGrantRequirementFromJson.
    @Throws(JSONException::class)
    private fun deviceAppGrantReviewFromJson(payload: JSONObject): DeviceAppGrantReview =
        DeviceAppGrantReview(
            approvedGrants = payload.optionalArray("approved_grants")?.toStringList("device app grant_review.approved_grants").orEmpty(),
            requiredGrants = payload.optionalArray("required_grants")?.let { grants ->
                (0 until grants.length()).map { index -> deviceAppGrantRequirementFromJson(grants.getJSONObject(index)) }
            }.orEmpty(),
            deniedGrants = payload.optionalArray("denied_grants")?.toStringList("device app grant_review.denied_grants").orEmpty(),
        )

    @Throws(JSONException::class)
    private fun deviceAppGrantRequirementFromJson(payload: JSONObject): DeviceAppGrantRequirement =
        DeviceAppGrantRequirement(
            grant = payload.requiredNonBlankString("grant"),
            appId = payload.optionalNonBlankString("app_id").orEmpty(),
            capabilityId = payload.optionalNonBlankString("capability_id"),
            reason = payload.optionalNonBlankString("reason").orEmpty(),
        )

    // A missing title or destructive flag is filled in from the operation name. For example,
    // uninstall with no flag counts as destructive.
    @Throws(JSONException::class)
    private fun deviceAppOperationFromJson(payload: JSONObject): DeviceAppOperationDescriptor =
        payload.requiredNonBlankString("operation").let { operation ->
            DeviceAppOperationDescriptor(
                operation = operation,
                title = payload.optionalNonBlankString("title") ?: deviceAppOperationTitle(operation),
                destructive = payload.optionalBoolean("destructive") ?: deviceAppOperationIsDestructive(operation),
                reason = payload.optionalNonBlankString("reason"),
            )
        }

    // status is required for the summary and for each check. Check metadata values are turned into
    // strings by toStringMap.
    @Throws(JSONException::class)
    private fun deviceAppHealthFromJson(payload: JSONObject): DeviceAppHealthSummary =
        DeviceAppHealthSummary(
            status = payload.requiredNonBlankString("status"),
            message = payload.optionalNonBlankString("message").orEmpty(),
            checks = payload.optionalArray("checks")?.let { checks ->
                (0 until checks.length()).map { index ->
                    val check = checks.getJSONObject(index)
                    DeviceAppHealthCheckResult(
                        checkId = check.requiredNonBlankString("check_id"),
                        status = check.requiredNonBlankString("status"),
                        message = check.optionalNonBlankString("message").orEmpty(),
                        metadata = check.optionalObject("metadata")?.toStringMap("device app health metadata").orEmpty(),
                    )
                }
            }.orEmpty(),
            checkedAtMilliseconds = payload.optionalLong("checked_at_ms"),
        )

    @Throws(JSONException::class)
    private fun deviceAppLifecycleErrorFromJson(payload: JSONObject): DeviceAppLifecycleError =
        DeviceAppLifecycleError(
            code = payload.requiredNonBlankString("code"),
            message = payload.optionalNonBlankString("message").orEmpty(),
        )

    // Missing fields default to disabled, app id app.hermes, empty grant lists and the current
    // time.
    @Throws(JSONException::class)
    fun hermesPrivilegeStatusFromJson(payload: JSONObject): HermesPrivilegeStatus =
        HermesPrivilegeStatus(
            enabled = payload.optionalBoolean("enabled") ?: false,
            appId = payload.optionalNonBlankString("app_id") ?: "app.hermes",
            approvedGrants = payload.optionalArray("approved_grants")?.toStringList(context = "Hermes privilege approved_grants").orEmpty(),
            requiredGrants = payload.optionalArray("required_grants")?.toStringList(context = "Hermes privilege required_grants").orEmpty(),
            updatedAtMilliseconds = payload.optionalLong("updated_at_ms") ?: System.currentTimeMillis(),
        )

    // Known operations get a fixed localized label; any other operation name is shown as is.
    private fun deviceAppOperationTitle(operation: String): String =
        when (operation) {
            "discover" -> "发现"
            "install" -> "安装"
            "start" -> "启动"
            "stop" -> "停止"
            "upgrade" -> "升级"
            "uninstall" -> "卸载"
            "health_check" -> "健康检查"
            else -> operation
        }

    // Only stop and uninstall count as destructive when the device does not say.
    private fun deviceAppOperationIsDestructive(operation: String): Boolean =
        operation == "stop" || operation == "uninstall"

    private fun deviceInfoUnavailable(): HermesTransportUnavailableException =
        HermesTransportUnavailableException("设备系统信息暂时不可用，请稍后重试。")

    private fun deviceUpdateCheckUnavailable(): HermesTransportUnavailableException =
        HermesTransportUnavailableException("设备更新检查暂时不可用，请稍后重试。")

    private fun deviceUpdateApplyUnavailable(): HermesTransportUnavailableException =
        HermesTransportUnavailableException("设备更新暂时不可用，请稍后重试。")

    private fun deviceAppsListUnavailable(): HermesTransportUnavailableException =
        HermesTransportUnavailableException("设备应用列表暂时不可用，请稍后重试。")

    fun deviceAppsLifecycleUnavailable(): HermesTransportUnavailableException =
        HermesTransportUnavailableException("设备应用操作暂时不可用，请稍后重试。")

    fun hermesPrivilegesUnavailable(): HermesTransportUnavailableException =
        HermesTransportUnavailableException("Hermes 权限暂时不可用，请稍后重试。")

    // Decimal megabits: 32768 bytes in 0.5 s give 32768 × 8 / 1000000 / 0.5 = 0.524288.
    private fun megabitsPerSecond(bytes: Int, seconds: Double): Double =
        bytes * 8.0 / 1_000_000.0 / seconds

    // Lets a snake_case array win, with the camelCase one used only as a fallback.
    private fun JSONArray?.orElseArray(fallback: JSONArray?): JSONArray? =
        this ?: fallback
}
