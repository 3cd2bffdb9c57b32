/*
 * Holds viewer state for one image attachment: title, detail, and loading flag, local path, bytes
 * or error.
 */
package run.lucy.app.ui.chat

internal data class ChatImageAttachmentViewerState(
    val key: String,
    val title: String,
    val detail: String,
    val loading: Boolean = false,
    val localPath: String? = null,
    val bytes: ByteArray? = null,
    val error: String? = null,
)
