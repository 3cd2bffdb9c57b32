/*
 * Builds a message sync request body: a blank conversation id becomes "android-default", and limit
 * is clamped to 1..500, so 0 sends 1 and 1000 sends 500.
 */
package run.lucy.app

import org.json.JSONObject

data class DurableMessageSyncRequest(
    val conversationId: String,
    val installId: String,
    val afterSequence: Long?,
    val limit: Int,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("conversation_id", conversationId.trim().ifBlank { "android-default" })
        .put("install_id", installId.trim())
        .putNullable("after_sequence", afterSequence)
        .put("limit", limit.coerceIn(1, 500))
}
