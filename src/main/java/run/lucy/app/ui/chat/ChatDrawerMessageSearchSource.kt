/*
 * Holds one searchable message's id, source label, role and full text for drawer search.
 */
package run.lucy.app.ui.chat

data class ChatDrawerMessageSearchSource(
    val messageId: String,
    val sourceLabel: String,
    val role: ChatDrawerSearchSourceRole,
    val text: String,
)
