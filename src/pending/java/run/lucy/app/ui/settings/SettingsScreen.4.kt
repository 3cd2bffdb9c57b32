/*
 * Builds the settings screen by placing a scale value into the composition and then handing the
 * state and every callback to SettingsScreenContent. SettingsScreen keeps no state of its own, so
 * data flows in one direction. The caller supplies SettingsScreenState, and user actions leave
 * through the callbacks, which the caller turns into new state. The only thing added along the way
 * is the icon scale, which composables under the provider read from LocalSettingsIconScale.
 */
package run.lucy.app.ui.settings

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import run.lucy.app.AppAppearancePreference
import run.lucy.app.AppLogoChoice
import run.lucy.app.AppTextSizePreference
import run.lucy.app.ChatMarkdownRenderStyle
import run.lucy.app.FeedbackImageDraft

// Scale applied to settings icons, following the chosen app text size.
private val LocalSettingsIconScale: ProvidableCompositionLocal<Float> = staticCompositionLocalOf { 1f }

/**
 * Every action is a hoisted callback, so the screen has no defaults and needs all of them. Some
 * parameters also take function arguments, such as those of onAppLogoSelected,
 * onSendAccountClosureCode, onPrepareFeedbackImages and onSubmitFeedback. The caller's handler can
 * use these functions to send results or progress back to the UI that started the action.
 */
@Composable
fun SettingsScreen(
    state: SettingsScreenState,
    onClose: () -> Unit,
    onOpenRecharge: () -> Unit,
    onToggleBalanceExpanded: () -> Unit,
    onRefreshBalance: () -> Unit,
    onLoadModelUsageRecords: () -> Unit,
    onTogglePhoneRevealed: () -> Unit,
    onToggleAccountList: () -> Unit,
    onClearAccountClosureMessage: () -> Unit,
    onSendAccountClosureCode: (String, String, (String) -> Unit) -> Unit,
    onSubmitAccountClosure: (String, String, String) -> Unit,
    onCancelAccountClosure: () -> Unit,
    onRefreshAccountStatus: () -> Unit,
    onRestoreArchivedThread: (String) -> Unit,
    onDeleteArchivedThread: (String) -> Unit,
    onAppearancePreferenceSelected: (AppAppearancePreference) -> Unit,
    onAppLogoSelected: (AppLogoChoice, (String, Boolean) -> Unit) -> Unit,
    onAppTextSizeSelected: (AppTextSizePreference) -> Unit,
    onChatMarkdownRenderStyleSelected: (ChatMarkdownRenderStyle) -> Unit,
    onShowLogoutConfirmation: () -> Unit,
    onHideLogoutConfirmation: () -> Unit,
    onConfirmLogout: () -> Unit,
    onLogoutAndSwitchAccount: (String) -> Unit,
    onLogoutSavedAccount: (String) -> Unit,
    onClearLocalCache: () -> Unit,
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
    onSwitchAccount: (String) -> Unit,
    onAddAccount: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // LocalSettingsIconScale is a static composition local, so a change to the text size
    // preference recomposes the whole subtree inside this provider, not only the places that read
    // it. For example, a preference whose scaleFactor is 1.2 lets icons read 1.2 in place of the
    // default of 1f, which applies only outside this provider.
    CompositionLocalProvider(
        LocalSettingsIconScale provides state.appTextSizePreference.scaleFactor,
    ) {
        // Arguments are passed by name, so their order here does not matter. Each callback is
        // forwarded exactly as it was received.
        SettingsScreenContent(
            state = state,
            modifier = modifier,
            onRestoreArchivedThread = onRestoreArchivedThread,
            onDeleteArchivedThread = onDeleteArchivedThread,
            onAppearancePreferenceSelected = onAppearancePreferenceSelected,
            onAppLogoSelected = onAppLogoSelected,
            onAppTextSizeSelected = onAppTextSizeSelected,
            onChatMarkdownRenderStyleSelected = onChatMarkdownRenderStyleSelected,
            onPrepareFeedbackImages = onPrepareFeedbackImages,
            onSubmitFeedback = onSubmitFeedback,
            onLoadModelUsageRecords = onLoadModelUsageRecords,
            onClose = onClose,
            onToggleAccountList = onToggleAccountList,
            onToggleBalanceExpanded = onToggleBalanceExpanded,
            onRefreshBalance = onRefreshBalance,
            onOpenRecharge = onOpenRecharge,
            onLogoutSavedAccount = onLogoutSavedAccount,
            onConfirmLogout = onConfirmLogout,
            onAddAccount = onAddAccount,
            onClearAccountClosureMessage = onClearAccountClosureMessage,
            onRefreshAccountStatus = onRefreshAccountStatus,
            onShowLogoutConfirmation = onShowLogoutConfirmation,
            onHideLogoutConfirmation = onHideLogoutConfirmation,
            onSendAccountClosureCode = onSendAccountClosureCode,
            onSubmitAccountClosure = onSubmitAccountClosure,
            onClearLocalCache = onClearLocalCache,
            onSwitchAccount = onSwitchAccount,
            onLogoutAndSwitchAccount = onLogoutAndSwitchAccount,
            onCancelAccountClosure = onCancelAccountClosure,
        )
    }
}
