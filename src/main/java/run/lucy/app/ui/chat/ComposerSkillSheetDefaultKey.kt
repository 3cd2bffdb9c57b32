/*
 * A key function that returns null for every item, whatever it is passed.
 */
package run.lucy.app.ui.chat

internal object ComposerSkillSheetDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
