package run.lucy.app.ui.chat

/** Default lookup that yields null for every item. */
object AttachmentStripDefaultKey : (Any?) -> Any? {
    /**
     * Returning null for every item leaves the list to key rows by position.
     */
    override fun invoke(item: Any?): Any? = null
}
