/*
 * Binds one upload to the dismiss callback so it can be called with no arguments, always passing
 * that upload.
 */
package run.lucy.app.ui.chat

import run.lucy.app.ComposerAttachmentUploadUiState

/** Remembered dismiss handler for one upload row. */
internal class DismissUploadAction(
    private val onDismissUpload: (ComposerAttachmentUploadUiState) -> Unit,
    private val upload: ComposerAttachmentUploadUiState,
) : () -> Unit {
    override fun invoke() {
        onDismissUpload(upload)
    }
}
