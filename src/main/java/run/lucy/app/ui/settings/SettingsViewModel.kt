/*
 * Holds the settings screen's Compose-observable state and runs its network work: the brain
 * balance, the model usage records, and the account-closure flow of sending a code, submitting,
 * cancelling and refreshing status. Each operation launches on workScope, cancels the previous job
 * of its kind and writes results back into state fields whose setters are private. The four
 * account-closure calls share one job and one request state, so each returns early while that
 * state is not Idle and resets it to Idle in finally. currentState folds these fields and
 * caller-supplied values into one SettingsScreenState.
 */
package run.lucy.app.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import run.lucy.app.AppAppearancePreference
import run.lucy.app.AppLogoChoice
import run.lucy.app.AppTextSizePreference
import run.lucy.app.CephalonAccountClosedException
import run.lucy.app.CephalonBrainBalance
import run.lucy.app.CephalonClient
import run.lucy.app.CephalonModelUsageRecord
import run.lucy.app.CephalonSession
import run.lucy.app.CephalonUserStatus
import run.lucy.app.ChatMarkdownRenderStyle
import run.lucy.app.SavedCephalonAccount
import run.lucy.app.formattedBrainBalance
import run.lucy.app.userFacingAccountError

private const val AccountClosureVerificationCodeLength = 6

/**
 * Maps a balance failure to screen text, and the order of the branches matters. Message checks run
 * before type checks, so any error whose message contains "HTTP 401" or "HTTP 403" gets the
 * re-login text. For example, an IOException reading "HTTP 500" reaches the fourth branch, and
 * anything else falls through to userFacingAccountError.
 */
fun Throwable.userFacingBrainBalanceError(): String {
    // A null message becomes empty, so none of the contains checks match.
    val message = message ?: ""
    return when {
        message.contains("HTTP 401") || message.contains("HTTP 403") -> "登录状态已失效，请重新登录后查看脑力值。"
        this is UnknownHostException -> "网络不可用，请检查连接后重试。"
        this is SocketTimeoutException -> "脑力值请求超时，请稍后重试。"
        // UnknownHostException and SocketTimeoutException are IOExceptions too, so they are caught
        // by the branches above before this one.
        this is IOException && message.contains("HTTP ") -> "脑力值暂时无法获取，请稍后重试。"
        else -> userFacingAccountError()
    }
}

/**
 * When externalScope is given, all launched work runs there instead of in viewModelScope.
 */
