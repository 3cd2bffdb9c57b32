package run.lucy.app.ui.chat

/**
 * Private to this file; carries a preview instead of the full source text.
 */
private data class ChatDrawerSearchMatch(
    val messageId: String,
    val sourceLabel: String,
    val role: ChatDrawerSearchSourceRole,
    val preview: String,
)
