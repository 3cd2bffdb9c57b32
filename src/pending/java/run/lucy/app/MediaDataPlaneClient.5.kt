package run.lucy.app

import java.io.File

class MediaDataPlaneClient {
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
        // Zero or negative sizes count as unknown, so they go straight to probing instead of being
        // passed to the download.
        val knownSize = knownSizeBytes?.takeIf { it > 0L }
        if (knownSize == null) {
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
        // A caller-supplied size is tried first to skip the probe round trip; only a
        // transport-unavailable failure triggers the fallback, all other errors propagate
        // unchanged.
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
            // This second attempt is not wrapped, so a further failure reaches the caller; the
            // retry happens at most once.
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

    private suspend fun probeAssetSizeBytes(
        intent: ConnectIntent,
        relayUrls: List<String>,
        accountId: String,
        deviceId: String,
        assetId: String,
    ): Long {
        // A one-byte read at offset 0 is the cheapest request that still returns the asset's total
        // size.
        val probe = readAssetRange(
            intent = intent,
            relayUrls = relayUrls,
            accountId = accountId,
            deviceId = deviceId,
            assetId = assetId,
            offset = 0L,
            length = 1L,
        )
        // A reported size of zero or less is treated as the data plane being unavailable rather
        // than an empty asset.
        return probe.sizeBytes.takeIf { it > 0L } ?: throw mediaDataPlaneUnavailable()
    }
}
