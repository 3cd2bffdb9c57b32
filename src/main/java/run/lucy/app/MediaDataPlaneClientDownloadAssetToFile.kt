/*
 * Downloads an asset of known size into a file, one byte range at a time, through readAssetRange.
 * Each chunk is checked and then appended to a temporary file next to the target, and a progress
 * fraction is reported after each chunk. Once the temporary file's length matches the expected
 * size, it replaces the target. Transport and I/O exceptions propagate unchanged, while invalid
 * arguments are turned into mediaDataPlaneUnavailable.
 */
package run.lucy.app

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

internal suspend fun MediaDataPlaneClient.downloadAssetToFileChunks(
    assetId: String,
    sizeBytes: Long,
    chunkSizeBytes: Long,
    outputFile: File,
    onProgress: suspend (Float) -> Unit,
    intent: ConnectIntent,
    relayUrls: List<String>,
    accountId: String,
    deviceId: String,
): File {
    try {
        require(assetId.isNotBlank()) { "invalid media download request" }
        require(sizeBytes > 0) { "invalid media download request" }
        require(chunkSizeBytes > 0) { "invalid media download request" }
        outputFile.parentFile?.mkdirs()
        // Writing to a sibling file means the target is only replaced after a complete, verified
        // download; a stale temporary file from an earlier run is removed first.
        val tmp = File(outputFile.parentFile, "${outputFile.name}.download")
        if (tmp.exists()) {
            if (!tmp.delete()) {
                throw IOException("\u8bbe\u5907\u5a92\u4f53\u7f13\u5b58\u5199\u5165\u5931\u8d25\uff0c\u8bf7\u91ca\u653e\u7a7a\u95f4\u540e\u91cd\u8bd5\u3002")
            }
        }
        var offset = 0L
        FileOutputStream(tmp).use { out ->
            while (offset < sizeBytes) {
                // The last request is shortened to the bytes that remain; for example, a size of
                // 10 with 4-byte chunks requests 4, 4, then 2.
                val length = minOf(chunkSizeBytes, sizeBytes - offset)
                val chunk = readAssetRange(
                    intent = intent, relayUrls = relayUrls, accountId = accountId,
                    deviceId = deviceId, assetId = assetId, offset = offset, length = length,
                )
                // A chunk must echo the asset, the total size and the requested offset, and its
                // bytes must match its stated length. A shorter chunk is accepted, and the next
                // request resumes at the new offset.
                if (chunk.assetId != assetId ||
                    chunk.sizeBytes != sizeBytes ||
                    chunk.offset != offset ||
                    chunk.length != chunk.bytes.size.toLong() ||
                    chunk.length <= 0L
                ) {
                    throw mediaDataPlaneUnavailable()
                }
                out.write(chunk.bytes)
                offset += chunk.length
                // After 8 of 10 bytes, 0.8 is reported.
                onProgress((offset.toFloat() / sizeBytes.toFloat()).coerceIn(0f, 1f))
                // End of stream before sizeBytes is reached means the asset is incomplete.
                if (chunk.eof && offset < sizeBytes) {
                    throw mediaDataPlaneUnavailable()
                }
            }
        }
        // This catches chunks that carried the total past sizeBytes.
        if (tmp.length() != sizeBytes) {
            throw mediaDataPlaneUnavailable()
        }
        if (outputFile.exists()) {
            if (!outputFile.delete()) {
                throw IOException("\u8bbe\u5907\u5a92\u4f53\u7f13\u5b58\u5199\u5165\u5931\u8d25\uff0c\u8bf7\u91ca\u653e\u7a7a\u95f4\u540e\u91cd\u8bd5\u3002")
            }
        }
        // When renameTo fails, the temporary file is copied over the target instead and then
        // removed, or scheduled for removal at exit.
        if (!tmp.renameTo(outputFile)) {
            tmp.copyTo(outputFile, overwrite = true)
            if (!tmp.delete()) tmp.deleteOnExit()
        }
        onProgress(1f)
        return outputFile
    } catch (e: HermesTransportUnavailableException) {
        throw e
    } catch (e: IOException) {
        throw e
    } catch (e: IllegalArgumentException) {
        // Invalid requests are reported as an unavailable media data plane.
        throw mediaDataPlaneUnavailable()
    }
}
