/*
 * Turns one JSON payload into an immutable HermesAppFrame, the unit a streamed chat reply arrives
 * in. fromJson chooses between two wire shapes by the kind field: hermes.chat.response payloads go
 * to fromChatResponseJson, and all others are read as app frames with frame_type, request_id,
 * sequence and an optional metadata object. Nested events, attachments and error objects are
 * parsed by their own fromJson methods.
 */
package run.lucy.app

import org.json.JSONException
import org.json.JSONObject

/**
 * A frame carries a full assistantText, an assistantDelta to append, or neither; terminal marks
 * the frame that ends the stream.
 */
data class HermesAppFrame(
    val requestId: String,
    val sequence: Long,
    val frameType: String,
    val assistantText: String?,
    val assistantDelta: String?,
    val terminal: Boolean,
    val events: List<HermesChatEvent>,
    val attachments: List<HermesChatAttachment>,
    val error: HermesAppFrameError?,
    /** Follow-up questions the server suggests the user ask next. */
    val followUpSuggestions: List<String> = emptyList(),
    val threadTitle: String? = null,
    val threadTitleSource: ThreadTitleOrigin? = null,
) {
    companion object {
        fun fromJson(payload: JSONObject): HermesAppFrame {
            // The kind check runs first, so a chat response needs no frame_type field.
            if (payload.optStringStrictOrNull("kind", "Hermes App frame") == "hermes.chat.response") {
                return fromChatResponseJson(payload)
            }
            val frameType = payload.requiredNonBlankString("frame_type", "Hermes App frame")
            val terminal = payload.optOptionalBooleanStrict("terminal", false, "Hermes App frame")
            // A frame whose type counts as terminal must also say terminal=true; the reverse is
            // not checked, so any frame type may end the stream by setting the flag.
            if (isHermesTerminalFrameType(frameType) && !terminal) {
                throw JSONException("Hermes App frame 终止帧缺少 terminal=true")
            }
            val metadata = payload.optJSONObjectStrictOrNull("metadata", "Hermes App frame")
            metadata?.let {
                it.rejectExecutionTraceFields("Hermes App frame metadata")
            }
            // Follow-up suggestions, thread title and title source come only from metadata; when
            // metadata is absent the safe calls yield null, and toStringList is called on that
            // null.
            val followUpSuggestions = metadata
                ?.optJSONArrayStrictOrNull("follow_up_suggestions", "Hermes App frame metadata")
                .toStringList("Hermes App frame metadata follow_up_suggestions")
            val threadTitle = metadata
                ?.optStringStrictOrNull("thread_title", "Hermes App frame metadata")
            val threadTitleSource = metadata
                ?.optStringStrictOrNull("thread_title_source", "Hermes App frame metadata")
                ?.let(::threadTitleOriginFromWireValue)
            return HermesAppFrame(
                requestId = payload.requiredNonBlankString("request_id", "Hermes App frame"),
                sequence = payload.requiredNonNegativeLong("sequence", "Hermes App frame"),
                frameType = frameType,
                assistantText = payload.optStringStrictOrNull("assistant_text", "Hermes App frame"),
                assistantDelta = payload.optStringStrictOrNull("assistant_delta", "Hermes App frame"),
                terminal = terminal,
                events = payload.optJSONArrayStrictOrNull("events", "Hermes App frame").toObjectList(HermesChatEvent::fromJson),
                attachments = payload.optJSONArrayStrictOrNull("attachments", "Hermes App frame").toObjectList(HermesChatAttachment::fromJson),
                error = payload.optJSONObjectStrictOrNull("error", "Hermes App frame")?.let(HermesAppFrameError::fromJson),
                followUpSuggestions = followUpSuggestions,
                threadTitle = threadTitle,
                threadTitleSource = threadTitleSource,
            )
        }

        private fun fromChatResponseJson(payload: JSONObject): HermesAppFrame {
            // A chat response counts as final unless it says terminal=false, and its frameType is
            // derived from that flag: true gives assistant.final, false gives assistant.delta.
            val terminal = payload.optBooleanOrNull("terminal", "Hermes chat response") ?: true
            return HermesAppFrame(
                requestId = payload.optStringStrictOrNull("request_id", "Hermes chat response")
                    ?: payload.optStringStrictOrNull("reply_to", "Hermes chat response")
                    ?: payload.requiredNonBlankString("message_id", "Hermes chat response"),
                sequence = payload.optNonNegativeLongOrNull("sequence", "Hermes chat response") ?: 0L,
                frameType = if (terminal) "assistant.final" else "assistant.delta",
                assistantText = payload.optStringStrictOrNull("assistant_text", "Hermes chat response"),
                assistantDelta = null,
                terminal = terminal,
                events = payload.optJSONArrayStrictOrNull("events", "Hermes chat response")
                    .toObjectList(HermesChatEvent::fromJson),
                attachments = payload.optJSONArrayStrictOrNull("attachments", "Hermes chat response")
                    .toObjectList(HermesChatAttachment::fromJson),
                error = null,
                threadTitle = payload.optStringStrictOrNull("thread_title", "Hermes chat response"),
                threadTitleSource = payload.optStringStrictOrNull("thread_title_source", "Hermes chat response")
                    ?.let(::threadTitleOriginFromWireValue),
            )
        }
    }
}
