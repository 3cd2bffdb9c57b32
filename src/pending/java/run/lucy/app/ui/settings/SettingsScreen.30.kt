/*
 * Renders the image section of a feedback form. A header row holds a title and an add button,
 * which is disabled while isBusy is true. Below it sits either a hint about the image limit or a
 * grid of thumbnails. Adding and removing images are only reported through the callbacks. The
 * caller owns the attachment list, and this code never changes it.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.FeedbackImageDraft

@Composable
private fun FeedbackImagePickerCard(
    attachments: List<FeedbackImageDraft>,
    maximumImageCount: Int,
    isBusy: Boolean,
    onAddImages: () -> Unit,
    onRemoveImage: (FeedbackImageDraft) -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "图片",
            color = primaryText,
            fontSize = 15.sp,
            fontWeight = SettingsRowTitleWeight
        )
        // The weighted spacer takes all the leftover width, which pushes the button to the row's
        // right edge.
        Spacer(modifier = Modifier.weight(1f))
        SettingsPillButton(
            text = "添加图片",
            enabled = !isBusy,
            tag = "feedbackAddImageButton",
            contentDescription = "添加反馈图片",
            symbolText = "+",
            onClick = onAddImages
        )
    }
    Spacer(modifier = Modifier.height(12.dp))
    // With no attachments, the hint only displays maximumImageCount. Nothing here enforces that
    // limit.
    if (attachments.isEmpty()) {
        Text(
            "可上传截图或其它相关图片，最多 ${maximumImageCount} 张；每张会压缩到 900KB 以内。",
            color = secondaryText,
            fontSize = 12.sp,
            lineHeight = 16.sp
        )
    } else {
        // Six attachments give one row of four and one row of two. The last row stays short and is
        // not padded.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Thumbnails are laid out four per row
            attachments.chunked(4).forEach { rowAttachments ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each remove lambda captures its own attachment, so onRemoveImage receives
                    // exactly the draft that was tapped.
                    rowAttachments.forEach { attachment ->
                        FeedbackImageThumbnail(
                            draft = attachment,
                            onRemove = { onRemoveImage(attachment) }
                        )
                    }
                }
            }
        }
    }
}
