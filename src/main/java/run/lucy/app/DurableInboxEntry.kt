/*
 * Turns one conversation's inbox state, as sent in server JSON, into an immutable record. fromJson
 * reads each snake_case key with JSONObject helpers: required readers for the conversation id,
 * latest sequence, unread count and update time, and optional readers for the rest. It then builds
 * the entry in a single constructor call.
 */
package run.lucy.app

import org.json.JSONObject

data class DurableInboxEntry(
    val conversationId: String,
    val threadTitle: String?,
    val threadTitleSource: ThreadTitleOrigin?,
    val latestMessageId: String?,
    val latestSequence: Long,
    val unreadCount: Long,
    val lastReadMessageId: String?,
    val lastReadSequence: Long,
    val updatedAtMilliseconds: Long,
    val conversationKind: ChatThreadKind = ChatThreadKind.Chat,
) {
    companion object {
        fun fromJson(payload: JSONObject): DurableInboxEntry {
            // One label, passed to every field read below.
            val operation = "durable inbox entry"
            val conversationId = payload.requiredNonBlankString("conversation_id", operation)
            val threadTitle = payload.optStringStrictOrNull("thread_title", operation)
            // The origin is mapped only when the string is present; otherwise threadTitleSource
            // stays null.
            val threadTitleSource = payload.optStringStrictOrNull("thread_title_source", operation)
                ?.let(::threadTitleOriginFromWireValue)
            val latestMessageId = payload.optStringStrictOrNull("latest_message_id", operation)
            val latestSequence = payload.requiredNonNegativeLong("latest_sequence", operation)
            val unreadCount = payload.requiredNonNegativeLong("unread_count", operation)
            val lastReadMessageId = payload.optStringStrictOrNull("last_read_message_id", operation)
            // A missing last_read_sequence falls back to 0, while latest_sequence has no fallback.
            val lastReadSequence = payload.optNonNegativeLongOrNull("last_read_sequence", operation) ?: 0L
            val updatedAtMilliseconds = payload.requiredNonNegativeLong("updated_at_ms", operation)
            // This is a plain let, not ?.let, so a null kind still reaches
            // durableConversationKindFromWireValue, and the constructor's Chat default is never
            // used by this parser.
            val conversationKind = payload.optStringStrictOrNull("conversation_kind", operation)
                .let(::durableConversationKindFromWireValue)

            return DurableInboxEntry(
                conversationId = conversationId,
                threadTitle = threadTitle,
                threadTitleSource = threadTitleSource,
                latestMessageId = latestMessageId,
                latestSequence = latestSequence,
                unreadCount = unreadCount,
                lastReadMessageId = lastReadMessageId,
                lastReadSequence = lastReadSequence,
                updatedAtMilliseconds = updatedAtMilliseconds,
                conversationKind = conversationKind,
            )
        }
    }
}
