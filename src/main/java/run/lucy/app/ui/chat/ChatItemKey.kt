/*
 * Turns a key function of index and item into a key lookup by index alone.
 */
package run.lucy.app.ui.chat

internal class ChatItemKey(
    private val key: (index: Int, item: ChatMessageUiItem) -> Any,
    private val items: List<ChatMessageUiItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
