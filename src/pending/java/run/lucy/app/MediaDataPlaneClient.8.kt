package run.lucy.app

import android.os.Build
import org.json.JSONObject
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

class MediaDataPlaneClient internal constructor(
    private val bridge: AndroidIrohBridge,
    private val httpTransfersEnabled: Boolean,
    private val requireDirectDataPath: Boolean,
    private val transportPathObserver: (AndroidRealtimePath) -> Unit,
) {

    private suspend fun sendJsonRequest(
        intent: ConnectIntent,
        relayUrls: List<String>,
        kind: String,
        payload: JSONObject,
        failureMessage: String = "附件上传暂时不可用，请稍后重试。",
        exposeResponseErrorMessage: Boolean = false,
        onTransportPath: (AndroidRealtimePath) -> Unit = transportPathObserver,
    ): JSONObject {
        // Only the first response chunk is parsed; the collector keeps every chunk, but later ones
        // are ignored.
        val bytes = ArrayList<ByteArray>()
        // The ID prefix is the last dot segment of kind, e.g. "speedtest" for
        // "data_plane.speedtest".
        val prefix = kind.substringAfterLast('.')
        val requestFrame = JSONObject()
            .put("version", 1)
            .put("kind", kind)
            .put("request_id", requestId(prefix))
            .put("payload", payload)
        bridge.sendRawStreamWithPolicy(
            intent,
            AndroidIrohRelayPolicy(relayUrls, requireDirectDataPath = requireDirectDataPath),
            requestBytes = requestFrame.toString().toByteArray(Charsets.UTF_8),
            onTransportPath = onTransportPath,
            onResponse = { response ->
                bytes.add(response)
                true
            },
        )
        // An empty response raises the caller's failure message rather than a JSON parse error.
        val responseFrame = JSONObject(
            bytes.firstOrNull()?.toString(Charsets.UTF_8)
                ?: throw HermesTransportUnavailableException(failureMessage),
        )
        if (!responseFrame.requiredBoolean("ok")) {
            // Server error text is shown only when the caller opts in; otherwise the fixed
            // localized message is used.
            val message = if (exposeResponseErrorMessage) responseFrame.responseErrorMessage() else null
            throw HermesTransportUnavailableException(message ?: failureMessage)
        }
        return responseFrame
    }

    private suspend fun sendSpeedProbe(
        intent: ConnectIntent,
        relayUrls: List<String>,
        uploadPayload: ByteArray,
        downloadBytes: Int,
        onTransportPath: (AndroidRealtimePath) -> Unit = transportPathObserver,
    ) {
        val response = sendJsonRequest(
            intent = intent,
            relayUrls = relayUrls,
            kind = "data_plane.speedtest",
            payload = JSONObject()
                .put("upload_bytes", uploadPayload.size)
                .put("download_bytes", downloadBytes)
                .apply {
                    // An empty upload omits the payload field, but upload_bytes is still sent as
                    // 0.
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
        // The probe counts only if the server echoes both sizes exactly and the decoded download
        // payload has exactly downloadBytes bytes; a missing payload decodes as empty, which
        // passes only when downloadBytes is 0.
        if (payload.requiredNonNegativeLong("upload_bytes") != uploadPayload.size.toLong() ||
            payload.requiredNonNegativeLong("download_bytes") != downloadBytes.toLong() ||
            Base64.getDecoder()
                .decode(payload.optStringOrNull("download_payload_base64") ?: "")
                .size != downloadBytes
        ) {
            throw speedTestUnavailable()
        }
    }

    internal suspend fun sendBinaryRequest(
        intent: ConnectIntent,
        relayUrls: List<String>,
        header: JSONObject,
        body: ByteArray,
    ): Pair<JSONObject, ByteArray> {
        val bytes = ArrayList<ByteArray>()
        bridge.sendRawStreamWithPolicy(
            intent,
            AndroidIrohRelayPolicy(relayUrls, requireDirectDataPath = requireDirectDataPath),
            requestBytes = encodeMediaBinaryFrame(header, body),
            onTransportPath = transportPathObserver,
            onResponse = { response ->
                bytes.add(response)
                true
            },
        )
        return decodeMediaBinaryResponse(bytes.firstOrNull() ?: throw attachmentUploadUnavailable())
    }

    // Frame: "LMB1" magic, big-endian u32 header length, UTF-8 JSON header, then the raw body.
    private fun encodeMediaBinaryFrame(header: JSONObject, body: ByteArray): ByteArray {
        val headerBytes = header.toString().toByteArray(Charsets.UTF_8)
        // Eight bytes cover the 4-byte magic plus the 4-byte header length; a 10-byte header with
        // a 5-byte body gives a 23-byte frame.
        val frame = ByteArray(8 + headerBytes.size + body.size)
        "LMB1".toByteArray(Charsets.US_ASCII).copyInto(frame, 0)
        writeU32(frame, 4, headerBytes.size)
        headerBytes.copyInto(frame, 8)
        body.copyInto(frame, 8 + headerBytes.size)
        return frame
    }

    private fun decodeMediaBinaryResponse(raw: ByteArray): Pair<JSONObject, ByteArray> {
        // A reply must start with the "LMR1" magic, not the "LMB1" used for requests, and hold at
        // least the 8-byte prefix before the length can be read.
        if (raw.size < 8 || String(raw.copyOfRange(0, 4), Charsets.US_ASCII) != "LMR1") {
            throw attachmentUploadUnavailable()
        }
        // The length is read as a signed Int, so a value with the top bit set comes back negative.
        val headerLength = readU32(raw, 4)
        val bodyOffset = 8 + headerLength
        // The declared header length must fit in what arrived; whatever follows the header,
        // possibly nothing, is the body.
        if (raw.size < bodyOffset) throw attachmentUploadUnavailable()
        return JSONObject(String(raw.copyOfRange(8, bodyOffset), Charsets.UTF_8)) to
            raw.copyOfRange(bodyOffset, raw.size)
    }

    private fun writeU32(target: ByteArray, offset: Int, value: Int) {
        target[offset] = ((value ushr 24) and 0xff).toByte()
        target[offset + 1] = ((value ushr 16) and 0xff).toByte()
        target[offset + 2] = ((value ushr 8) and 0xff).toByte()
        target[offset + 3] = (value and 0xff).toByte()
    }

    private fun readU32(source: ByteArray, offset: Int): Int =
        ((source[offset].toInt() and 0xff) shl 24) or
            ((source[offset + 1].toInt() and 0xff) shl 16) or
            ((source[offset + 2].toInt() and 0xff) shl 8) or
            (source[offset + 3].toInt() and 0xff)

    /**
     * The same count always yields the same bytes, e.g. index 0 is 17 and index 1 is 48.
     */
    private fun deterministicSpeedPayload(byteCount: Int): ByteArray =
        ByteArray(byteCount) { index ->
            ((index * 31 + 17) and 0xff).toByte()
        }

    private fun elapsedMilliseconds(startedAtNanos: Long): Double =
        elapsedSeconds(startedAtNanos) * 1000.0

    private fun elapsedSeconds(startedAtNanos: Long): Double =
        (System.nanoTime() - startedAtNanos).toDouble() / 1_000_000_000.0

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                // A read of 0 also ends the loop, so a stream returning 0 stops hashing early
                // instead of spinning.
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Produces 64 lowercase hex characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    internal fun requestId(prefix: String): String =
        "android-$prefix-${UUID.randomUUID()}"

    private fun sourceDeviceName(): String {
        val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
        val model = Build.MODEL?.trim().orEmpty()
        // distinct() keeps a model equal to the manufacturer from being printed twice.
        return listOf(manufacturer, model)
            .filter { it.isNotBlank() && it != "unknown" }
            .distinct()
            .joinToString(" ")
            .ifBlank {
                // A manufacturer and model that are both "unknown" or blank fall through to the
                // fixed name.
                model.takeIf { it.isNotBlank() && it != "unknown" }
            }
            ?: "Android device"
    }

    /**
     * Only these two error codes are treated as retryable; any other code, or none, makes the
     * upload unavailable.
     */
    private fun retryableOrUnavailable(responseHeader: JSONObject): Exception =
        when (responseHeader.optStringOrNull("error_code")) {
            "invalid_account",
            "invalid_range",
            -> RetryableMediaUploadException()
            else -> attachmentUploadUnavailable()
        }

    /**
     * Matching is on exact, case-sensitive message text, so rewording that message elsewhere stops
     * it counting as retryable.
     */
    private fun HermesTransportUnavailableException.isRetryableEmptyMediaResponse(): Boolean =
        message?.contains("read_response", ignoreCase = false) == true &&
            message?.contains("response stream closed without payload", ignoreCase = false) == true

    private class RetryableMediaUploadException : Exception()

    private fun skipFully(stream: InputStream, bytesToSkip: Long) {
        var remaining = bytesToSkip
        /**
         * skip may return 0 without being at end of stream, so a single read is used to tell a
         * real end from a stall.
         */
        while (remaining > 0L) {
            val skipped = stream.skip(remaining)
            if (skipped > 0L) {
                remaining -= skipped
                continue
            }
            if (stream.read() < 0) {
                // Running out of data before the offset means the resume point is past the end of
                // the source.
                throw IllegalArgumentException("upload resume offset exceeds source length")
            }
            remaining -= 1L
        }
    }

    private fun attachmentUploadUnavailable() =
        HermesTransportUnavailableException("附件上传暂时不可用，请稍后重试。")

    internal fun mediaDataPlaneUnavailable() =
        HermesTransportUnavailableException("暂时不可用，设备媒体访问请稍后重试。")

    internal fun mediaLibraryRootsUnavailable() =
        HermesTransportUnavailableException("设备文件夹路径管理暂时不可用，请稍后重试。")

}
