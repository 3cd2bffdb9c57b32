/*
 * Returns null as every index's content type, after reading that index's item.
 */
package run.lucy.app.ui.chat

internal class PromptSuggestionRailContentType(
    private val items: List<ChatPromptSuggestionItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
