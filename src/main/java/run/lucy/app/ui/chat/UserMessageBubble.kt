/*
 * Renders the user's side of the chat: any attachments, stacked above a right-aligned prompt
 * bubble whose text can carry search-match marks. Each attachment's state is read from
 * caller-owned maps, using a cache key computed from the attachment, and a missing entry means
 * nothing is known about it yet. These composables never load or open anything themselves. They
 * call the onLoad and onOpen callbacks, and when the caller puts new loading, progress, error or
 * image data into the maps, the tiles and rows recompose with it. One enabled flag gates every
 * attachment tap.
 */
package run.lucy.app.ui.chat

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.ChatSearchTextMatcher
import run.lucy.app.HermesChatAttachment
import run.lucy.app.chatAudioPlaybackCacheKey
import run.lucy.app.chatImagePreviewCacheKey
import run.lucy.app.displayAttachmentName
import run.lucy.app.displayAttachmentSize
import run.lucy.app.isChatImageAttachment
import run.lucy.app.isPlayableChatAudioAttachment
import run.lucy.app.ui.isLucyDarkTheme

private val UserBubbleRadius = 20.dp

/**
 * The user's prompt, right-aligned in a rounded bubble with its attachments above it. A long press
 * on the bubble or the edit button hands the prompt back through onEditPrompt.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun UserMessageBubble(
    text: String,
    attachments: List<HermesChatAttachment>,
    imagePreviewStates: Map<String, ChatImageAttachmentPreviewState>,
    audioPlaybackStates: Map<String, ChatAudioAttachmentPlaybackState>,
    documentOpenStates: Map<String, ChatDocumentAttachmentOpenState>,
    attachmentActionsEnabled: Boolean,
    searchHighlightQuery: String?,
    highlighted: Boolean,
    onEditPrompt: () -> Unit,
    onLoadImagePreview: (HermesChatAttachment) -> Unit,
    onOpenImageAttachment: (HermesChatAttachment) -> Unit,
    onOpenAudioAttachment: (HermesChatAttachment) -> Unit,
    onOpenDocumentAttachment: (HermesChatAttachment) -> Unit,
    modifier: Modifier = Modifier,
) {
    val dark = isLucyDarkTheme()
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Attachments are drawn even when the text is blank. A message with attachments only
        // therefore shows no bubble and no edit button.
        if (attachments.isNotEmpty()) {
            // alignEnd = true keeps the attachment tiles flush right, on the user's side.
            ChatMessageAttachments(
                attachments = attachments,
                imagePreviewStates = imagePreviewStates,
                audioPlaybackStates = audioPlaybackStates,
                documentOpenStates = documentOpenStates,
                actionsEnabled = attachmentActionsEnabled,
                alignEnd = true,
                onLoadImagePreview = onLoadImagePreview,
                onOpenImageAttachment = onOpenImageAttachment,
                onOpenAudioAttachment = onOpenAudioAttachment,
                onOpenDocumentAttachment = onOpenDocumentAttachment,
            )
        }
        // A blank prompt gets no bubble, and since the edit button lives inside this block, such a
        // message offers no edit action here.
        if (text.isNotBlank()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The edit button sits left of the bubble in the same row and calls the same
                // onEditPrompt as a long press on the bubble.
                IconButton(onClick = onEditPrompt, modifier = Modifier.size(32.dp)) {
                    Icon(
                        imageVector = Icons.Outlined.Edit,
                        contentDescription = "编辑",
                        tint = LucySurfaceColors.TertiaryText,
                        modifier = Modifier.size(16.dp),
                    )
                }
                // clip comes before background so the fill takes the rounded shape, and the bubble
                // caps at 300 dp, so longer text wraps. combinedClickable has an empty onClick, so
                // a tap does nothing and only a long press edits.
                Box(
                    modifier = Modifier
                        .widthIn(max = 300.dp)
                        .clip(RoundedCornerShape(UserBubbleRadius))
                        .background(if (dark) Color(0xFF2C2C2E) else Color(0xFFEDEDED))
                        .combinedClickable(onClick = {}, onLongClick = onEditPrompt)
                        .testTag("chatUserMessage")
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                ) {
                    // The query is passed on only when this row is the highlighted hit. Otherwise
                    // takeIf yields null and the text stays plain.
                    Text(
                        text = searchHighlightedText(text, searchHighlightQuery.takeIf { highlighted }),
                        color = LucySurfaceColors.PrimaryText,
                        fontSize = 16.sp,
                        lineHeight = 23.sp,
                    )
                }
            }
        }
    }
}

/**
 * Marks every occurrence of the query in text; a null or blank query leaves the text plain.
 */
