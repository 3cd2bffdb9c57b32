/*
 * Load status of the model usage records fetch tracked by SettingsViewModel.
 */
package run.lucy.app.ui.settings

enum class ModelUsageRecordsState {
    Idle,
    Loading,
    Loaded,
    Failed
}
