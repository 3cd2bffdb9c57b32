package run.lucy.app.ui.chat

/** Maps an item index to the key of the item at that index. */
class AttachmentStripDefaultKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws if index is outside items; items must match the list the list is sized from.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