internal fun searchHighlightedText(text: String, query: String?): AnnotatedString {
    // A null query becomes an empty list through orEmpty, without calling the matcher.
    val ranges = query?.let { ChatSearchTextMatcher.matchRanges(text, it) }.orEmpty()
    // With no match ranges, the text is returned unstyled.
    if (ranges.isEmpty()) return AnnotatedString(text)
    return buildAnnotatedString {
        // The whole text is appended before any style is added, so the match ranges index straight
        // into it.
        append(text)
        // Match ranges are inclusive IntRanges, while addStyle takes an exclusive end, hence last
        // + 1. For example, a match at 6..10 in "hello world" styles offsets 6 until 11, which
        // covers "world".
        ranges.forEach { range ->
            addStyle(SpanStyle(background = Color(0x66FFD60A)), range.first, range.last + 1)
        }
    }
}

/**
 * Attachments of one message: images as thumbnails (loaded on first show), audio and documents as
 * rows. Opening goes out through the callbacks and only while actionsEnabled.
 */
@Composable
internal fun ChatMessageAttachments(
    attachments: List<HermesChatAttachment>,
    imagePreviewStates: Map<String, ChatImageAttachmentPreviewState>,
    audioPlaybackStates: Map<String, ChatAudioAttachmentPlaybackState>,
    documentOpenStates: Map<String, ChatDocumentAttachmentOpenState>,
    actionsEnabled: Boolean,
    alignEnd: Boolean,
    onLoadImagePreview: (HermesChatAttachment) -> Unit,
    onOpenImageAttachment: (HermesChatAttachment) -> Unit,
    onOpenAudioAttachment: (HermesChatAttachment) -> Unit,
    onOpenDocumentAttachment: (HermesChatAttachment) -> Unit,
) {
    // alignEnd flips the horizontal alignment: tiles hug the right edge for user messages and the
    // left edge otherwise.
    Column(
        horizontalAlignment = if (alignEnd) Alignment.End else Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Attachments are drawn in list order, and each one becomes exactly one tile or one row.
        attachments.forEach { attachment ->
            when {
                // The order of the checks decides the widget: the image test runs first, then the
                // playable-audio test, and everything else falls to the document row.
                isChatImageAttachment(attachment) -> ChatImageAttachmentTile(
                    attachment = attachment,
                    state = imagePreviewStates[chatImagePreviewCacheKey(attachment)],
                    actionsEnabled = actionsEnabled,
                    onLoadImagePreview = onLoadImagePreview,
                    onOpen = onOpenImageAttachment,
                )
                isPlayableChatAudioAttachment(attachment) -> {
                    // Playback state is looked up by the audio cache key. With no entry, the row
                    // shows a play icon, no spinner and no progress bar.
                    val playback = audioPlaybackStates[chatAudioPlaybackCacheKey(attachment)]
                    // Progress is shown only while playing or once some progress exists. A clip
                    // paused at 0f shows no bar, while one paused at 0.4f keeps its bar.
                    ChatFileAttachmentRow(
                        attachment = attachment,
                        icon = if (playback?.playing == true) Icons.Outlined.Pause else Icons.Outlined.PlayArrow,
                        loading = playback?.loading == true,
                        progress = playback?.progress?.takeIf { playback.playing || it > 0f },
                        error = playback?.error,
                        enabled = actionsEnabled,
                        onClick = { onOpenAudioAttachment(attachment) },
                    )
                }
                else -> {
                    // Document state is looked up with chatDocumentOpenCacheKey, not with the
                    // image or audio key.
                    val openState = documentOpenStates[chatDocumentOpenCacheKey(attachment)]
                    // An attachment whose kind is "audio" in any letter case but that is not
                    // playable still lands here and gets a waveform icon. Every other kind gets a
                    // document icon.
                    ChatFileAttachmentRow(
                        attachment = attachment,
                        icon = if (attachment.kind.equals("audio", ignoreCase = true)) {
                            Icons.Outlined.GraphicEq
                        } else {
                            Icons.Outlined.Description
                        },
                        loading = openState?.loading == true,
                        progress = openState?.progress,
                        error = openState?.error,
                        enabled = actionsEnabled,
                        onClick = { onOpenDocumentAttachment(attachment) },
                    )
                }
            }
        }
    }
}

/**
 * Square 160 dp image thumbnail. It requests a preview while no state is known, decodes in-memory
 * bytes or a local file into a bitmap, and shows, in priority order, the bitmap, a spinner, the
 * error text or a placeholder icon.
 */
