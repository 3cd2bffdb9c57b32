/*
 * Holds one chat message as stored by the server: fromJson parses it from a JSON payload, and
 * toSnapshot turns it into a HermesChatSnapshot. fromJson adds an optional error object to the
 * event list. When the text is blank or missing, the error's message also becomes the text. Reply
 * metadata fills replyTo. toSnapshot exposes replyTo as the snapshot's request id, and
 * matchesRequest compares against replyTo as well as requestId.
 */
package run.lucy.app

import org.json.JSONObject

data class DurableChatMessage(
    val messageId: String,
    val requestId: String?,
    val replyTo: String?,
    val conversationId: String,
    val sequence: Long,
    val role: String,
    val frameType: String,
    val text: String?,
    val events: List<HermesChatEvent>,
    val attachments: List<HermesChatAttachment>,
    val terminal: Boolean,
    val conversationKind: ChatThreadKind = ChatThreadKind.Chat,
    val threadTitle: String? = null,
    val threadTitleSource: ThreadTitleOrigin? = null,
    val createdAtMilliseconds: Long,
) {
    /**
     * The execution trace is built from the same events and the same kept frame type. A blank or
     * null replyTo becomes a null requestId.
     */
    fun toSnapshot(): HermesChatSnapshot {
        // The frame type is only kept for terminal messages or terminal frame types.
        val frameType = frameType.trim().takeIf { terminal || isHermesTerminalFrameType(it) }
        // This is true only when the kept, trimmed frame type equals "error". For a non-terminal
        // message whose frame type isHermesTerminalFrameType rejects, frameType is null and this
        // is false.
        val inlineError = frameType == "error"
        return HermesChatSnapshot(
            assistantText = text.orEmpty(),
            terminal = terminal,
            terminalFrameType = frameType,
            events = events,
            attachments = attachments,
            executionTrace = ExecutionTrace.fromEvents(events, terminal = terminal, terminalFrameType = frameType),
            threadTitle = threadTitle,
            threadTitleSource = threadTitleSource,
            assistantTextIsError = inlineError && !text.isNullOrBlank(),
            serverMessageId = messageId,
            requestId = replyTo?.trim()?.takeIf(String::isNotEmpty),
            durableSequence = sequence,
        )
    }

    /**
     * The trimmed argument must equal the trimmed requestId or the trimmed replyTo. A blank
     * argument never matches, so a missing id can't pair with an empty request.
     */
    fun matchesRequest(requestId: String): Boolean {
        val expected = requestId.trim().takeIf(String::isNotBlank) ?: return false
        return this.requestId?.trim() == expected || replyTo?.trim() == expected
    }

    companion object {
        fun fromJson(payload: JSONObject): DurableChatMessage {
            val error = payload
                .optJSONObjectStrictOrNull("error", "durable message")
                ?.let(HermesAppFrameError::fromJson)
            val metadata = payload.optJSONObjectStrictOrNull("metadata", "durable message")
            val metadataContext = "durable message metadata"
            // Metadata goes through rejectExecutionTraceFields before any of its fields are read.
            metadata?.let { it.rejectExecutionTraceFields(metadataContext) }
            // The error event is added after the parsed events, so it comes last. With no error,
            // the list stays as parsed.
            val events = payload
                .optJSONArrayStrictOrNull("events", "durable message")
                .toObjectList(HermesChatEvent::fromJson)
                .let { history -> error?.let { history + it.toHermesChatEvent() } ?: history }
            // Example: text "  " with error message "timeout" gives "timeout". Non-blank text wins
            // over the error message, and blank text with no error gives null.
            val text = payload.optStringStrictOrNull("text", "durable message")
                ?.takeIf(String::isNotBlank)
                ?: error?.message
            // replyTo prefers metadata reply_to over app_request_message_id. conversation_kind is
            // read from the top level before falling back to metadata.
            return DurableChatMessage(
                messageId = payload.requiredNonBlankString("message_id", "durable message"),
                requestId = payload.optStringStrictOrNull("request_id", "durable message"),
                replyTo = metadata?.optStringStrictOrNull("reply_to", metadataContext)
                    ?: metadata?.optStringStrictOrNull("app_request_message_id", metadataContext),
                conversationId = payload.requiredNonBlankString("conversation_id", "durable message"),
                sequence = payload.requiredNonNegativeLong("sequence", "durable message"),
                role = payload.requiredNonBlankString("role", "durable message"),
                frameType = payload.requiredNonBlankString("frame_type", "durable message"),
                text = text,
                events = events,
                attachments = payload
                    .optJSONArrayStrictOrNull("attachments", "durable message")
                    .toObjectList(HermesChatAttachment::fromJson),
                terminal = payload.optOptionalBooleanStrict("terminal", false, "durable message"),
                conversationKind = durableConversationKindFromWireValue(
                    payload.optStringStrictOrNull("conversation_kind", "durable message")
                        ?: metadata?.optStringStrictOrNull("conversation_kind", metadataContext),
                ),
                threadTitle = metadata?.optStringStrictOrNull("thread_title", metadataContext),
                threadTitleSource = metadata?.optStringStrictOrNull("thread_title_source", metadataContext)
                    ?.let(::threadTitleOriginFromWireValue),
                createdAtMilliseconds = payload.requiredNonNegativeLong("created_at_ms", "durable message"),
            )
        }
    }
}
