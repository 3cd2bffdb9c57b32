/*
 * Serializes a request to delete a stored conversation, trimming both ids and sending
 * "android-default" when the conversation id is blank.
 */
package run.lucy.app

import org.json.JSONObject

data class DurableConversationDeleteRequest(
    val conversationId: String,
    val installId: String,
    val stopRunning: Boolean,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("conversation_id", conversationId.trim().ifBlank { "android-default" })
        .put("install_id", installId.trim())
        .put("stop_running", stopRunning)
}
