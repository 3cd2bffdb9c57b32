/*
 * Builds each rail entry's key by handing its index and item to the supplied key function.
 */
package run.lucy.app.ui.chat

internal class PromptSuggestionRailKey(
    private val items: List<ChatPromptSuggestionItem>,
    private val key: (index: Int, item: ChatPromptSuggestionItem) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}
