/*
 * Renders the account-and-settings screen: a fixed top bar over one of three pages (hub, model
 * usage records, account detail), an account-closure overlay, and confirmation dialogs. All
 * navigation and dialog visibility live in local `remember` state, so the caller only supplies
 * data and receives intent callbacks. The top bar's button backs out of a detail page to the hub
 * and closes the screen only from the hub. Opening the usage-records page also fires its load
 * callback. Logout, account switching, settings reset and cache cleaning each go through a dialog
 * before the caller's callback runs.
 */
package run.lucy.app.ui.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.SavedCephalonAccount
import run.lucy.app.ui.device.DeviceIcon
import run.lucy.app.ui.device.DeviceIconKind

/**
 * Private to this file; the title and close button are centred vertically within this height.
 */
private val SettingsTopBarHeight = 56.dp
/**
 * Used both as the close button's square size and as the title's horizontal padding, so the
 * centred title never runs under the button.
 */
val SettingsIconButtonHitSize = 44.dp
val SettingsTopBarTitleWeight = FontWeight.SemiBold

/**
 * Keeps page and dialog flags in `remember`, so they survive recomposition but not the composable
 * leaving the composition or a configuration change. The page always starts at the hub with no
 * dialog open.
 */
@Composable
fun SettingsScreen(
    state: SettingsScreenState,
    onClose: () -> Unit,
    modelUsageRecords: ModelUsageRecordsState,
    onModelUsageRecordsLoad: () -> Unit,
    onModelUsageRecordsRetry: () -> Unit,
    onModelUsageRecordReport: (ChatItem) -> Unit,
    onModelUsageRecordReportDiscard: (String) -> Unit,
    onResetSettings: () -> Unit,
    onCleanLocalCaches: () -> Unit,
    onSwitchCephalonAccount: (String) -> Unit,
    onLogout: () -> Unit,
    onCancelAccountClosure: () -> Unit,
    onDeleteAccount: (String, String, String) -> Unit,
    onDeleteLocalAccount: (String, String, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier.fillMaxSize().background(getPageBackground())) {
        var activePage by remember { mutableStateOf(SettingsDetailPage.Hub) }
        var showResetConfirm by remember { mutableStateOf(false) }
        var showLogoutAccountSwitch by remember { mutableStateOf(false) }
        var showAccountClosure by remember { mutableStateOf(false) }
        var showCleanCachesConfirm by remember { mutableStateOf(false) }
        // Non-null means the switch confirmation dialog is showing for this account; null hides
        // it.
        var pendingAccount by remember { mutableStateOf<SavedCephalonAccount?>(null) }

        Box(modifier = Modifier.fillMaxSize()) {
            // Read once per recomposition; the closure overlay's callbacks check this value, so
            // they follow the latest `state` after each recomposition.
            val deletingAccount = state.deletingAccount
            Column(Modifier.fillMaxSize()) {
                // Acts as a back button on detail pages. Example: on the account page it returns
                // to the hub, and a second press calls `onClose`.
                SettingsTopBar(
                    onClose = {
                        if (activePage == SettingsDetailPage.Hub) {
                            onClose()
                        } else {
                            activePage = SettingsDetailPage.Hub
                        }
                    },
                )
                // Any page other than the hub and usage records, including the account page, falls
                // to the `else` branch.
                when (activePage) {
                    SettingsDetailPage.Hub -> {
                        SettingsHubPage(
                            state = state,
                            onOpenAccountDetail = { activePage = SettingsDetailPage.Account },
                            onOpenModelUsageRecords = {
                                activePage = SettingsDetailPage.ModelUsageRecords
                                onModelUsageRecordsLoad()
                            },
                            // Offer switching to another saved account before logging out.
                            onLogout = {
                                if (state.savedAccounts.any { !it.isCurrent }) {
                                    // Only accounts that are not current are offered. If the list
                                    // has just the current account, logout runs at once with no
                                    // dialog.
                                    showLogoutAccountSwitch = true
                                } else {
                                    onLogout()
                                }
                            },
                            onResetSettings = { showResetConfirm = true },
                            onCleanLocalCaches = { showCleanCachesConfirm = true },
                        )
                    }

                    SettingsDetailPage.ModelUsageRecords -> {
                        ModelUsageRecordsPage(
                            state = modelUsageRecords,
                            onRetry = onModelUsageRecordsRetry,
                            onOpenChat = onModelUsageRecordReport,
                            onDiscard = { intent -> onModelUsageRecordReportDiscard(intent.id) },
                        )
                    }

                    else -> {
                        // The account page only raises local flags for switching and closing; the
                        // dialogs and overlay below do the actual confirmation.
                        AccountPage(
                            state = state,
                            onSwitchAccount = { account -> pendingAccount = account },
                            onCloseAccount = { showAccountClosure = true },
                            // Offer switching to another saved account before logging out.
                            onLogout = {
                                if (state.savedAccounts.any { !it.isCurrent }) {
                                    // Same rule as the hub's logout: offer a switch first only
                                    // when another saved account exists.
                                    showLogoutAccountSwitch = true
                                } else {
                                    onLogout()
                                }
                            },
                        )
                    }
                }
            }
            // Declared after the page column in the same `Box`, so when visible it draws on top of
            // the top bar and pages.
            AnimatedVisibility(visible = showAccountClosure) {
                // The closure page cannot be left while a deletion is running.
                AccountClosurePage(
                    state,
                    {
                        // Back is ignored while a deletion is running, which keeps the overlay
                        // open until `deletingAccount` turns false.
                        if (!deletingAccount) {
                            showAccountClosure = false
                        }
                    },
                    {
                        if (!deletingAccount) {
                            // The overlay is hidden before the caller is told the closure was
                            // cancelled; both steps are skipped during a deletion.
                            showAccountClosure = false
                            onCancelAccountClosure()
                        }
                    },
                    onDeleteAccount,
                    onDeleteLocalAccount,
                    Modifier.fillMaxSize(),
                )
            }
        }

        // The dialogs sit in the outer `Box` after the content, so they appear above the pages and
        // the closure overlay.
        if (showResetConfirm) {
            // Has no title or body, only confirm and cancel buttons; tapping outside counts as
            // cancel.
            AlertDialog(
                onDismissRequest = { showResetConfirm = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            showResetConfirm = false
                            onResetSettings()
                        },
                    ) { Text("确定") }
                },
                dismissButton = {
                    TextButton(onClick = { showResetConfirm = false }) { Text("取消") }
                },
            )
        }

        // `let` captures the account, so the confirm button still has its id after
        // `pendingAccount` is cleared.
        pendingAccount?.let { account ->
            AlertDialog(
                onDismissRequest = { pendingAccount = null },
                confirmButton = {
                    TextButton(
                        onClick = {
                            pendingAccount = null
                            onSwitchCephalonAccount(account.id)
                        },
                    ) { Text("确定") }
                },
                dismissButton = {
                    TextButton(onClick = { pendingAccount = null }) { Text("取消") }
                },
            )
        }

        if (showLogoutAccountSwitch) {
            // There is no cancel button: the confirm button logs out, the body lists accounts to
            // switch to, and only dismissing outside the dialog leaves both undone.
            AlertDialog(
                onDismissRequest = { showLogoutAccountSwitch = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            showLogoutAccountSwitch = false
                            onLogout()
                        },
                    ) { Text("退出登录") }
                },
                text = {
                    Column {
                        // The current account is left out; each remaining account is shown by its
                        // id, and tapping one switches to it instead of logging out.
                        state.savedAccounts.filterNot { it.isCurrent }.forEach { account ->
                            TextButton(
                                onClick = {
                                    showLogoutAccountSwitch = false
                                    onSwitchCephalonAccount(account.id)
                                },
                            ) { Text(account.id) }
                        }
                    }
                },
            )
        }

        if (showCleanCachesConfirm) {
            // Cache cleaning runs only after confirmation; dismissing or cancelling just clears
            // the flag.
            AlertDialog(
                onDismissRequest = { showCleanCachesConfirm = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            showCleanCachesConfirm = false
                            onCleanLocalCaches()
                        },
                    ) { Text("确定") }
                },
                dismissButton = {
                    TextButton(onClick = { showCleanCachesConfirm = false }) { Text("取消") }
                },
            )
        }
    }
}

