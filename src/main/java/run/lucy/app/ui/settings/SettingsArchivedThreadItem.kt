/*
 * One archived thread row, as handed to SettingsViewModel.currentState for display.
 */
package run.lucy.app.ui.settings

data class SettingsArchivedThreadItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val detail: String
)
