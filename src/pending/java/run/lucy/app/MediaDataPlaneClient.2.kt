package run.lucy.app

import java.io.File
import org.json.JSONException
import org.json.JSONObject

class MediaDataPlaneClient {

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
            require(file.isFile) { "media upload source is not a file: ${file.absolutePath}" }
            val cleanDisplayName = displayAttachmentName(displayName.ifBlank { file.name })
            val sizeBytes = file.length()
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
                .put("sha256", file.sha256())
                .apply {
                    // A blank device id is left out of the request entirely rather than sent as an
                    // empty string.
                    deviceId?.trim()?.takeIf { it.isNotEmpty() }?.let { put("device_id", it) }
                    // A zero timestamp from lastModified means the time is unknown, so the field
                    // is omitted.
                    file.lastModified().takeIf { it > 0L }?.let { put("source_created_at_ms", it) }
                }
            val beginResponse = sendJsonRequest(
                intent = intent,
                relayUrls = relayUrls,
                requestKind = "media.upload.begin.v2",
                payload = begin,
            )
            val beginPayload = beginResponse.getJSONObject("payload")
            val session = beginPayload.getJSONObject("session")
            val asset = beginPayload.getJSONObject("asset")
            val assetId = session.optStringOrNull("asset_id")
                ?: asset.requiredNonBlankString("asset_id")
            // When the relay already holds a matching asset, no chunks or commit are sent and
            // progress jumps straight to complete.
            if (session.requiredBoolean("already_exists")) {
                onProgress(1f)
                return uploadedAssetFromJson(
                    asset = asset,
                    displayName = cleanDisplayName,
                    kind = kind,
                    mimeType = mimeType,
                    sizeBytes = sizeBytes,
                    absolutePath = beginPayload.optionalNonBlankString("absolute_path"),
                )
            }
            val uploadId = session.requiredNonBlankString("upload_id")
            val receivedBytes = session.requiredNonNegativeLong("received_bytes")
            // A resume point beyond the local file size means the relay holds a different file
            // under this session, so no chunk offset could be valid.
            if (receivedBytes > sizeBytes) throw attachmentUploadUnavailable()
            // Resuming starts at the relay's received count, so bytes already stored are skipped
            // locally and not resent.
            var offset = receivedBytes
            file.inputStream().use { input ->
                input.skipFully(receivedBytes)
                // 48 KiB per chunk
                val buffer = ByteArray(49152)
                while (true) {
                    val read = input.read(buffer)
                    if (read <= 0) break
                    // The buffer is reused across reads, so each chunk is copied to exactly the
                    // bytes read before it is sent.
                    val chunk = buffer.copyOf(read)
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
                    val response = sendBinaryRequest(
                        intent = intent,
                        relayUrls = relayUrls,
                        request = header,
                        body = chunk,
                    )
                    if (!response.first.requiredBoolean("ok")) {
                        throw retryableOrUnavailable(response.first)
                    }
                    // Both the response header and the acknowledgement body must name this upload
                    // and asset, so a reply meant for another session is treated as a failure.
                    response.first.requireMatchingString("upload_id", uploadId)
                    response.first.requireMatchingString("asset_id", assetId)
                    val ackPayload = JSONObject(String(response.second, Charsets.UTF_8))
                    ackPayload.requireMatchingString("upload_id", uploadId)
                    ackPayload.requireMatchingString("asset_id", assetId)
                    val acknowledgedBytes = ackPayload.requiredNonNegativeLong("received_bytes")
                    // A short acknowledgement means the relay did not store this whole chunk, so
                    // the attempt is abandoned rather than advancing past bytes that may be
                    // missing.
                    if (acknowledgedBytes < offset + read) throw attachmentUploadUnavailable()
                    offset += read
                    if (sizeBytes > 0L) {
                        // Progress stops at 0.98 until the commit succeeds, so the bar never shows
                        // done for bytes that are sent but not yet committed. An empty file
                        // reports no chunk progress, which also avoids dividing by zero.
                        onProgress((offset.toFloat() / sizeBytes.toFloat()).coerceIn(0f, 0.98f))
                    }
                }
            }
            val commit = JSONObject()
                .put("account_id", accountId)
                .put("upload_id", uploadId)
                .put("asset_id", assetId)
            val commitResponse = sendJsonRequest(
                intent = intent,
                relayUrls = relayUrls,
                requestKind = "media.upload.commit.v2",
                payload = commit,
            )
            val committedPayload = commitResponse.getJSONObject("payload")
            val committedAsset = committedPayload.getJSONObject("asset")
            return uploadedAssetFromJson(
                asset = committedAsset,
                displayName = cleanDisplayName,
                kind = kind,
                mimeType = mimeType,
                sizeBytes = sizeBytes,
                absolutePath = committedPayload.optionalNonBlankString("absolute_path"),
            ).also {
                onProgress(1f)
            }
        } catch (e: HermesTransportUnavailableException) {
            // An empty media response from the transport becomes a retryable failure, while other
            // transport errors pass through unchanged.
            if (e.isRetryableEmptyMediaResponse()) throw RetryableMediaUploadException()
            throw e
        } catch (e: RetryableMediaUploadException) {
            throw e
        } catch (e: JSONException) {
            // Malformed relay responses are reported as an unavailable upload.
            throw attachmentUploadUnavailable()
        } catch (e: IllegalArgumentException) {
            // Failed checks from require and the required-field helpers are reported as an
            // unavailable upload, the same as malformed JSON.
            throw attachmentUploadUnavailable()
        }
    }

    /**
     * Marks a failure that is worth retrying, as distinct from an unavailable upload.
     */
    private class RetryableMediaUploadException : Exception()

}
