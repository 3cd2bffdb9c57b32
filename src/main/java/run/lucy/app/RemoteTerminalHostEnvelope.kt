/*
 * Models one frame that a remote host sends back. fromJson builds it from JSON with strict field
 * readers, and hostFrame turns it into a RemoteTerminalHostFrame. equals and hashCode are
 * overridden so that the output byte array compares by content rather than by reference.
 */
package run.lucy.app

import org.json.JSONObject

data class RemoteTerminalHostEnvelope(
    val event: String,
    val sessionId: String,
    val outputBytes: ByteArray?,
    val title: String?,
    val size: RemoteTerminalSize?,
    val exitCode: Int?,
    val message: String?,
) {
    /**
     * This is null for unknown events and for output or title events that lack their payload; an
     * exited event without exit_code reports code 0.
     */
    val hostFrame: RemoteTerminalHostFrame?
        get() = when (event) {
            "output" -> outputBytes?.let(RemoteTerminalHostFrame::Output)
            "title" -> title?.let(RemoteTerminalHostFrame::Title)
            "exited" -> RemoteTerminalHostFrame.Exited(code = exitCode ?: 0)
            else -> null
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RemoteTerminalHostEnvelope) return false
        return event == other.event &&
            sessionId == other.sessionId &&
            outputBytes.contentEqualsNullable(other.outputBytes) &&
            title == other.title &&
            size == other.size &&
            exitCode == other.exitCode &&
            message == other.message
    }

    override fun hashCode(): Int {
        var result = event.hashCode()
        result = 31 * result + sessionId.hashCode()
        // contentHashCode matches the content-based equals, so equal envelopes hash alike.
        result = 31 * result + (outputBytes?.contentHashCode() ?: 0)
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (size?.hashCode() ?: 0)
        result = 31 * result + (exitCode ?: 0)
        result = 31 * result + (message?.hashCode() ?: 0)
        return result
    }

    companion object {
        fun fromJson(payload: JSONObject): RemoteTerminalHostEnvelope {
            val context = "远程终端响应帧"
            // output_base64 is decoded during parsing, so invalid base64 makes the whole frame
            // fail with a JSONException.
            return RemoteTerminalHostEnvelope(
                event = payload.requiredNonBlankString("event", context),
                sessionId = payload.requiredNonBlankString("session_id", context),
                outputBytes = payload.optStringStrictOrNull("output_base64", context)
                    ?.let { decodeTerminalBase64(it, context) },
                title = payload.optStringStrictOrNull("title", context),
                size = payload.optJSONObjectStrictOrNull("size", context)?.let { RemoteTerminalSize.fromJson(it) },
                exitCode = payload.optIntOrNull("exit_code", context),
                message = payload.optStringStrictOrNull("message", context),
            )
        }
    }
}
