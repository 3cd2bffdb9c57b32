/*
 * Holds, in one immutable data class, every value the settings view shows: profile identity,
 * account closure progress, balance and gift details, model usage records, saved accounts,
 * archived threads, appearance choices and build details. As a data class, equality and copy()
 * cover all fields, so changing any single field gives a state unequal to the old one.
 */
package run.lucy.app.ui.settings

import run.lucy.app.AppAppearancePreference
import run.lucy.app.AppLogoChoice
import run.lucy.app.AppTextSizePreference
import run.lucy.app.CephalonGiftValidityItem
import run.lucy.app.CephalonModelUsageRecord
import run.lucy.app.CephalonUserStatus
import run.lucy.app.ChatMarkdownRenderStyle
import run.lucy.app.SavedCephalonAccount

/**
 * Several fields pair a state value with its data and error text, such as balanceState with
 * balanceText and balanceErrorMessage. Nothing here ties them together, and archivedThreadCount is
 * stored apart from archivedThreads, so whoever builds this must keep them in step.
 */
internal data class SettingsScreenState(
    val displayName: String,
    val secondaryIdentifier: String,
    val phone: String?,
    val userStatus: CephalonUserStatus,
    val accountClosureSummary: String?,
    val accountClosureRequestState: AccountClosureRequestState,
    val accountClosureMessage: String?,
    val accountClosureMessageIsError: Boolean,
    val balanceState: BrainBalanceState,
    val balanceText: String,
    val balanceErrorMessage: String?,
    val permanentBalance: String,
    val giftBalance: String,
    val giftValidityItems: List<CephalonGiftValidityItem>,
    val isBalanceExpanded: Boolean,
    val modelUsageRecordsState: ModelUsageRecordsState,
    val modelUsageRecords: List<CephalonModelUsageRecord>,
    val modelUsageRecordsError: String?,
    val isPhoneRevealed: Boolean,
    val isAccountListPresented: Boolean,
    val savedAccounts: List<SavedCephalonAccount>,
    val isLogoutConfirmationVisible: Boolean,
    val archivedThreadCount: Int,
    val archivedThreads: List<SettingsArchivedThreadItem>,
    val appearancePreference: AppAppearancePreference,
    val appLogoChoice: AppLogoChoice,
    val appTextSizePreference: AppTextSizePreference,
    val chatMarkdownRenderStyle: ChatMarkdownRenderStyle,
    val appearanceSummary: String,
    val appVersion: String,
    val aboutAppVersion: String,
    val buildTimestamp: String,
    val bundleId: String,
    val localCacheSize: String,
)
