/*
 * Scrolls to the last message with auto-stick to bottom turned on, and marks the scroll as
 * programmatic while it runs.
 */
package run.lucy.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal suspend fun scrollToLatestMessage(
    listState: LazyListState,
    messages: List<ChatMessageUiItem>,
    shouldAutoStickToBottom: MutableState<Boolean>,
    isProgrammaticBottomScrollActive: MutableState<Boolean>,
) {
    shouldAutoStickToBottom.value = true
    isProgrammaticBottomScrollActive.value = true
    try {
        // The list clamps the very large offset, so the scroll lands at the end of the last item
        // rather than its top.
        listState.animateScrollToItem(
            index = messages.lastIndex,
            scrollOffset = Int.MAX_VALUE,
        )
    } finally {
        // This is cleared in finally so that a cancelled animation does not leave the flag set.
        isProgrammaticBottomScrollActive.value = false
    }
}
