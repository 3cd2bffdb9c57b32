/*
 * Distinguishes two composer bottom-sheet kinds, Add and Skills, as constants.
 */
package run.lucy.app.ui.chat

internal enum class ComposerBottomSheet {
    Add,
    Skills
}
