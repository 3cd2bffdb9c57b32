/*
 * Tracks the open state of one document attachment by key; loading defaults to false, and progress
 * and error default to null.
 */
package run.lucy.app.ui.chat

internal data class ChatDocumentAttachmentOpenState(
    val key: String,
    val loading: Boolean = false,
    val progress: Float? = null,
    val error: String? = null,
)
