/*
 * Describes one message of a captured conversation and serializes it to a JSON object.
 */
package run.lucy.app

import org.json.JSONArray
import org.json.JSONObject

data class FeedbackConversationMessageContext(
    val id: String,
    val role: String,
    val text: String,
    val attachmentNames: List<String>,
    val createdAtMilliseconds: Long
) {
    /**
     * Attachment names become a JSON array of strings, and the creation time stays in raw
     * milliseconds.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("role", role)
        .put("text", text)
        .put("attachment_names", JSONArray(attachmentNames))
        .put("created_at", createdAtMilliseconds)
}
