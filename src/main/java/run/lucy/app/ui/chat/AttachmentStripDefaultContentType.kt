package run.lucy.app.ui.chat

/** Default lookup that yields null for every item. */
object AttachmentStripDefaultContentType : (Any?) -> Any? {
    /**
     * Returning null for every item puts all rows under one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
