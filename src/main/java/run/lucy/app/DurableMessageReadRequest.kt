/*
 * Builds a mark-read request body from trimmed ids; only a blank conversation id is replaced,
 * becoming "android-default".
 */
package run.lucy.app

import org.json.JSONObject

data class DurableMessageReadRequest(
    val conversationId: String,
    val messageId: String,
    val installId: String,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("conversation_id", conversationId.trim().ifBlank { "android-default" })
        .put("message_id", messageId.trim())
        .put("install_id", installId.trim())
}
