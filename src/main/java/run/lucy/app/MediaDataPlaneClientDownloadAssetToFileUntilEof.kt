/*
 * Downloads a media asset in sequential ranges into a temporary sibling file, then moves it onto
 * the target path. Each loop step asks readAssetRange for bytes at the current offset, checks
 * them, appends them and reports progress, with later range metadata overriding earlier values.
 * The first 64 bytes are kept so a missing or generic MIME type can be sniffed. Argument failures
 * become mediaDataPlaneUnavailable, while transport and I/O errors pass through unchanged.
 */
package run.lucy.app

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.min

internal suspend fun MediaDataPlaneClient.downloadAssetToFileUntilEof(
  assetId: String,
  chunkSizeBytes: Long,
  outputFile: File,
  expectedSizeBytes: Long?,
  onProgress: suspend (Float) -> Unit,
  intent: ConnectIntent,
  relayUrls: List<String>,
  accountId: String,
  deviceId: String,
): EdgeMediaDownloadedFile =
  try {
    require(assetId.isNotBlank() && chunkSizeBytes > 0L) { "invalid media download request" }
    outputFile.parentFile?.mkdirs()
    val tmpFile = File(outputFile.parentFile, "${outputFile.name}.download")
    if (tmpFile.exists() && !tmpFile.delete()) {
      throw IOException("设备媒体缓存写入失败，请释放空间后重试。")
    }

    var displayName: String? = null
    var mimeType: String? = null
    var totalSizeBytes: Long? = expectedSizeBytes?.takeIf { it > 0L }
    var received = 0L
    // Leading bytes kept to sniff the MIME type when the server gives none.
    val firstBytes = ByteArrayOutputStream()

    FileOutputStream(tmpFile).use { output ->
      while (true) {
        // With a known total, no more than what is left is requested: total 10,000, received 8,192
        // and chunk 4,096 give a request of 1,808. When the size is unknown or nothing is left, a
        // full chunk is requested.
        val remaining = totalSizeBytes?.let { it - received }?.takeIf { it > 0L }
        val requestLength = min(chunkSizeBytes, remaining ?: chunkSizeBytes)
        val range = readAssetRange(
          intent = intent,
          relayUrls = relayUrls,
          accountId = accountId,
          deviceId = deviceId,
          assetId = assetId,
          offset = received,
          length = requestLength,
        )
        // Mismatched, out-of-order or empty ranges throw IllegalArgumentException, which the final
        // catch turns into mediaDataPlaneUnavailable. The empty-range check also stops the loop
        // repeating without progress.
        require(range.assetId == assetId && range.offset == received)
        require(range.length == range.bytes.size.toLong())
        require(range.length > 0L)
        range.displayName?.takeIf { it.isNotBlank() }?.let { displayName = it }
        range.mimeType?.takeIf { it.isNotBlank() }?.let { mimeType = it }
        if (range.sizeBytes > 0L) totalSizeBytes = range.sizeBytes
        if (firstBytes.size() < 64) {
          val take = min(64 - firstBytes.size(), range.bytes.size)
          firstBytes.write(range.bytes, 0, take)
        }
        output.write(range.bytes)
        received += range.length
        // Progress stays 0 while the total is unknown. It is clamped so a server total smaller
        // than the bytes received still reports at most 1.
        val progress =
          totalSizeBytes?.let { total ->
            (received.toFloat() / total.toFloat()).coerceIn(0f, 1f)
          } ?: 0f
        onProgress(progress)
        // Without a known size, only an eof range ends the loop.
        if (range.eof || totalSizeBytes?.let { received >= it } == true) break
      }
    }
    require(tmpFile.length() > 0L)
    // A result shorter than the last known total is rejected, for example when eof arrives early.
    require(totalSizeBytes?.let { received >= it } ?: true)

    if (outputFile.exists()) {
      if (!outputFile.delete()) {
        throw IOException("设备媒体缓存写入失败，请释放空间后重试。")
      }
    }
    // If the rename fails, the bytes are copied instead, and the temporary file is removed now or
    // at exit.
    if (!tmpFile.renameTo(outputFile)) {
      tmpFile.copyTo(outputFile, overwrite = true)
      if (!tmpFile.delete()) {
        tmpFile.deleteOnExit()
      }
    }
    onProgress(1f)

    val normalizedMimeType = normalizedAttachmentMimeType(mimeType ?: "")
    // A concrete server type is used as given. An empty or octet-stream type falls back to
    // sniffing, and the server value is kept if sniffing finds nothing.
    val resolvedMimeType =
      if (normalizedMimeType.isNotBlank() && normalizedMimeType != "application/octet-stream") {
        mimeType
      } else {
        inferredAttachmentMimeTypeFromBytes(firstBytes.toByteArray()) ?: mimeType
      }
    EdgeMediaDownloadedFile(
      file = outputFile,
      displayName = displayName,
      mimeType = resolvedMimeType,
      sizeBytes = totalSizeBytes ?: outputFile.length(),
    )
  } catch (e: HermesTransportUnavailableException) {
    throw e
  } catch (e: IOException) {
    throw e
  } catch (e: IllegalArgumentException) {
    throw mediaDataPlaneUnavailable()
  }

/**
 * Reads the MIME type from a file's leading bytes, for downloads whose server gave none; null
 * when the bytes match no known signature.
 */
internal fun inferredAttachmentMimeTypeFromBytes(bytes: ByteArray): String? {
  fun startsWith(offset: Int, signature: String): Boolean =
    bytes.size >= offset + signature.length &&
      signature.indices.all { bytes[offset + it] == signature[it].code.toByte() }
  return when {
    bytes.size >= 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte() -> "image/jpeg"
    bytes.size >= 4 && bytes[0] == 0x89.toByte() && startsWith(1, "PNG") -> "image/png"
    startsWith(0, "GIF8") -> "image/gif"
    startsWith(0, "RIFF") && startsWith(8, "WEBP") -> "image/webp"
    startsWith(0, "RIFF") && startsWith(8, "WAVE") -> "audio/wav"
    startsWith(0, "%PDF") -> "application/pdf"
    startsWith(0, "OggS") -> "audio/ogg"
    startsWith(0, "ID3") -> "audio/mpeg"
    // This check runs before the generic ftyp match, which would otherwise label these files
    // video/mp4.
    startsWith(4, "ftypM4A") -> "audio/mp4"
    startsWith(4, "ftyp") -> "video/mp4"
    else -> null
  }
}
