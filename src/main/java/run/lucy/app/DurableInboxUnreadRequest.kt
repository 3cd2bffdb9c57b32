/*
 * Builds the unread-inbox request body, holding only the trimmed install id.
 */
package run.lucy.app

import org.json.JSONObject

data class DurableInboxUnreadRequest(
    val installId: String,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("install_id", installId.trim())
}
