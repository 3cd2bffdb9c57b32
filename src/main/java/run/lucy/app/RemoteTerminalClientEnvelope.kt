/*
 * Describes one client-side operation on a remote terminal session and serializes it as a
 * version-1 hermes.terminal.client JSON object. The companion factories set the operation name and
 * fill only the fields that operation needs: open carries a size and environment, input carries
 * raw bytes, resize a size, signal a signal, and poll and close just the session id. Equality and
 * hashing are written by hand so input bytes count by content rather than by array identity.
 */
package run.lucy.app

import java.util.Base64
import org.json.JSONException
import org.json.JSONObject

data class RemoteTerminalClientEnvelope(
    val operation: String,
    val sessionId: String? = null,
    val open: RemoteTerminalOpenRequest? = null,
    val inputBytes: ByteArray? = null,
    val size: RemoteTerminalSize? = null,
    val signal: RemoteTerminalSignal? = null,
) {
    /**
     * Input bytes go out as standard Base64 text, so bytes 0x01 0x02 0x03 become "AQID"; every
     * optional field goes through putNullableLocal.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject =
        JSONObject()
            .put("version", 1)
            .put("kind", "hermes.terminal.client")
            .put("operation", operation)
            .putNullableLocal("session_id", sessionId)
            .putNullableLocal("open", open?.toJson())
            .putNullableLocal(
                "input_base64",
                inputBytes?.let { bytes -> Base64.getEncoder().encodeToString(bytes) },
            )
            .putNullableLocal("size", size?.toJson())
            .putNullableLocal("signal", signal?.protocolValue)

    /**
     * A data class would compare the ByteArray by reference, so this override compares the bytes
     * through contentEqualsNullable instead.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RemoteTerminalClientEnvelope) return false
        return operation == other.operation &&
            sessionId == other.sessionId &&
            open == other.open &&
            inputBytes.contentEqualsNullable(other.inputBytes) &&
            size == other.size &&
            signal == other.signal
    }

    override fun hashCode(): Int {
        var result = operation.hashCode()
        result = 31 * result + (sessionId?.hashCode() ?: 0)
        result = 31 * result + (open?.hashCode() ?: 0)
        // contentHashCode hashes the array's contents, so equal byte sequences held in different
        // arrays give the same hash.
        result = 31 * result + (inputBytes?.contentHashCode() ?: 0)
        result = 31 * result + (size?.hashCode() ?: 0)
        result = 31 * result + (signal?.hashCode() ?: 0)
        return result
    }

    companion object {
        /**
         * Also sets TERM to xterm-256color in the opened session's environment.
         */
        fun open(size: RemoteTerminalSize, sessionId: String): RemoteTerminalClientEnvelope =
            RemoteTerminalClientEnvelope(
                operation = "open",
                sessionId = sessionId,
                open = RemoteTerminalOpenRequest(
                    size = size,
                    environment = mapOf("TERM" to "xterm-256color"),
                ),
            )

        fun input(
            bytes: ByteArray,
            sessionId: String,
        ): RemoteTerminalClientEnvelope =
            RemoteTerminalClientEnvelope(operation = "input", sessionId = sessionId, inputBytes = bytes)

        fun resize(size: RemoteTerminalSize, sessionId: String): RemoteTerminalClientEnvelope =
            RemoteTerminalClientEnvelope(operation = "resize", sessionId = sessionId, size = size)

        fun signal(
            signal: RemoteTerminalSignal,
            sessionId: String,
        ): RemoteTerminalClientEnvelope =
            RemoteTerminalClientEnvelope(operation = "signal", sessionId = sessionId, signal = signal)

        fun poll(sessionId: String): RemoteTerminalClientEnvelope =
            RemoteTerminalClientEnvelope(operation = "poll", sessionId = sessionId)

        fun close(sessionId: String): RemoteTerminalClientEnvelope =
            RemoteTerminalClientEnvelope(operation = "close", sessionId = sessionId)
    }
}
