/*
 * Renders the upload card at a given index, binding the shared retry and dismiss callbacks to that
 * upload as no-argument handlers.
 */
package run.lucy.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import run.lucy.app.ComposerAttachmentUploadUiState

class AttachmentStripUploadItemContent(
    private val items: List<ComposerAttachmentUploadUiState>,
    private val onRetryUpload: (ComposerAttachmentUploadUiState) -> Unit,
    private val onDismissUpload: (ComposerAttachmentUploadUiState) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val upload = items[i]
        // Each handler is remembered against its own callback and the upload, so a change to one
        // callback leaves the other handler's instance in place.
        val retry = remember(onRetryUpload, upload) { RetryUploadAction(onRetryUpload, upload) }
        val dismiss = remember(onDismissUpload, upload) { DismissUploadAction(onDismissUpload, upload) }
        ComposerAttachmentUploadCard(
            upload,
            retry,
            dismiss,
        )
    }
}
