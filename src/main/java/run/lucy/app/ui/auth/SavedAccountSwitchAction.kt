/*
 * Calls the switch callback with the account's id and does nothing else.
 */
package run.lucy.app.ui.auth

import run.lucy.app.SavedCephalonAccount

internal fun SavedAccountSwitchAction(
    onSwitchSavedAccount: (String) -> Unit,
    account: SavedCephalonAccount,
) {
    onSwitchSavedAccount(account.id)
}
