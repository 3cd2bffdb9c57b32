/*
 * Holds the state of one chat reply and converts it to and from JSON with snake_case keys. toJson
 * writes every field, sending the optional strings through putNullable. fromJson and fromCacheJson
 * both hand off to one private parser, and the only difference between them is which attachment
 * parser it uses. When a key is missing, the parser falls back to a default: empty text, false
 * flags, a zero sequence, and an execution trace rebuilt from the parsed events when none is
 * stored.
 */
package run.lucy.app

import org.json.JSONArray
import org.json.JSONObject

data class HermesChatSnapshot(
    val assistantText: String,
    val terminal: Boolean,
    val terminalFrameType: String?,
    val events: List<HermesChatEvent>,
    val attachments: List<HermesChatAttachment>,
    val executionTrace: ExecutionTrace,
    val followUpSuggestions: List<String> = emptyList(),
    val assistantTextIsError: Boolean = false,
    val threadTitle: String? = null,
    val threadTitleSource: ThreadTitleOrigin? = null,
    val serverMessageId: String? = null,
    val requestId: String? = null,
    val durableSequence: Long = 0L
) {
    /**
     * thread_title_source is written as the origin's storageValue and read back through
     * threadTitleOriginFromWireValue, so those two mappings must agree for the origin to survive a
     * round trip.
     */
    fun toJson(): JSONObject {
        return JSONObject()
            .put("assistant_text", assistantText)
            .put("assistant_text_is_error", assistantTextIsError)
            .put("terminal", terminal)
            .putNullable("terminal_frame_type", terminalFrameType)
            .put("events", JSONArray(events.map { it.toJson() }))
            .put("attachments", JSONArray(attachments.map { it.toJson() }))
            .put("execution_trace", executionTrace.toJson())
            .put("follow_up_suggestions", JSONArray(followUpSuggestions))
            .putNullable("thread_title", threadTitle)
            .putNullable("thread_title_source", threadTitleSource?.storageValue)
            .putNullable("server_message_id", serverMessageId)
            .putNullable("request_id", requestId)
            .put("durable_sequence", durableSequence)
    }

    companion object {
        fun fromJson(payload: JSONObject): HermesChatSnapshot = fromJson(payload, includeLocalPreviewPath = false)

        /**
         * Meant for locally cached payloads: includeLocalPreviewPath = true selects
         * HermesChatAttachment::fromCacheJson in place of HermesChatAttachment::fromJson.
         */
        fun fromCacheJson(payload: JSONObject): HermesChatSnapshot = fromJson(payload, includeLocalPreviewPath = true)

        private fun fromJson(payload: JSONObject, includeLocalPreviewPath: Boolean): HermesChatSnapshot {
            val context = "Hermes chat snapshot"
            // Events are parsed ahead of the constructor call because the execution-trace fallback
            // below rebuilds from them together with the terminal flag.
            val events = payload.optJSONArrayStrictOrNull("events", context).toObjectList(HermesChatEvent::fromJson)
            val terminal = payload.optBooleanOrNull("terminal", context) ?: false
            val parseAttachment = if (includeLocalPreviewPath) {
                HermesChatAttachment::fromCacheJson
            } else {
                HermesChatAttachment::fromJson
            }
            return HermesChatSnapshot(
                assistantText = payload.optStringStrictOrNull("assistant_text", context) ?: "",
                assistantTextIsError = payload.optBooleanOrNull("assistant_text_is_error", context) ?: false,
                terminal = terminal,
                terminalFrameType = payload.optStringStrictOrNull("terminal_frame_type", context),
                events = events,
                attachments = payload.optJSONArrayStrictOrNull("attachments", context).toObjectList(parseAttachment),
                executionTrace = payload.optJSONObjectStrictOrNull("execution_trace", context)?.let(
                    ExecutionTrace::fromJson
                ) ?: ExecutionTrace.fromEvents(events, terminal),
                followUpSuggestions = payload.optJSONArrayStrictOrNull("follow_up_suggestions", context)
                    .toStringList("$context follow_up_suggestions"),
                threadTitle = payload.optStringStrictOrNull("thread_title", context),
                threadTitleSource = payload.optStringStrictOrNull("thread_title_source", context)?.let(
                    ::threadTitleOriginFromWireValue
                ),
                serverMessageId = payload.optStringStrictOrNull("server_message_id", context),
                requestId = payload.optStringStrictOrNull("request_id", context),
                durableSequence = payload.optNonNegativeLongOrNull("durable_sequence", context) ?: 0L
            )
        }
    }
}
