/*
 * Draws the root settings page as a stateless Compose function. Everything it shows comes from
 * SettingsScreenState, and every user action goes to one of the callback lambdas, so the caller
 * owns all state changes. Two state flags drive the animated sections: isAccountListPresented
 * reveals the saved-account list under the profile card, and isLogoutConfirmationVisible swaps the
 * logout button for an inline confirmation. The function extends ColumnScope so its scroll column
 * can take a weight inside the parent column.
 */
package run.lucy.app.ui.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import run.lucy.app.SavedCephalonAccount
import run.lucy.app.ui.device.DeviceIconKind

/**
 * One horizontal inset, applied once to the scroll column, so every card inside gets the same 16
 * dp margin on both sides.
 */
private val CardHorizontalMargin: Dp = 16.dp

// Root settings page: top bar above a scrollable column with the profile, account,
// brain power, navigation, account closure and logout cards.
@Composable
private fun ColumnScope.SettingsRootPage(
    state: SettingsScreenState,
    onClose: () -> Unit,
    onToggleAccountList: () -> Unit,
    onToggleBalanceExpanded: () -> Unit,
    onRefreshBalance: () -> Unit,
    onOpenModelUsageRecords: () -> Unit,
    onOpenRecharge: () -> Unit,
    onOpenArchived: () -> Unit,
    onOpenAppearance: () -> Unit,
    onOpenFeedback: () -> Unit,
    onOpenAppInfo: () -> Unit,
    onRequestSwitchAccount: (account: SavedCephalonAccount) -> Unit,
    onLogoutSavedAccount: (userId: String) -> Unit,
    onRequestCurrentAccountLogout: () -> Unit,
    onAddAccount: () -> Unit,
    onRequestClearCache: () -> Unit,
    onOpenAccountClosurePage: () -> Unit,
    onRequestCancelAccountClosure: () -> Unit,
    onRefreshAccountStatus: () -> Unit,
    onShowLogoutConfirmation: () -> Unit,
    onHideLogoutConfirmation: () -> Unit,
    onConfirmLogout: () -> Unit
) {
    // The top bar sits outside the scroll column, so it stays fixed while the cards scroll beneath
    // it.
    SettingsTopBar(onClose = onClose)
    // weight(1f) gives this column the height left after the top bar, which gives verticalScroll a
    // bounded viewport. Padding comes after verticalScroll, so the 8 dp top and 20 dp bottom
    // padding scroll with the cards. spacedBy(8.dp) puts 8 dp between each direct child, spacers
    // included.
    Column(
        modifier = Modifier
            .weight(1f)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = CardHorizontalMargin)
            .padding(
                top = 8.dp,
                bottom = 20.dp
            ),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The profile card only reports the toggle through onToggleAccountList, and
        // state.isAccountListPresented decides whether the list below appears.
        SettingsProfileCard(
            state = state,
            onToggleAccountList = onToggleAccountList
        )
        // While hidden, the list takes no height, so the brain power card sits directly under the
        // profile card. Toggling the flag expands or collapses the list with a fade.
        AnimatedVisibility(
            visible = state.isAccountListPresented,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut()
        ) {
            SettingsCard(cornerRadius = 12.dp) {
                // Switching passes the whole SavedCephalonAccount as a request, while logging out
                // a saved account passes only its userId. The current account's logout goes
                // through its own callback.
                SavedAccountRows(
                    accounts = state.savedAccounts,
                    onSwitchAccount = onRequestSwitchAccount,
                    onLogoutAccount = onLogoutSavedAccount,
                    onLogoutCurrentAccount = onRequestCurrentAccountLogout,
                    onAddAccount = onAddAccount
                )
            }
        }
        SettingsBrainPowerCard(
            state = state,
            onToggleBalanceExpanded = onToggleBalanceExpanded,
            onRefreshBalance = onRefreshBalance,
            onOpenModelUsageRecords = onOpenModelUsageRecords,
            onOpenRecharge = onOpenRecharge
        )
        // This spacer sits between two 8 dp arrangement gaps, so the brain power card and the
        // navigation card end up 8 + 8 + 8 = 24 dp apart.
        Spacer(modifier = Modifier.height(8.dp))
        SettingsCard(cornerRadius = 12.dp) {
            SettingsServerNavigationRow(
                title = "已归档",
                icon = DeviceIconKind.Archive,
                tag = "chatProfileArchiveButton",
                onClick = onOpenArchived
            )
            // Each divider is inset 16 dp at both ends and goes only between rows, so there are
            // four dividers for five rows.
            FormDivider(start = 16.dp, end = 16.dp, thickness = 1.dp)
            SettingsServerNavigationRow(
                title = "外观",
                icon = DeviceIconKind.Palette,
                tag = "chatSettingsPageAppearanceRow",
                onClick = onOpenAppearance
            )
            FormDivider(start = 16.dp, end = 16.dp, thickness = 1.dp)
            SettingsServerNavigationRow(
                title = "反馈与投诉",
                icon = DeviceIconKind.Feedback,
                tag = "chatSettingsFeedbackRow",
                onClick = onOpenFeedback
            )
            FormDivider(start = 16.dp, end = 16.dp, thickness = 1.dp)
            SettingsServerNavigationRow(
                title = "关于脑花",
                icon = DeviceIconKind.Info,
                tag = "chatSettingsAppInfoRow",
                onClick = onOpenAppInfo
            )
            FormDivider(start = 16.dp, end = 16.dp, thickness = 1.dp)
            // The subtitle shows state.localCacheSize exactly as given, with no formatting here.
            SettingsServerNavigationRow(
                title = "清理会话缓存",
                icon = DeviceIconKind.FaTrashCan,
                subtitle = state.localCacheSize,
                tag = "chatSettingsConversationCacheButton",
                enabled = false,
                onClick = onRequestClearCache
            )
        }
        // This card gets the whole state, and it decides which closure controls and status it
        // shows.
        AccountClosureStatusCard(
            state = state,
            onOpenAccountClosurePage = onOpenAccountClosurePage,
            onRequestCancelAccountClosure = onRequestCancelAccountClosure,
            onRefreshAccountStatus = onRefreshAccountStatus
        )
        // With the arrangement gaps on both sides, this leaves 8 + 16 + 8 = 32 dp above the logout
        // area. The inner column's 8 dp top padding adds to that.
        Spacer(modifier = Modifier.height(16.dp))
        // This column centres the logout button horizontally and adds its own vertical padding
        // around the logout controls.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    top = 8.dp,
                    bottom = 12.dp
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Shown only while the flag is true, this card's cancel path calls
            // onHideLogoutConfirmation and its confirm path calls onConfirmLogout.
            AnimatedVisibility(
                visible = state.isLogoutConfirmationVisible,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut()
            ) {
                SettingsCard(
                    modifier = Modifier.fillMaxWidth(),
                    cornerRadius = 12.dp
                ) {
                    InlineLogoutConfirmation(
                        onCancel = onHideLogoutConfirmation,
                        onConfirm = onConfirmLogout
                    )
                }
            }
            // It uses the inverse of the same flag, so once animations settle exactly one of the
            // button or the confirmation is present. Both animate at the same time, so they can
            // overlap briefly while switching.
            AnimatedVisibility(
                visible = !state.isLogoutConfirmationVisible,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut()
            ) {
                SettingsLogoutButton(onClick = onShowLogoutConfirmation)
            }
        }
        // This adds SettingsRootBottomInset of scrollable space after the logout area, on top of
        // the last 8 dp gap and the 20 dp bottom padding.
        Spacer(modifier = Modifier.height(SettingsRootBottomInset))
    }
}
