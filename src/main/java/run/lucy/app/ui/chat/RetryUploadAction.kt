package run.lucy.app.ui.chat

import run.lucy.app.ComposerAttachmentUploadUiState

/** Remembered retry handler for one upload row. */
internal class RetryUploadAction(
    private val onRetryUpload: (ComposerAttachmentUploadUiState) -> Unit,
    private val upload: ComposerAttachmentUploadUiState,
) : () -> Unit {
    /**
     * Captures one upload, so the callback always gets the row it was remembered for, not a later
     * row at that index.
     */
    override fun invoke() {
        onRetryUpload(upload)
    }
}
