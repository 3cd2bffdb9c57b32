package run.lucy.app.ui.chat

/** Maps an item index to the content type of the item at that index. */
class AttachmentStripContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws if index is outside items; a null result puts all items in one content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
