package run.lucy.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import run.lucy.app.ComposerAttachmentUploadStatus
import run.lucy.app.ComposerAttachmentUploadUiState
import run.lucy.app.displayAttachmentMimeTypeForName
import run.lucy.app.displayAttachmentName
import run.lucy.app.displayAttachmentSize

@Composable
internal fun ComposerAttachmentUploadCard(
    state: ComposerAttachmentUploadUiState,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
) {
    val name = displayAttachmentName(state.displayName)
    // Mime label and size are joined with " · ". If both are null the joined string is empty, and
    // the kind is shown instead.
    val subtitle =
        listOfNotNull(
                displayAttachmentMimeTypeForName(state.mimeType, state.displayName),
                state.sizeBytes?.let(::displayAttachmentSize),
            )
            .joinToString(" · ")
            .ifBlank { state.kind }
    // Progress is clamped to 0..1 before scaling, so 0.456 shows "46%" and an overshoot such as
    // 1.3 still shows "100%". The same text feeds both the overlay and the accessibility
    // description.
    val progressPercent = "${(state.progress.coerceIn(0f, 1f) * 100f).roundToInt()}%"
    val uploading = state.status == ComposerAttachmentUploadStatus.Uploading

    Box(
        modifier =
            Modifier.size(AttachmentStripItemSide).semantics {
                contentDescription =
                    if (uploading) {
                        "附件上传中：$name；$progressPercent"
                    } else {
                        "附件上传失败：$name；${state.message.orEmpty()}"
                    }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        AttachmentPreviewTile(
            kind = state.kind,
            title = attachmentTitle(state.kind),
            subtitle = subtitle,
            localPath = state.localCachePath.takeIf { state.kind.equals("image", ignoreCase = true) },
            modifier = Modifier.size(AttachmentPreviewSide).align(Alignment.BottomStart),
        )
        // Any status other than Uploading is treated as failed here, so it gets the retry button
        // and the failure description.
        if (uploading) {
            UploadProgressOverlay(
                progress = state.progress,
                progressText = progressPercent,
                modifier = Modifier.size(AttachmentPreviewSide).align(Alignment.BottomStart),
            )
        } else {
            ComposerAttachmentCircleButton(
                type = ComposerIconType.Retry,
                fill = Color(0xFFF97316),
                stroke = Color.White.copy(alpha = 0.82f),
                contentDescription = "重试上传附件：$name",
                onClick = onRetry,
                modifier = Modifier.align(Alignment.TopEnd).offset(x = (-34).dp, y = (-6).dp),
            )
        }
        // The close button is always shown. The same onDismiss cancels an upload in progress or
        // removes a failed one, and only the spoken label changes.
        ComposerAttachmentCircleButton(
            type = ComposerIconType.Close,
            fill = composerAttachmentRemoveFill(),
            stroke = composerAttachmentRemoveStroke(),
            contentDescription = if (uploading) "取消上传附件：$name" else "移除上传失败附件：$name",
            onClick = onDismiss,
            modifier = Modifier.align(Alignment.TopEnd).offset(x = 7.dp, y = (-7).dp),
        )
    }
}

@Composable
private fun ComposerAttachmentCircleButton(
    type: ComposerIconType,
    fill: Color,
    stroke: Color,
    contentDescription: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier =
            modifier
                .size(AttachmentRemoveButtonSide)
                .clip(CircleShape)
                .alpha(if (enabled) 1f else 0.32f)
                .clickable(enabled = enabled, onClick = onClick)
                .background(fill)
                .border(1.dp, stroke, CircleShape)
                .semantics {
                    this.contentDescription = contentDescription
                    role = Role.Button
                },
        contentAlignment = Alignment.Center,
    ) {
        ComposerMaterialIcon(
            type = type,
            modifier = AttachmentRemoveButtonSide,
            size = if (type == ComposerIconType.Retry) 15.dp else 13.dp,
            strokeWidth = 2f.dp,
            tint = Color.White,
        )
    }
}

/**
 * The strip item is 8dp larger than the preview, which sits bottom-start. That leaves room at the
 * top-right for the corner buttons to overlap the tile.
 */
private val AttachmentStripItemSide = 90.dp
private val AttachmentPreviewSide = 82.dp
private val AttachmentRemoveButtonSide = 26.dp
