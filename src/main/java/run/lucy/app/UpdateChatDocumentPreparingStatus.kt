/*
 * Marks a document preview as loading and shows its progress percentage in the composer status.
 */
package run.lucy.app

import run.lucy.app.ui.chat.ChatDocumentAttachmentOpenState

internal fun MainActivity.updateChatDocumentPreparingStatus(
    key: String,
    documentTitle: String,
    progress: Float
) {
    updateChatDocumentOpenState(
        key = key,
        state = ChatDocumentAttachmentOpenState(
            key = key,
            loading = true,
            progress = progress.coerceIn(0f, 1f)
        )
    )
    // Truncates then clamps: 0.456 gives 45, 1.2 gives 100.
    val percent = (progress * 100f).toInt().coerceIn(0, 100)
    setComposerStatus("正在准备预览：$documentTitle $percent%")
}