@Composable
private fun ChatImageAttachmentTile(
    attachment: HermesChatAttachment,
    state: ChatImageAttachmentPreviewState?,
    actionsEnabled: Boolean,
    onLoadImagePreview: (HermesChatAttachment) -> Unit,
    onOpen: (HermesChatAttachment) -> Unit,
) {
    // Asks for the preview once per attachment while nothing is known about it yet.
    LaunchedEffect(attachment.id, state == null, actionsEnabled) {
        // The effect is keyed on state == null rather than on state itself, so progress or byte
        // updates to an existing state do not restart it. It reruns only when the state appears or
        // vanishes, the attachment id changes, or actions are toggled.
        if (state == null && actionsEnabled) onLoadImagePreview(attachment)
    }
    // The decoded bitmap is remembered against bytes and localPath, so decoding reruns only when
    // either key changes. A ByteArray key compares by identity, so a new array with the same
    // content is decoded again.
    val bitmap: ImageBitmap? = remember(state?.bytes, state?.localPath) {
        // runCatching turns any decode exception into a null bitmap, and the tile then falls
        // through to the spinner, error or placeholder branch.
        runCatching {
            // In-memory bytes are tried first. If they are absent, or BitmapFactory cannot decode
            // them and returns null, the elvis falls back to decoding the local file.
            state?.bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                ?: state?.localPath?.let { BitmapFactory.decodeFile(it) }
        }.getOrNull()?.asImageBitmap()
    }
    // The whole tile is one click target, disabled while actions are off, and its accessible
    // description is the attachment's display name.
    Box(
        modifier = Modifier
            .size(160.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(LucySurfaceColors.ButtonSoftBackground)
            .clickable(enabled = actionsEnabled) {
                // A tap on a retryable failure asks for the preview again. Any other tap,
                // including one on a non-retryable error, opens the attachment.
                if (state?.error != null && state.retryable) onLoadImagePreview(attachment) else onOpen(attachment)
            }
            .semantics { contentDescription = displayAttachmentName(attachment.name) },
        contentAlignment = Alignment.Center,
    ) {
        // The first matching branch wins, so a decoded bitmap stays on screen even while a reload
        // is in progress or an error is set.
        when {
            bitmap != null -> Image(
                bitmap = bitmap,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(160.dp),
            )
            state?.loading == true -> CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
            // The error message replaces the image and is limited to three lines inside a 10 dp
            // inset.
            state?.error != null -> Text(
                text = state.error,
                color = LucySurfaceColors.TertiaryText,
                fontSize = 12.sp,
                maxLines = 3,
                modifier = Modifier.padding(10.dp),
            )
            else -> Icon(Icons.Outlined.Image, contentDescription = null, tint = LucySurfaceColors.TertiaryText)
        }
    }
}

/**
 * Row for audio and document attachments: an icon or spinner, the display name, one detail line
 * and an optional progress bar underneath.
 */
@Composable
private fun ChatFileAttachmentRow(
    attachment: HermesChatAttachment,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    loading: Boolean,
    progress: Float?,
    error: String?,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The detail line shows the error first, then the formatted size, then the raw kind. For
    // example, with no error and sizeBytes null, the row shows the kind string.
    val detail = error ?: attachment.sizeBytes?.let(::displayAttachmentSize) ?: attachment.kind
    // Clicks are disabled while loading as well as when actions are off, so a row cannot be
    // triggered again mid-load.
    Column(
        modifier = Modifier
            .widthIn(max = 280.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(LucySurfaceColors.ButtonSoftBackground)
            .clickable(enabled = enabled && !loading, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The spinner replaces the icon while loading, so the play or pause icon is hidden
            // during a load.
            if (loading) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                Icon(icon, contentDescription = null, tint = LucySurfaceColors.InputIcon, modifier = Modifier.size(20.dp))
            }
            Column {
                Text(
                    text = displayAttachmentName(attachment.name),
                    color = LucySurfaceColors.PrimaryText,
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The detail turns to the error colour exactly when error is non-null. Otherwise
                // it uses the tertiary text colour.
                Text(
                    text = detail,
                    color = if (error != null) Color(0xFFFF3B30) else LucySurfaceColors.TertiaryText,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The bar appears whenever progress is non-null, whether or not loading is set.
        if (progress != null) {
            // Progress is clamped into 0 to 1 before drawing: 1.3f draws a full bar and -0.2f an
            // empty one.
            LinearProgressIndicator(
                progress = { progress.coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            )
        }
    }
}