internal class SettingsViewModel(
    private val externalScope: CoroutineScope? = null,
) : ViewModel() {
    /**
     * Every field below is backed by mutableStateOf, so Compose readers recompose when it changes,
     * and only this class writes them.
     */
    var isVisible by mutableStateOf(false)
        private set

    var balanceState by mutableStateOf(BrainBalanceState.Idle)
        private set
    /**
     * Keeps the last loaded balance while a reload runs or after it fails.
     */
    var brainBalance by mutableStateOf<CephalonBrainBalance?>(null)
        private set
    var balanceErrorMessage by mutableStateOf<String?>(null)
        private set
    var isBalanceExpanded by mutableStateOf(false)
        private set
    var modelUsageRecordsState by mutableStateOf(ModelUsageRecordsState.Idle)
        private set
    var modelUsageRecords by mutableStateOf<List<CephalonModelUsageRecord>>(emptyList())
        private set
    var modelUsageRecordsError by mutableStateOf<String?>(null)
        private set

    var isPhoneRevealed by mutableStateOf(false)
        private set
    var isAccountListPresented by mutableStateOf(false)
        private set
    var isLogoutConfirmationVisible by mutableStateOf(false)
        private set
    /**
     * The single gate for the account-closure calls: each one sets its own value inside its
     * coroutine and resets it to Idle in finally.
     */
    var accountClosureRequestState by mutableStateOf(AccountClosureRequestState.Idle)
        private set
    var accountClosureMessage by mutableStateOf<String?>(null)
        private set
    /**
     * Tells the screen whether accountClosureMessage is a progress or success note (false) or a
     * failure (true).
     */
    var accountClosureMessageIsError by mutableStateOf(false)
        private set

    /**
     * Each job holds the latest launch of its kind, so starting a new one cancels the one before
     * it.
     */
    private var balanceJob: Job? = null
    private var modelUsageRecordsJob: Job? = null
    private var accountClosureJob: Job? = null
    /**
     * A getter, so the choice between the two scopes is made on each launch.
     */
    private val workScope: CoroutineScope
        get() = externalScope ?: viewModelScope

    /**
     * A null session leaves everything untouched and the screen hidden. Otherwise it clears
     * transient UI and closure messages, then starts a balance refresh. isPhoneRevealed and the
     * previous brainBalance are kept as they were.
     */
    fun open(
        session: CephalonSession?,
    ) {
        session ?: return
        isLogoutConfirmationVisible = false
        isAccountListPresented = false
        isBalanceExpanded = false
        modelUsageRecordsState = ModelUsageRecordsState.Idle
        modelUsageRecords = emptyList()
        modelUsageRecordsError = null
        accountClosureRequestState = AccountClosureRequestState.Idle
        accountClosureMessage = null
        accountClosureMessageIsError = false
        isVisible = true
        refreshBalance(session)
    }

    /**
     * Cancels only the account-closure job; balance and usage-record jobs keep running and still
     * write their results. The cancelled job's finally also sets Idle, which agrees with the reset
     * here.
     */
    fun close() {
        isVisible = false
        isLogoutConfirmationVisible = false
        isAccountListPresented = false
        accountClosureJob?.cancel()
        accountClosureJob = null
        accountClosureRequestState = AccountClosureRequestState.Idle
        accountClosureMessage = null
        accountClosureMessageIsError = false
    }

    fun clearAccountClosureMessage() {
        accountClosureMessage = null
        accountClosureMessageIsError = false
    }

    /**
     * Returns early while another closure request is running. A missing session or blank phone
     * produces an error message instead of a request. On success, onCodeSent receives the server's
     * message.
     */
    fun sendAccountClosureCode(
        session: CephalonSession?,
        phone: String,
        areaCode: String,
        onCodeSent: (String) -> Unit,
    ) {
        if (accountClosureRequestState != AccountClosureRequestState.Idle) return
        val currentSession = session ?: run {
            accountClosureMessage = "登录后才能申请注销账号。"
            accountClosureMessageIsError = true
            return
        }
        if (phone.trim().isBlank()) {
            accountClosureMessage = "当前账号没有手机号，无法在 Android 发起注销。"
            accountClosureMessageIsError = true
            return
        }

        accountClosureJob?.cancel()
        accountClosureJob = workScope.launch {
            accountClosureRequestState = AccountClosureRequestState.SendingCode
            accountClosureMessage = "正在发送验证码"
            accountClosureMessageIsError = false
            try {
                val message = CephalonClient(currentSession.baseUrl).sendPhoneAccountClosureVerificationCode(
                    phone = phone.filter { it.isDigit() }.ifBlank { phone.trim() },
                    areaCode = areaCode,
                )
                accountClosureMessage = message
                accountClosureMessageIsError = false
                onCodeSent(message)
            } catch (error: Throwable) {
                // Rethrowing cancellation lets the job end as cancelled rather than showing an
                // error, and finally still resets the state.
                if (error is CancellationException) throw error
                accountClosureMessage = error.userFacingAccountError()
                accountClosureMessageIsError = true
            } finally {
                accountClosureRequestState = AccountClosureRequestState.Idle
            }
        }
    }

    /**
     * Checks the code locally before any request: after trimming it must be exactly 6 digits. "
     * 012345 " passes, while "12345" and "12a456" fail with a message. A successful reply replaces
     * the session's profile through onProfileUpdated.
     */
    fun submitAccountClosure(
        session: CephalonSession?,
        phone: String,
        areaCode: String,
        code: String,
        onProfileUpdated: (CephalonSession) -> Unit,
        onAccountClosed: () -> Unit,
    ) {
        if (accountClosureRequestState != AccountClosureRequestState.Idle) return
        val currentSession = session ?: run {
            accountClosureMessage = "登录后才能申请注销账号。"
            accountClosureMessageIsError = true
            return
        }
        val trimmedCode = code.trim()
        if (trimmedCode.length != 6 || !trimmedCode.all { it.isDigit() }) {
            accountClosureMessage = "请输入 6 位验证码。"
            accountClosureMessageIsError = true
            return
        }

        accountClosureJob?.cancel()
        accountClosureJob = workScope.launch {
            accountClosureRequestState = AccountClosureRequestState.Submitting
            accountClosureMessage = "正在提交注销申请"
            accountClosureMessageIsError = false
            try {
                val profile = CephalonClient(currentSession.baseUrl).requestAccountClosure(
                    phone = phone.filter { it.isDigit() }.ifBlank { phone.trim() },
                    code = trimmedCode,
                    accessToken = currentSession.accessToken,
                    tokenType = currentSession.tokenType,
                    areaCode = areaCode,
                )
                val updatedSession = currentSession.copy(profile = profile)
                // Uses the server's cooling-off summary when the profile carries one, otherwise a
                // fixed text.
                accountClosureMessage = profile.accountClosure?.coolingOffSummary ?: "账号已进入注销冷静期。"
                accountClosureMessageIsError = false
                onProfileUpdated(updatedSession)
            } catch (error: CephalonAccountClosedException) {
                accountClosureMessage = error.userFacingAccountError()
                accountClosureMessageIsError = true
                onAccountClosed()
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                accountClosureMessage = error.userFacingAccountError()
                accountClosureMessageIsError = true
            } finally {
                accountClosureRequestState = AccountClosureRequestState.Idle
            }
        }
    }

    /**
     * Same gate, job handling and error paths as submitAccountClosure, but it needs no phone or
     * code and always reports a fixed success text.
     */
    fun cancelAccountClosure(
        session: CephalonSession?,
        onProfileUpdated: (CephalonSession) -> Unit,
        onAccountClosed: () -> Unit,
    ) {
        if (accountClosureRequestState != AccountClosureRequestState.Idle) return
        val currentSession = session ?: run {
            accountClosureMessage = "登录后才能取消注销账号。"
            accountClosureMessageIsError = true
            return
        }

        accountClosureJob?.cancel()
        accountClosureJob = workScope.launch {
            accountClosureRequestState = AccountClosureRequestState.Cancelling
            accountClosureMessage = "正在取消注销"
            accountClosureMessageIsError = false
            try {
                val profile = CephalonClient(currentSession.baseUrl).cancelAccountClosure(
                    accessToken = currentSession.accessToken,
                    tokenType = currentSession.tokenType,
                )
                val updatedSession = currentSession.copy(profile = profile)
                accountClosureMessage = "账号注销已取消。"
                accountClosureMessageIsError = false
                onProfileUpdated(updatedSession)
            } catch (error: CephalonAccountClosedException) {
                accountClosureMessage = error.userFacingAccountError()
                accountClosureMessageIsError = true
                onAccountClosed()
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                accountClosureMessage = error.userFacingAccountError()
                accountClosureMessageIsError = true
            } finally {
                accountClosureRequestState = AccountClosureRequestState.Idle
            }
        }
    }

    /**
     * Unlike the other closure calls, a null session returns silently without setting a message.
     */
    fun refreshAccountStatus(
        session: CephalonSession?,
        onProfileUpdated: (CephalonSession) -> Unit,
        onAccountClosed: () -> Unit,
    ) {
        if (accountClosureRequestState != AccountClosureRequestState.Idle) return
        val currentSession = session ?: return
        accountClosureJob?.cancel()
        accountClosureJob = workScope.launch {
            accountClosureRequestState = AccountClosureRequestState.Refreshing
            accountClosureMessage = "正在刷新账号状态"
            accountClosureMessageIsError = false
            try {
                val profile = CephalonClient(currentSession.baseUrl).fetchProfile(
                    accessToken = currentSession.accessToken,
                    tokenType = currentSession.tokenType,
                )
                val updatedSession = currentSession.copy(profile = profile)
                // ToClose shows the cooling-off summary or a fallback, Closed asks the user to log
                // in again, and any other status shows a generic refreshed note. All three count
                // as success.
                accountClosureMessage = when (profile.userStatus) {
                    CephalonUserStatus.ToClose -> profile.accountClosure?.coolingOffSummary ?: "账号正在注销冷静期内。"
                    CephalonUserStatus.Closed -> "账号已注销，请重新登录。"
                    else -> "账号状态已刷新。"
                }
                accountClosureMessageIsError = false
                onProfileUpdated(updatedSession)
            } catch (error: CephalonAccountClosedException) {
                accountClosureMessage = error.userFacingAccountError()
                accountClosureMessageIsError = true
                onAccountClosed()
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                accountClosureMessage = error.userFacingAccountError()
                accountClosureMessageIsError = true
            } finally {
                accountClosureRequestState = AccountClosureRequestState.Idle
            }
        }
    }

    fun toggleBalanceExpanded() {
        isBalanceExpanded = !isBalanceExpanded
    }

    fun togglePhoneRevealed() {
        isPhoneRevealed = !isPhoneRevealed
    }

    fun toggleAccountList() {
        isAccountListPresented = !isAccountListPresented
    }

    fun showLogoutConfirmation() {
        isLogoutConfirmationVisible = true
    }

    fun hideLogoutConfirmation() {
        isLogoutConfirmationVisible = false
    }

    /**
     * Has no state gate, so every call restarts the fetch and only the newest result is written.
     * brainBalance is not cleared first; on failure the old value stays, but balanceText switches
     * to the failure text.
     */
    fun refreshBalance(
        session: CephalonSession,
    ) {
        balanceJob?.cancel()
        balanceJob = workScope.launch {
            balanceState = BrainBalanceState.Loading
            balanceErrorMessage = null
            try {
                // Balance is always read from the user center, not from the session's base URL.
                val balance = CephalonClient("https://prod.example/cephalon/user-center").fetchBrainBalance(
                    accessToken = session.accessToken,
                    tokenType = session.tokenType,
                )
                brainBalance = balance
                balanceState = BrainBalanceState.Loaded
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                balanceErrorMessage = error.userFacingBrainBalanceError()
                balanceState = BrainBalanceState.Failed
            }
        }
    }

    /**
     * While a load is in progress, repeat calls return early instead of restarting it, so the
     * cancel below only reaches a finished job. A failure clears the list and, unlike balance
     * errors, uses the general account error text.
     */
    fun loadModelUsageRecords(
        session: CephalonSession?,
    ) {
        val currentSession = session ?: return
        if (modelUsageRecordsState == ModelUsageRecordsState.Loading) return
        modelUsageRecordsJob?.cancel()
        modelUsageRecordsJob = workScope.launch {
            modelUsageRecordsState = ModelUsageRecordsState.Loading
            modelUsageRecordsError = null
            try {
                val records = CephalonClient("https://prod.example/cephalon/user-center").fetchModelUsageRecords(
                    accessToken = currentSession.accessToken,
                    tokenType = currentSession.tokenType,
                )
                modelUsageRecords = records
                modelUsageRecordsState = ModelUsageRecordsState.Loaded
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                modelUsageRecords = emptyList()
                modelUsageRecordsState = ModelUsageRecordsState.Failed
                modelUsageRecordsError = error.userFacingAccountError()
            }
        }
    }

    /**
     * Builds one immutable snapshot from the view model's fields plus caller-supplied values;
     * calling it changes nothing. With no session, the profile fields fall back to fixed display
     * text and Active status. aboutAppVersion defaults to whatever appVersion was passed.
     */
    fun currentState(
        session: CephalonSession?,
        archivedThreadCount: Int = 0,
        archivedThreads: List<SettingsArchivedThreadItem> = emptyList(),
        savedAccounts: List<SavedCephalonAccount> = emptyList(),
        appearancePreference: AppAppearancePreference = AppAppearancePreference.System,
        appLogoChoice: AppLogoChoice = AppLogoChoice.Primary,
        appTextSizePreference: AppTextSizePreference = AppTextSizePreference.Standard,
        chatMarkdownRenderStyle: ChatMarkdownRenderStyle = ChatMarkdownRenderStyle.LucyChat,
        appearanceSummary: String = "跟随系统 · 标准 · 舒适",
        appVersion: String = "",
        aboutAppVersion: String = appVersion,
        buildTimestamp: String = "",
        bundleId: String = "",
        localCacheSize: String = "0 bytes",
    ): SettingsScreenState {
        val profile = session?.profile
        return SettingsScreenState(
            displayName = profile?.displayName ?: "Lucy 用户",
            secondaryIdentifier = profile?.publicContactSummary ?: "端脑云账户",
            phone = profile?.phone?.takeIf { it.isNotBlank() },
            userStatus = profile?.userStatus ?: CephalonUserStatus.Active,
            accountClosureSummary = profile?.takeIf { item ->
                item.userStatus == CephalonUserStatus.ToClose
            }?.accountClosure?.coolingOffSummary,
            accountClosureRequestState = accountClosureRequestState,
            accountClosureMessage = accountClosureMessage,
            accountClosureMessageIsError = accountClosureMessageIsError,
            balanceState = balanceState,
            balanceText = when (balanceState) {
                // Idle counts as loading, because open starts a refresh right away.
                BrainBalanceState.Idle, BrainBalanceState.Loading -> "加载中"
                // A Loaded state with no balance object shows the formatted form of "0".
                BrainBalanceState.Loaded -> formattedBrainBalance(brainBalance?.visibleBalance ?: "0")
                BrainBalanceState.Failed -> "获取失败"
            },
            balanceErrorMessage = balanceErrorMessage,
            permanentBalance = formattedBrainBalance(brainBalance?.permanentBalance ?: "0"),
            giftBalance = formattedBrainBalance(brainBalance?.giftBalance ?: "0"),
            giftValidityItems = brainBalance?.giftValidityItems ?: emptyList(),
            isBalanceExpanded = isBalanceExpanded,
            modelUsageRecordsState = modelUsageRecordsState,
            modelUsageRecords = modelUsageRecords,
            modelUsageRecordsError = modelUsageRecordsError,
            isPhoneRevealed = isPhoneRevealed,
            isAccountListPresented = isAccountListPresented,
            savedAccounts = savedAccounts,
            isLogoutConfirmationVisible = isLogoutConfirmationVisible,
            archivedThreadCount = archivedThreadCount,
            archivedThreads = archivedThreads,
            appearancePreference = appearancePreference,
            appLogoChoice = appLogoChoice,
            appTextSizePreference = appTextSizePreference,
            chatMarkdownRenderStyle = chatMarkdownRenderStyle,
            appearanceSummary = appearanceSummary,
            appVersion = appVersion,
            aboutAppVersion = aboutAppVersion,
            buildTimestamp = buildTimestamp,
            bundleId = bundleId,
            localCacheSize = localCacheSize,
        )
    }
}
