package run.lucy.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import run.lucy.app.ComposerAttachmentUploadUiState
import run.lucy.app.HermesChatAttachment

private val AttachmentStripHeight = 92.dp

// Horizontal strip of uploading and pending attachments; scrolls to the newest item
// whenever the total count changes.
@Composable
private fun ComposerAttachmentStrip(
    uploads: List<ComposerAttachmentUploadUiState>,
    attachments: List<HermesChatAttachment>,
    onRetryUpload: (ComposerAttachmentUploadUiState) -> Unit,
    onDismissUpload: (ComposerAttachmentUploadUiState) -> Unit,
    onRemove: (HermesChatAttachment) -> Unit,
) {
    val listState = rememberLazyListState()
    // Example: 2 uploads and 3 attachments give 5, so the scroll target is index 4.
    val itemCount = uploads.size + attachments.size
    // Keyed on the combined count only, so swapping one item for another with no net change does
    // not scroll. On an empty strip the effect skips scrolling, because index -1 is invalid.
    LaunchedEffect(itemCount) {
        if (itemCount > 0) {
            listState.animateScrollToItem(itemCount - 1)
        }
    }
    LazyRow(
        state = listState,
        modifier =
            Modifier
                .fillMaxWidth()
                .height(AttachmentStripHeight)
                .testTag("composerAttachmentStrip")
                .semantics {
                    // Counts are read on each recomposition, so the spoken description follows the
                    // lists.
                    contentDescription =
                        "待发送附件 ${attachments.size} 个，上传中附件 ${uploads.size} 个"
                },
        contentPadding = PaddingValues(horizontal = 2.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Uploads come first, so the last index always falls in the attachments block when any
        // exist. Keys must be unique across both lists, since one LazyRow shares a key space; an
        // upload and an attachment with equal ids would collide.
        items(uploads, key = { upload -> upload.id }) { upload ->
            ComposerAttachmentUploadItem(
                upload = upload,
                onRetryUpload = onRetryUpload,
                onDismissUpload = onDismissUpload,
            )
        }
        items(attachments, key = { attachment -> attachment.id }) { attachment ->
            ComposerAttachmentItem(
                attachment = attachment,
                onRemove = onRemove,
            )
        }
    }
}
