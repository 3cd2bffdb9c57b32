/*
 * Load status of the brain balance fetch that SettingsViewModel tracks.
 */
package run.lucy.app.ui.settings

enum class BrainBalanceState {
    Idle,
    Loading,
    Loaded,
    Failed
}
