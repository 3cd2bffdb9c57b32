/*
 * Renders the attachment card at a given index, handing it a no-argument remove handler bound to
 * that attachment.
 */
package run.lucy.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import run.lucy.app.HermesChatAttachment

class AttachmentStripRemoveItemContent(
    private val items: List<HermesChatAttachment>,
    private val onRemove: (HermesChatAttachment) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val attachment = items[i]
        // Rebuilt only when the callback or the attachment changes.
        val remove = remember(onRemove, attachment) { RemoveAttachmentAction(onRemove, attachment) }
        ComposerAttachmentCard(attachment, remove)
    }
}
