/*
 * Holds one prompt suggestion's display text and template; behavior defaults to Prefill when
 * omitted.
 */
package run.lucy.app.ui.chat

data class ChatPromptSuggestionItem(
    val id: String,
    val symbolName: String,
    val title: String,
    val subtitle: String?,
    val template: String,
    val behavior: ChatPromptSuggestionBehavior = ChatPromptSuggestionBehavior.Prefill,
)
