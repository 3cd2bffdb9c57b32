package run.lucy.app.ui.chat

import run.lucy.app.ChatDisplayItem

/** Maps one display item of the chat state to the row the message list draws, field for field. */
internal fun ChatDisplayItem.toChatMessageUiItem(): ChatMessageUiItem = when (this) {
    is ChatDisplayItem.User -> ChatMessageUiItem.User(
        messageId = messageId,
        text = text,
        attachments = attachments,
        createdAtMs = createdAtMs,
    )
    is ChatDisplayItem.Assistant -> ChatMessageUiItem.Assistant(
        messageId = messageId,
        snapshot = snapshot,
        startedAtMs = startedAtMs,
        firstVisibleAtMs = firstVisibleAtMs,
        completedAtMs = completedAtMs,
    )
}

/** The message id a row stands for, whichever side sent it; search and scrubber targets match it. */
internal val ChatMessageUiItem.messageIdentity: String
    get() = when (this) {
        is ChatMessageUiItem.User -> messageId
        is ChatMessageUiItem.Assistant -> messageId
    }
