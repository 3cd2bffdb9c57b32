/*
 * Models a chat row as one of two variants, user or assistant, so an exhaustive `when` handles
 * both.
 */
package run.lucy.app.ui.chat

import run.lucy.app.HermesChatAttachment
import run.lucy.app.HermesChatSnapshot

sealed class ChatMessageUiItem {
    data class User(
        val messageId: String,
        val text: String,
        val attachments: List<HermesChatAttachment> = emptyList(),
        val createdAtMs: Long? = null,
    ) : ChatMessageUiItem()

    /**
     * Each timestamp defaults to null and may be left unset.
     */
    data class Assistant(
        val messageId: String,
        val snapshot: HermesChatSnapshot,
        val startedAtMs: Long? = null,
        val firstVisibleAtMs: Long? = null,
        val completedAtMs: Long? = null,
    ) : ChatMessageUiItem()
}
