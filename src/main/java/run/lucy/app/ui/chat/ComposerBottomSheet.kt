package run.lucy.app.ui.chat

/**
 * Which composer bottom sheet is shown.
 */
private enum class ComposerBottomSheet {
    Add,
    Skills
}
