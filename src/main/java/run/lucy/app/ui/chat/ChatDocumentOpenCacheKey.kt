package run.lucy.app.ui.chat

import run.lucy.app.HermesChatAttachment
import run.lucy.app.edgeMediaAssetIdOrNull

/** Key of a document attachment's open state: its edge media asset, else its own id. */
fun chatDocumentOpenCacheKey(attachment: HermesChatAttachment): String =
    edgeMediaAssetIdOrNull(attachment) ?: attachment.id
