/*
 * Closed set of two chat entry kinds, so `when` over user and assistant items can be exhaustive.
 */
package run.lucy.app

import java.util.UUID

sealed class ChatDisplayItem {
    /**
     * Timing fields stay null unless set, and messageId defaults to a new random UUID per
     * instance.
     */
    data class Assistant(
        val snapshot: HermesChatSnapshot,
        val startedAtMs: Long? = null,
        val firstVisibleAtMs: Long? = null,
        val completedAtMs: Long? = null,
        val messageId: String = UUID.randomUUID().toString(),
    ) : ChatDisplayItem()

    data class User(
        val text: String,
        val attachments: List<HermesChatAttachment> = emptyList(),
        val createdAtMs: Long? = null,
        val messageId: String = UUID.randomUUID().toString(),
    ) : ChatDisplayItem()
}
