/*
 * Carries a captured conversation thread and its ordered messages so it can be attached to a
 * feedback report.
 */
package run.lucy.app

import org.json.JSONArray
import org.json.JSONObject

data class FeedbackConversationContext(
    val threadId: String,
    val threadTitle: String,
    val capturedAtMilliseconds: Long,
    val messages: List<FeedbackConversationMessageContext>
) {
    /**
     * Keys are snake_case, and the messages keep their list order, each serialized through its own
     * toJson.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("thread_id", threadId)
        .put("thread_title", threadTitle)
        .put("captured_at", capturedAtMilliseconds)
        .put("messages", JSONArray(messages.map { it.toJson() }))
}
