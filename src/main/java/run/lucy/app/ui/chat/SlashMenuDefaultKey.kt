package run.lucy.app.ui.chat

/** Default lookup that yields null for every item. */
object SlashMenuDefaultKey : (Any?) -> Any? {
    /**
     * Returning null for every item leaves suggestion rows keyed by position.
     */
    override fun invoke(item: Any?): Any? = null
}
