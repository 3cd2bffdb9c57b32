/*
 * Renders one row of the chat lazy list by index. It looks up the item and reads the two shared
 * MutableState values to decide whether this row is the active search hit or the timestamp
 * scrubber's target. It then wraps either a user bubble or an assistant block in a
 * SearchResultMessageFrame. Attachment state maps, device readiness and callbacks are held as
 * constructor fields and forwarded to either kind of message. Because the MutableState values are
 * read inside invoke, composition tracks them and rows recompose when search or scrubber state
 * changes.
 */
package run.lucy.app.ui.chat

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import run.lucy.app.ChatMarkdownRenderStyle
import run.lucy.app.ChatSearchHighlightRequest
import run.lucy.app.HermesChatAttachment

/**
 * Holds everything a row needs, so invoke only has to be given a list index.
 */
internal class ChatItemContent(
    private val items: List<ChatMessageUiItem>,
    private val messages: List<ChatMessageUiItem>,
    private val activeSearchHighlightRequest: MutableState<ChatSearchHighlightRequest?>,
    private val timestampScrubberHighlightedMessageId: MutableState<String?>,
    private val imagePreviewStates: Map<String, ChatImageAttachmentPreviewState>,
    private val audioPlaybackStates: Map<String, ChatAudioAttachmentPlaybackState>,
    private val documentOpenStates: Map<String, ChatDocumentAttachmentOpenState>,
    private val deviceState: ChatDeviceChromeState,
    private val onEditUserMessage: (String) -> Unit,
    private val onLoadImageAttachmentPreview: (HermesChatAttachment) -> Unit,
    private val onOpenImageAttachment: (HermesChatAttachment) -> Unit,
    private val onOpenAudioAttachment: (HermesChatAttachment) -> Unit,
    private val onOpenDocumentAttachment: (HermesChatAttachment) -> Unit,
    private val markdownRenderStyle: ChatMarkdownRenderStyle,
    private val approvalActionMessageId: String?,
    private val onApprovalAction: (String) -> Unit,
    private val onClarificationSubmit: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must be within the bounds of items, or this lookup throws.
        val item = items[index]
        val isSearchMatch = activeSearchHighlightRequest.value?.messageId == item.messageIdentity
        val isTimestampScrubberTarget =
            timestampScrubberHighlightedMessageId.value ==
                item.messageIdentity
        // The query reaches the message only for the matching row and only when it is non-blank
        // after trimming. A query of "  cat " becomes "cat", while "   " or a non-matching row
        // gives null, so no text is highlighted.
        val activeSearchQuery =
            activeSearchHighlightRequest.value
                ?.query
                ?.trim()
                ?.takeIf { isSearchMatch && it.isNotEmpty() }
        SearchResultMessageFrame(
            highlighted = isSearchMatch,
            timelineTarget = isTimestampScrubberTarget,
        ) {
            // Both branches get the same attachment state maps and highlight inputs, so user and
            // assistant rows respond alike to search and device state.
            when (item) {
                is ChatMessageUiItem.User -> {
                    val promptText = item.text
                    val promptAttachments = item.attachments
                    // Because it is keyed on the callback and the item, this lambda keeps the same
                    // instance across recompositions until either of them changes.
                    val editUserMessage =
                        remember(onEditUserMessage, item) {
                            { onEditUserMessage((item as ChatMessageUiItem.User).text) }
                        }
                    UserMessageBubble(
                        text = promptText,
                        attachments = promptAttachments,
                        imagePreviewStates = imagePreviewStates,
                        audioPlaybackStates = audioPlaybackStates,
                        documentOpenStates = documentOpenStates,
                        attachmentActionsEnabled =
                            deviceState.kind ==
                                ChatDeviceStatusKind.Ready,
                        searchHighlightQuery = activeSearchQuery,
                        highlighted = isSearchMatch,
                        onEditPrompt = editUserMessage,
                        onLoadImagePreview = onLoadImageAttachmentPreview,
                        onOpenImageAttachment = onOpenImageAttachment,
                        onOpenAudioAttachment = onOpenAudioAttachment,
                        onOpenDocumentAttachment = onOpenDocumentAttachment,
                    )
                }

                is ChatMessageUiItem.Assistant ->
                    AssistantMessageBlock(
                        messageId = item.messageId,
                        chunk = item.snapshot,
                        markdownRenderStyle =
                            markdownRenderStyle,
                        startedAtMs = item.startedAtMs,
                        firstVisibleAtMs = item.firstVisibleAtMs,
                        completedAtMs = item.completedAtMs,
                        imagePreviewStates = imagePreviewStates,
                        audioPlaybackStates = audioPlaybackStates,
                        documentOpenStates = documentOpenStates,
                        attachmentActionsEnabled =
                            deviceState.kind ==
                                ChatDeviceStatusKind.Ready,
                        searchHighlightQuery = activeSearchQuery,
                        highlighted = isSearchMatch,
                        onLoadImagePreview = onLoadImageAttachmentPreview,
                        onOpenImageAttachment = onOpenImageAttachment,
                        onOpenAudioAttachment = onOpenAudioAttachment,
                        onOpenDocumentAttachment = onOpenDocumentAttachment,
                        onApprovalAction =
                            onApprovalAction.takeIf { item.messageId == approvalActionMessageId },
                        onClarificationSubmit =
                            onClarificationSubmit.takeIf { item.messageId == approvalActionMessageId },
                    )
            }
        }
        // The 1 dp spacer is added after the row whose index equals the last index of messages,
        // not of items.
        if (index == messages.lastIndex) {
            Spacer(modifier = Modifier.height(1.dp))
        }
    }
}
