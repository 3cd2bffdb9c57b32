package run.lucy.app.ui.chat

/**
 * Carries a preview instead of the full source text.
 */
internal data class ChatDrawerSearchMatch(
    val messageId: String,
    val sourceLabel: String,
    val role: ChatDrawerSearchSourceRole,
    val preview: String,
)
