package run.lucy.app

import java.io.File
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class MediaDataPlaneClient {
    suspend fun refreshLibraryIndex(
        intent: ConnectIntent,
        relayUrls: List<String>,
        accountId: String,
    ): MediaLibraryIndexRefreshResult = withContext(Dispatchers.IO) {
        try {
            val envelope = sendJsonRequest(
                intent = intent,
                relayUrls = relayUrls,
                method = "media.library_index.refresh.v1",
                payload = JSONObject().put("account_id", accountId),
                unavailableMessage = "设备媒体索引刷新暂时不可用，请稍后重试。",
            )
            val payload = envelope
                .getJSONObject("payload")
            // Both the snake_case and camelCase field names are accepted, and an absent count is
            // reported as 0 changes.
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
            // A payload that fails argument checks is treated the same way as malformed JSON.
            throw mediaLibraryIndexUnavailable()
        }
    }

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
        require(sizeBytes >= 0L) { "媒体文件大小非法。" }
        // The caller's chunk size is capped at the per-request maximum; zero or negative sizes are
        // rejected after the cap.
        val effectiveChunkSizeBytes = chunkSizeBytes.coerceAtMost(EDGE_MEDIA_MAX_RANGE_BYTES)
        require(effectiveChunkSizeBytes > 0L) { "媒体分块大小非法。" }
        outputFile.parentFile?.mkdirs()
        outputFile.outputStream().buffered().use { output ->
            var requestOffset = 0L
            // The second clause lets a zero-byte asset still make exactly one request, so an empty
            // output file is produced only after the relay has answered for the asset.
            while (requestOffset < sizeBytes || (sizeBytes == 0L && requestOffset == 0L)) {
                // Never asks past the declared size; with sizeBytes 1,200,000 and 524,288-byte
                // chunks the lengths are 524,288, 524,288 and 151,424. For an empty asset the
                // length is 0.
                val requestLength = min(effectiveChunkSizeBytes, sizeBytes - requestOffset)
                val page = readAssetRangeInternal(
                    assetId = assetId,
                    offset = requestOffset,
                    length = requestLength,
                    accountId = accountId,
                    deviceId = deviceId,
                    intent = intent,
                    relayUrls = relayUrls,
                )
                output.write(page.bytes)
                // The offset advances by the bytes actually returned, not by the requested length,
                // so a short page is followed by a request for the missing remainder.
                requestOffset = requestOffset.plusMediaDownloadOffset(page.bytes.size.toLong())
                onProgress(
                    if (sizeBytes > 0L) {
                        (requestOffset.toFloat() / sizeBytes.toFloat()).coerceIn(0f, 1f)
                    } else {
                        1f
                    },
                )
                // An empty asset stops after its single request; otherwise an eof page ends the
                // loop even if fewer bytes than sizeBytes have arrived, and the length check below
                // then decides.
                if (sizeBytes == 0L || page.eof) {
                    break
                }
            }
        }
        // The file's length is compared only against the caller's size, so a short stream fails
        // here instead of returning a truncated file.
        if (sizeBytes > 0L && outputFile.length() < sizeBytes) {
            throw IllegalStateException("媒体下载不完整。")
        }
        outputFile
    }

    suspend fun downloadAssetToFileUntilEof(
        intent: ConnectIntent,
        relayUrls: List<String>,
        accountId: String,
        deviceId: String,
        assetId: String,
        expectedSizeBytes: Long?,
        outputFile: File,
        chunkSizeBytes: Long = 524288L,
        onProgress: suspend (Float) -> Unit = {},
    ): EdgeMediaDownloadedFile = withContext(Dispatchers.IO) {
        val effectiveChunkSizeBytes = chunkSizeBytes.coerceAtMost(EDGE_MEDIA_MAX_RANGE_BYTES)
        require(effectiveChunkSizeBytes > 0L) { "媒体分块大小非法。" }
        outputFile.parentFile?.mkdirs()
        var requestOffset = 0L
        // A missing or negative expected size is held as -1, meaning unknown until a page reports
        // the asset's size.
        var sizeBytes = expectedSizeBytes?.takeIf { it >= 0L } ?: -1L
        val resolvedExpectedSizeBytes = expectedSizeBytes
        outputFile.outputStream().buffered().use { output ->
            while (true) {
                val page = readAssetRangeInternal(
                    assetId = assetId,
                    offset = requestOffset,
                    length = effectiveChunkSizeBytes,
                    accountId = accountId,
                    deviceId = deviceId,
                    intent = intent,
                    relayUrls = relayUrls,
                    preferloadStrategy = EDGE_MEDIA_PRELOADING_STRATEGY_PREFETCH,
                    preferloadSessionId = resolvedExpectedSizeBytes?.let { expectedSize ->
                        "v1:offline:$assetId:$expectedSize"
                    },
                )
                // The first reported size fixes sizeBytes; any later page reporting a different
                // size aborts, since the bytes already written would belong to another version of
                // the asset.
                if (page.size.isNotBlank()) {
                    val absoluteSizeBytes = page.size.toLongOrNull()
                        ?: throw IllegalStateException("媒体文件大小非法。")
                    if (sizeBytes < 0L) {
                        sizeBytes = absoluteSizeBytes
                    } else if (sizeBytes != absoluteSizeBytes) {
                        throw IllegalStateException("媒体文件大小发生变化。")
                    }
                }
                output.write(page.bytes)
                requestOffset = requestOffset.plusMediaDownloadOffset(page.bytes.size.toLong())
                // While the size is still unknown, progress is reported as 1.
                val progressBase = sizeBytes
                onProgress(
                    if (progressBase > 0L) {
                        (requestOffset.toFloat() / progressBase.toFloat()).coerceIn(0f, 1f)
                    } else {
                        1f
                    },
                )
                // This loop has no size bound and ends only when a page is marked eof.
                if (page.eof) {
                    break
                }
            }
        }
        // With no size ever known, the written length is used, which makes the completeness check
        // below pass trivially.
        val resolvedSizeBytes = if (sizeBytes >= 0L) {
            sizeBytes
        } else {
            outputFile.length()
        }
        if (resolvedSizeBytes > 0L && outputFile.length() < resolvedSizeBytes) {
            throw IllegalStateException("媒体下载不完整。")
        }
        EdgeMediaDownloadedFile(
            file = outputFile,
            offset = requestOffset,
            sizeBytes = outputFile.length(),
            eof = true,
        )
    }

}
