/*
 * Holds one image attached to a feedback draft, with its content as base64 text.
 */
package run.lucy.app

data class FeedbackImageDraft(
    val id: String,
    val fileName: String,
    val mimeType: String,
    val base64Data: String,
    val byteSize: Int
)
