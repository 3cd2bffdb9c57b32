/*
 * Maps a list index to its item's key using the supplied function.
 */
package run.lucy.app.ui.chat

internal class ComposerSkillSheetKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
