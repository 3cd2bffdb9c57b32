/*
 * Gives every row the same content type, null, whatever its index.
 */
package run.lucy.app.ui.chat

internal class ChatItemContentType(
    private val items: List<ChatMessageUiItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
