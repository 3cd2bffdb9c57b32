/*
 * Gathers one feedback report's identity fields, app version, user text, images and optional
 * conversation snapshot, and builds the JSON object for it.
 */
package run.lucy.app

import org.json.JSONArray
import org.json.JSONObject

data class FeedbackSessionFile(
    val reportId: String,
    val source: String,
    val accountId: String,
    val installId: String,
    val appVersion: String,
    val createdAtMilliseconds: Long,
    val userText: String,
    val images: List<FeedbackImageDraft>,
    val includeConversationContext: Boolean,
    val conversationContext: FeedbackConversationContext?
) {
    /**
     * Each image is written with only its file name, MIME type and base64 data, so its id and
     * byteSize are left out.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("report_id", reportId)
        .put("source", source)
        .put("account_id", accountId)
        .put("install_id", installId)
        .put("app_version", appVersion)
        .put("created_at_ms", createdAtMilliseconds)
        .put("user_text", userText)
        .put(
            "images",
            JSONArray(
                images.map { image ->
                    JSONObject()
                        .put("file_name", image.fileName)
                        .put("mime_type", image.mimeType)
                        .put("base64_data", image.base64Data)
                }
            )
        )
        .put("include_conversation_context", includeConversationContext)
        .put(
            "conversation_context",
            if (includeConversationContext) {
                // If the flag is set but no snapshot exists, the output gets an explicit JSON null
                // rather than a missing key.
                conversationContext?.toJson() ?: JSONObject.NULL
            } else {
                // When the flag is off, any snapshot that is held is dropped, so the context
                // appears only when it is requested.
                JSONObject.NULL
            }
        )
}
