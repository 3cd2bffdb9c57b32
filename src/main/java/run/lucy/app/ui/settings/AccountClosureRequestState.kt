/*
 * Lists which account-closure request SettingsViewModel is running; Idle means none is in flight.
 */
package run.lucy.app.ui.settings

enum class AccountClosureRequestState {
    Idle,
    SendingCode,
    Submitting,
    Cancelling,
    Refreshing
}