/**
 * Draws a centred title and a leading close button. `onClose` is whatever the parent passes, so
 * its meaning (back or close) is decided there.
 */
@Composable
private fun SettingsTopBar(onClose: () -> Unit) {
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(SettingsTopBarHeight)
                .background(getPageBackground())
                .padding(horizontal = 16.dp),
    ) {
        // Fills the width but is padded by the button size on both sides, so the text stays
        // visually centred and clear of the button. `shrinkToFit` lets long titles shrink rather
        // than wrap.
        SingleLineFittedText(
            text = "账户与设置",
            fontSize = 18.sp,
            fontWeight = SettingsTopBarTitleWeight,
            color = getPrimaryText(),
            textAlign = TextAlign.Center,
            shrinkToFit = true,
            modifier =
                Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .padding(horizontal = SettingsIconButtonHitSize),
        )
        // The -12dp offset partly cancels the bar's 16dp padding, so the 44dp hit area starts 4dp
        // from the edge while the 20dp icon sits near the content edge.
        Box(
            modifier =
                Modifier
                    .align(Alignment.CenterStart)
                    .offset(x = (-12).dp)
                    .size(SettingsIconButtonHitSize)
                    .clip(CircleShape)
                    .clickable(onClick = onClose)
                    .testTag("chatSettingsBackButton")
                    .semantics {
                        // Gives screen readers a label and button role, because the clickable
                        // `Box` has no text of its own.
                        contentDescription = "关闭账户与设置"
                        role = Role.Button
                    },
            contentAlignment = Alignment.Center,
        ) {
            // The icon is drawn centred in the hit area; its 20dp base size is passed through
            // `scaledSettingsIconSize`, while its stroke width stays fixed at 2.4dp.
            DeviceIcon(
                kind = DeviceIconKind.Close,
                tint = getPrimaryText(),
                sizeDp = scaledSettingsIconSize(20.dp),
                strokeWidthDp = 2.4.dp,
            )
        }
    }
}
