/*
 * Turns a durable message sync JSON payload into a list of assistant messages, plus an optional
 * sequence number read from next_after_sequence.
 */
package run.lucy.app

import org.json.JSONObject

data class DurableMessageSyncResult(
    val messages: List<DurableChatMessage>,
    val nextAfterSequence: Long?,
) {
    companion object {
        fun fromPayload(payload: JSONObject): DurableMessageSyncResult {
            // Only messages whose role is exactly "assistant" are kept, so the result can be empty
            // even when the payload holds messages.
            val messages = payload.optJSONArrayStrictOrNull("messages", "durable message sync")
                .toObjectList(DurableChatMessage::fromJson)
                .filter { it.role == "assistant" }
            val nextAfterSequence = payload.optNonNegativeLongOrNull("next_after_sequence", "durable message sync")
            return DurableMessageSyncResult(
                messages = messages,
                nextAfterSequence = nextAfterSequence,
            )
        }
    }
}
