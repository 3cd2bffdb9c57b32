/*
 * Shows the selected thread's messages in a lazy list and manages where that list is scrolled.
 * Three effects share the same per-thread state flags. The search effect jumps to a requested
 * message and turns off bottom-following. The bottom effect follows new or growing assistant
 * output while following is on and no search highlight is active. The drag watcher turns following
 * back on or off depending on whether the user ends up at the bottom. Message rows come from
 * `ChatItemContent`, and a follow-up rail is added after the last row once the last reply is
 * terminal.
 */
package run.lucy.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import run.lucy.app.ChatMarkdownRenderStyle
import run.lucy.app.ChatSearchHighlightRequest
import run.lucy.app.HermesChatAttachment

/**
 * The message list of the selected thread. It follows the latest message while the user is at the
 * bottom, scrolls to and marks the message a search result points at (then reports the request
 * handled), and shows follow-up suggestions under a finished last reply.
 */
@Composable
internal fun ChatMessageList(
    selectedThreadId: String,
    messages: List<ChatMessageUiItem>,
    markdownRenderStyle: ChatMarkdownRenderStyle,
    deviceState: ChatDeviceChromeState,
    searchHighlightRequest: ChatSearchHighlightRequest?,
    imagePreviewStates: Map<String, ChatImageAttachmentPreviewState>,
    audioPlaybackStates: Map<String, ChatAudioAttachmentPlaybackState>,
    documentOpenStates: Map<String, ChatDocumentAttachmentOpenState>,
    approvalActionMessageId: String?,
    onSearchHighlightRequestHandled: (String) -> Unit,
    onEditUserMessage: (String) -> Unit,
    onLoadImageAttachmentPreview: (HermesChatAttachment) -> Unit,
    onOpenImageAttachment: (HermesChatAttachment) -> Unit,
    onOpenAudioAttachment: (HermesChatAttachment) -> Unit,
    onOpenDocumentAttachment: (HermesChatAttachment) -> Unit,
    onApprovalAction: (String) -> Unit,
    onClarificationSubmit: (String) -> Unit,
    onPromptSuggestionSelected: (ChatPromptSuggestionItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    val listState = rememberLazyListState()
    // Keyed on the thread, so switching threads clears it. While it holds a request, the
    // bottom-follow effect below does nothing. The holder itself, not its value, goes to the row
    // content.
    val activeSearchHighlightRequest = remember(selectedThreadId) { mutableStateOf<ChatSearchHighlightRequest?>(null) }
    val timestampScrubberHighlightedMessageId = remember(selectedThreadId) { mutableStateOf<String?>(null) }
    // Starts true for every thread, so a newly opened thread begins pinned to the latest message.
    val shouldAutoStickToBottom = remember(selectedThreadId) { mutableStateOf(true) }
    // Not keyed on the thread. The drag watcher reads it to ignore scrolls started by
    // `scrollToLatestMessage` rather than by the user.
    val isProgrammaticBottomScrollActive = remember { mutableStateOf(false) }

    // Keyed on `messages.size` as well as the request id. A request whose message has not loaded
    // yet is tried again each time the list grows, and stays unreported until its message shows
    // up.
    LaunchedEffect(searchHighlightRequest?.id, messages.size) {
        val request = searchHighlightRequest ?: return@LaunchedEffect
        val index = messages.indexOfFirst { it.messageIdentity == request.messageId }
        if (index < 0) return@LaunchedEffect
        // Following is turned off before the jump, so the bottom effect cannot pull the list back
        // down over the highlighted message.
        shouldAutoStickToBottom.value = false
        activeSearchHighlightRequest.value = request
        listState.scrollToItem(index)
        // `scrollToItem` suspends, so the request is reported only after the jump finishes. If the
        // effect is cancelled mid-scroll, nothing is reported.
        onSearchHighlightRequestHandled(request.id)
    }
    // This is null unless the last row is an assistant reply, so user messages never key the
    // follow-up or streaming logic.
    val lastSnapshot = (messages.lastOrNull() as? ChatMessageUiItem.Assistant)?.snapshot
    // The text length and terminal flag are keys, so a reply streaming from 120 to 180 characters,
    // or turning terminal, runs this again even though the message count has not changed.
    LaunchedEffect(selectedThreadId, messages.size, lastSnapshot?.assistantText?.length, lastSnapshot?.terminal) {
        if (shouldAutoStickToBottom.value && activeSearchHighlightRequest.value == null && messages.isNotEmpty()) {
            scrollToLatestMessage(listState, messages, shouldAutoStickToBottom, isProgrammaticBottomScrollActive)
        }
    }
    // Restarts whenever scrolling starts or stops. Only a scroll that starts while no programmatic
    // bottom scroll is flagged begins collecting. When scrolling stops, the key change cancels the
    // collection.
    LaunchedEffect(listState.isScrollInProgress) {
        if (listState.isScrollInProgress && !isProgrammaticBottomScrollActive.value) {
            // Following stays on only if the drag ends where the list cannot scroll further down.
            // Stopping anywhere above the bottom turns it off.
            snapshotFlow { listState.canScrollForward }.collect { shouldAutoStickToBottom.value = !it }
        }
    }

    val content = ChatItemContent(
        items = messages,
        messages = messages,
        activeSearchHighlightRequest = activeSearchHighlightRequest,
        timestampScrubberHighlightedMessageId = timestampScrubberHighlightedMessageId,
        imagePreviewStates = imagePreviewStates,
        audioPlaybackStates = audioPlaybackStates,
        documentOpenStates = documentOpenStates,
        deviceState = deviceState,
        onEditUserMessage = onEditUserMessage,
        onLoadImageAttachmentPreview = onLoadImageAttachmentPreview,
        onOpenImageAttachment = onOpenImageAttachment,
        onOpenAudioAttachment = onOpenAudioAttachment,
        onOpenDocumentAttachment = onOpenDocumentAttachment,
        markdownRenderStyle = markdownRenderStyle,
        approvalActionMessageId = approvalActionMessageId,
        onApprovalAction = onApprovalAction,
        onClarificationSubmit = onClarificationSubmit,
    )
    // Stays empty until the last reply is terminal, so suggestions never appear under a reply that
    // is still streaming.
    val followUps = remember(lastSnapshot) {
        lastSnapshot?.takeIf { it.terminal }?.let { ChatFollowUpSuggestionFormatter.presets(it.followUpSuggestions) }.orEmpty()
    }
    LazyColumn(
        state = listState,
        modifier = modifier.fillMaxSize().testTag("chatMessageList"),
        contentPadding = PaddingValues(vertical = 8.dp),
    ) {
        // Each row's key is its `messageIdentity`, so identities must be unique within `messages`.
        items(
            count = messages.size,
            key = ChatItemKey({ _, item -> item.messageIdentity }, messages),
            contentType = ChatItemContentType(messages),
        ) { index -> content(this, index) }
        // The rail is one extra item after all messages, with its own fixed key.
        if (followUps.isNotEmpty()) {
            item(key = "followUps") {
                Column(modifier = Modifier.padding(top = 4.dp, bottom = 8.dp)) {
                    PromptSuggestionRail(
                        items = followUps,
                        style = PromptSuggestionRailStyle.FollowUp,
                        onPromptSelected = onPromptSuggestionSelected,
                    )
                }
            }
        }
    }
}
