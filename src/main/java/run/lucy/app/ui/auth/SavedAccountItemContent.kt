/*
 * Emits one lazy-list item per saved account, each drawing a switch row that reports the account's
 * id when tapped, with an inset divider below every row whose index is before the last index of
 * accounts.
 */
package run.lucy.app.ui.auth

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import run.lucy.app.SavedCephalonAccount
import run.lucy.app.ui.LucyAuthColors

internal fun LazyListScope.SavedAccountItemContent(
    items: List<SavedCephalonAccount>,
    colors: LucyAuthColors,
    enabled: Boolean,
    onSwitchSavedAccount: (String) -> Unit,
    accounts: List<SavedCephalonAccount>,
) {
    // Rows are keyed by account id, so Compose keeps each row's state with its account when the
    // list reorders; duplicate ids would throw.
    return itemsIndexed(items, key = { _, account -> account.id }) { index, account ->
        SavedAccountSwitchRow(
            colors,
            account,
            enabled,
            { onSwitchSavedAccount(account.id) },
        )
        // No divider after the last account.
        if (index < accounts.lastIndex) {
            HorizontalDivider(
                modifier = Modifier.padding(start = 58.dp),
                color = colors.cardStroke,
            )
        }
    }
}
