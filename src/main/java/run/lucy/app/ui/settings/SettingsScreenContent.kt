/*
 * Picks one page to draw. The account closure page wins over any detail page, then the chosen
 * detail page, and otherwise the root page. The three confirmation dialogs are drawn after the
 * Column, so they float over whichever page is showing. Each dialog button clears its own flag
 * before calling out. The logout confirmation is different: the root page shows and hides it
 * through onShowLogoutConfirmation and onHideLogoutConfirmation, so its visibility lives in state,
 * not here.
 */
package run.lucy.app.ui.settings

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import run.lucy.app.AppAppearancePreference
import run.lucy.app.AppLogoChoice
import run.lucy.app.AppTextSizePreference
import run.lucy.app.ChatMarkdownRenderStyle
import run.lucy.app.FeedbackImageDraft
import run.lucy.app.SavedCephalonAccount

/**
 * Switches between the root settings page and its detail pages. The open page, the closure page
 * and the confirmation dialogs are local UI state; every action goes out through the callbacks
 * that SettingsScreen hands over.
 */
@Composable
internal fun SettingsScreenContent(
    state: SettingsScreenState,
    modifier: Modifier,
    onRestoreArchivedThread: (String) -> Unit,
    onDeleteArchivedThread: (String) -> Unit,
    onAppearancePreferenceSelected: (AppAppearancePreference) -> Unit,
    onAppLogoSelected: (AppLogoChoice, (String, Boolean) -> Unit) -> Unit,
    onAppTextSizeSelected: (AppTextSizePreference) -> Unit,
    onChatMarkdownRenderStyleSelected: (ChatMarkdownRenderStyle) -> Unit,
    onPrepareFeedbackImages: (
        List<Uri>,
        Int,
        (Boolean) -> Unit,
        (String, Boolean) -> Unit,
        (List<FeedbackImageDraft>) -> Unit,
    ) -> Unit,
    onSubmitFeedback: (
        String,
        List<FeedbackImageDraft>,
        (Boolean) -> Unit,
        (String, Boolean) -> Unit,
        (String) -> Unit,
    ) -> Unit,
    onLoadModelUsageRecords: () -> Unit,
    onClose: () -> Unit,
    onToggleAccountList: () -> Unit,
    onToggleBalanceExpanded: () -> Unit,
    onRefreshBalance: () -> Unit,
    onOpenRecharge: () -> Unit,
    onLogoutSavedAccount: (String) -> Unit,
    onConfirmLogout: () -> Unit,
    onAddAccount: () -> Unit,
    onClearAccountClosureMessage: () -> Unit,
    onRefreshAccountStatus: () -> Unit,
    onShowLogoutConfirmation: () -> Unit,
    onHideLogoutConfirmation: () -> Unit,
    onSendAccountClosureCode: (String, String, (String) -> Unit) -> Unit,
    onSubmitAccountClosure: (String, String, String) -> Unit,
    onClearLocalCache: () -> Unit,
    onSwitchAccount: (String) -> Unit,
    onLogoutAndSwitchAccount: (String) -> Unit,
    onCancelAccountClosure: () -> Unit,
) {
    // null is the root page.
    var page by remember { mutableStateOf<SettingsDetailPage?>(null) }
    // Kept apart from page. While true it hides any open detail page, and leaving the closure page
    // returns to that page because page is not reset.
    var showAccountClosure by remember { mutableStateOf(false) }
    // Non-null shows the switch dialog for that account.
    var pendingSwitchAccount by remember { mutableStateOf<SavedCephalonAccount?>(null) }
    var showClearCacheConfirmation by remember { mutableStateOf(false) }
    var showCancelClosureConfirmation by remember { mutableStateOf(false) }
    // Shared by every detail page; it resets only page, not the closure flag or any dialog.
    val backToRoot = { page = null }

    Column(modifier = modifier.fillMaxSize().background(PageBackground)) {
        when {
            // Back both hides the closure page and asks the caller to clear the closure message.
            showAccountClosure -> AccountClosurePage(
                state = state,
                onBack = {
                    showAccountClosure = false
                    onClearAccountClosureMessage()
                },
                onCloseSettings = onClose,
                // The page hands (country code, phone, ...); the callbacks take the phone first.
                onSendCode = { countryCode, phone, onMessage -> onSendAccountClosureCode(phone, countryCode, onMessage) },
                onSubmit = { countryCode, phone, code -> onSubmitAccountClosure(phone, countryCode, code) },
            )

            // The root entry sets this page and starts a load in the same tap; the page's refresh
            // calls the same loader.
            page == SettingsDetailPage.ModelUsageRecords -> ModelUsageRecordsPage(
                state = state,
                onClose = backToRoot,
                onRefresh = onLoadModelUsageRecords,
            )

            page == SettingsDetailPage.Archived -> ArchivedThreadsPage(
                archivedThreads = state.archivedThreads,
                onClose = backToRoot,
                onRestore = onRestoreArchivedThread,
                onDelete = onDeleteArchivedThread,
            )

            // The logo callback is wrapped so the page's result receiver gets the caller's message
            // and error flag unchanged.
            page == SettingsDetailPage.Appearance -> AppearancePage(
                preference = state.appearancePreference,
                appLogoChoice = state.appLogoChoice,
                appTextSizePreference = state.appTextSizePreference,
                appRenderStyle = state.chatMarkdownRenderStyle,
                onClose = backToRoot,
                onSelect = onAppearancePreferenceSelected,
                onAppLogoSelect = { choice, onResult -> onAppLogoSelected(choice) { message, isError -> onResult(message, isError) } },
                onAppTextSizeSelect = onAppTextSizeSelected,
                onRenderStyleSelect = onChatMarkdownRenderStyleSelected,
            )

            // The feedback callbacks are passed straight through, with the busy, status and result
            // receivers the page supplies.
            page == SettingsDetailPage.Feedback -> FeedbackPage(
                onClose = backToRoot,
                onPrepareFeedbackImages = onPrepareFeedbackImages,
                onSubmitFeedback = onSubmitFeedback,
            )

            page == SettingsDetailPage.AppInfo -> AppInfoPage(
                appVersion = state.aboutAppVersion,
                onClose = backToRoot,
            )

            else -> SettingsRootPage(
                state = state,
                onClose = onClose,
                onToggleAccountList = onToggleAccountList,
                onToggleBalanceExpanded = onToggleBalanceExpanded,
                onRefreshBalance = onRefreshBalance,
                onOpenModelUsageRecords = {
                    page = SettingsDetailPage.ModelUsageRecords
                    onLoadModelUsageRecords()
                },
                onOpenRecharge = onOpenRecharge,
                onOpenArchived = { page = SettingsDetailPage.Archived },
                onOpenAppearance = { page = SettingsDetailPage.Appearance },
                onOpenFeedback = { page = SettingsDetailPage.Feedback },
                onOpenAppInfo = { page = SettingsDetailPage.AppInfo },
                onRequestSwitchAccount = { account -> pendingSwitchAccount = account },
                onLogoutSavedAccount = onLogoutSavedAccount,
                onRequestCurrentAccountLogout = onShowLogoutConfirmation,
                onAddAccount = onAddAccount,
                onRequestClearCache = { showClearCacheConfirmation = true },
                onOpenAccountClosurePage = { showAccountClosure = true },
                onRequestCancelAccountClosure = { showCancelClosureConfirmation = true },
                onRefreshAccountStatus = onRefreshAccountStatus,
                onShowLogoutConfirmation = onShowLogoutConfirmation,
                onHideLogoutConfirmation = onHideLogoutConfirmation,
                onConfirmLogout = onConfirmLogout,
            )
        }
    }

    // Both buttons switch to account.id, one through onSwitchAccount and one through
    // onLogoutAndSwitchAccount. Dismissing outside the buttons only closes the dialog. Each button
    // clears pendingSwitchAccount before calling out.
    pendingSwitchAccount?.let { account ->
        AlertDialog(
            onDismissRequest = { pendingSwitchAccount = null },
            title = switchAccountTitle,
            text = { Text(account.primaryIdentifier, color = SecondaryText) },
            confirmButton = {
                TextButton(onClick = {
                    pendingSwitchAccount = null
                    onSwitchAccount(account.id)
                }) { Text("切换") }
            },
            dismissButton = {
                TextButton(onClick = {
                    pendingSwitchAccount = null
                    onLogoutAndSwitchAccount(account.id)
                }) { Text("退出并切换") }
            },
        )
    }
    // Confirming closes the dialog, then calls onClearLocalCache; cancel or dismiss only closes
    // it.
    if (showClearCacheConfirmation) {
        AlertDialog(
            onDismissRequest = { showClearCacheConfirmation = false },
            title = clearSessionCacheTitle,
            confirmButton = {
                TextButton(onClick = {
                    showClearCacheConfirmation = false
                    onClearLocalCache()
                }) { Text("清理") }
            },
            dismissButton = { TextButton(onClick = { showClearCacheConfirmation = false }) { Text("取消") } },
        )
    }
    // Confirming closes the dialog, then calls onCancelAccountClosure; the 返回 button and dismiss
    // only close it.
    if (showCancelClosureConfirmation) {
        AlertDialog(
            onDismissRequest = { showCancelClosureConfirmation = false },
            title = cancelDeletionTitle,
            text = cancelDeletionMessage,
            confirmButton = {
                TextButton(onClick = {
                    showCancelClosureConfirmation = false
                    onCancelAccountClosure()
                }) { Text("取消注销") }
            },
            dismissButton = { TextButton(onClick = { showCancelClosureConfirmation = false }) { Text("返回") } },
        )
    }
}
