/*
 * Holds preview load state for one attachment key; retryable defaults to true only when an error
 * exists and the imported check accepts it.
 */
package run.lucy.app.ui.chat

import run.lucy.app.isRetryableChatImagePreviewError

internal data class ChatImageAttachmentPreviewState(
    val key: String,
    val loading: Boolean = false,
    val localPath: String? = null,
    val bytes: ByteArray? = null,
    val error: String? = null,
    val retryable: Boolean = error != null && isRetryableChatImagePreviewError(error),
)
