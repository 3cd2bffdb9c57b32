package run.lucy.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import run.lucy.app.HermesChatAttachment
import run.lucy.app.displayAttachmentMimeTypeForName
import run.lucy.app.displayAttachmentName
import run.lucy.app.displayAttachmentSize
import run.lucy.app.isChatImageAttachment

private val AttachmentStripItemSide = 90.dp
private val AttachmentPreviewSide = 82.dp
private val AttachmentRemoveButtonSide = 26.dp

@Composable
private fun ComposerAttachmentCard(attachment: HermesChatAttachment, onRemove: () -> Unit) {
    val safeName = displayAttachmentName(attachment.name)
    // Null parts are dropped before joining, so a missing size leaves no dangling separator. If
    // both parts are absent or blank, the kind is shown instead.
    val metadata = listOfNotNull(
        displayAttachmentMimeTypeForName(attachment.mimeType, attachment.name),
        attachment.sizeBytes?.let(::displayAttachmentSize),
    ).joinToString(" · ").ifBlank { attachment.kind }
    // Semantics lambdas are remembered by their text inputs, so the same instance is reused across
    // recompositions until the name or metadata changes.
    val cardSemantics: SemanticsPropertyReceiver.() -> Unit = remember(safeName, metadata) {
        { contentDescription = "待发送附件：$safeName；$metadata" }
    }
    val removeSemantics: SemanticsPropertyReceiver.() -> Unit = remember(safeName) {
        {
            // Marked as a button so screen readers announce the badge as actionable, separately
            // from the card's own description.
            contentDescription = "移除附件：$safeName"
            role = Role.Button
        }
    }
    Box(
        modifier = Modifier
            .size(AttachmentStripItemSide)
            .semantics(properties = cardSemantics),
        contentAlignment = Alignment.TopStart,
    ) {
        // The preview is anchored bottom-start, leaving the top and right margin free for the
        // remove badge. A local preview path is passed only for image attachments; other kinds get
        // null and show the kind title instead.
        AttachmentPreviewTile(
            kind = attachment.kind,
            title = attachmentTitle(attachment.kind),
            name = safeName,
            localPreviewPath = attachment.localPreviewPath.takeIf { isChatImageAttachment(attachment) },
            modifier = Modifier
                .size(AttachmentPreviewSide)
                .align(Alignment.BottomStart),
        )
        // Remove badge pinned to the top-right corner and pushed 7dp outward on both axes, so it
        // overhangs the 82dp preview and sits in the 8dp margin of the 90dp slot. Clip comes
        // before clickable so the touch ripple stays circular.
        Box(
            modifier = Modifier
                .size(AttachmentRemoveButtonSide)
                .align(Alignment.TopEnd)
                .offset(x = 7.dp, y = (-7).dp)
                .clip(CircleShape)
                .clickable(onClick = onRemove)
                .semantics(properties = removeSemantics)
                .background(composerAttachmentRemoveFill())
                .border(1.dp, composerAttachmentRemoveStroke(), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            ComposerMaterialIcon(
                type = ComposerIconType.Close,
                size = AttachmentRemoveButtonSide,
                iconSize = 13.dp,
                strokeWidth = 2.dp,
                tint = Color.White,
            )
        }
    }
}
