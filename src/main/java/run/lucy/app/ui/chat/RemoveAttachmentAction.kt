package run.lucy.app.ui.chat

import run.lucy.app.HermesChatAttachment

/** Remembered remove handler for one attachment card. */
internal class RemoveAttachmentAction(
    private val onRemove: (HermesChatAttachment) -> Unit,
    private val attachment: HermesChatAttachment,
) : () -> Unit {
    /**
     * Captures one attachment, so removal targets the card it was remembered for, not its index.
     */
    override fun invoke() {
        onRemove(attachment)
    }
}
