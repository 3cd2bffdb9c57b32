package run.lucy.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private const val CLOUD_ADOPTION_DEVICE_LIST_ATTEMPTS = 4

private const val CLOUD_ADOPTION_POLL_INTERVAL_MS = 2_000L

private const val CLOUD_ADOPTION_TIMEOUT_MS = 90_000L

internal fun MainActivity.completeAuthentication(nextSession: CephalonSession) {
    val previousUserId = session?.profile?.userId?.trim().orEmpty()
    val nextUserId = nextSession.profile.userId.trim()
    // The full runtime reset runs only when a different user was signed in; a first sign-in or the
    // same user again only clears the account device list.
    if (previousUserId.isNotEmpty() && previousUserId != nextUserId) {
        resetRuntimeForAccountChange()
    } else {
        accountDeviceRefreshJob?.cancel()
        accountDeviceRefreshJob = null
        // Bumping the generation marks any device refresh started for the earlier session as
        // belonging to an older generation.
        accountDeviceRefreshGeneration += 1
        accountDevices = emptyList()
        accountDevicesLoading = false
        accountDevicesError = null
    }
    sessionStore.save(nextSession)
    session = nextSession
    setClaimedDevicePresenceStatus(ClaimedDevicePresenceStatus.Unknown)
    loginInitialStatus = null
    addAccountAuthVisible = false
    sanitizePersistedDeviceStateForSession(nextSession)
    reloadChatThreadCacheForCurrentScope()
    if (settingsState.isVisible) {
        settingsState.refreshBalance(nextSession)
    }
    render()
    reconcileClaimedDeviceAfterAuthentication(nextSession)
    restartClaimedDevicePresenceMonitoring(false)
    prepareCephalonModelAccessAfterAuthentication(nextSession)
}

internal fun MainActivity.checkPhoneRegisteredFromAuth(
    phone: String,
    setBusy: (Boolean) -> Unit,
    setStatus: (String?, Boolean) -> Unit,
    onResult: (Boolean) -> Unit,
) {
    loginJob?.cancel()
    loginJob = activityScope.launch {
        // Captured so later steps can tell whether a newer login request has replaced this job.
        val currentJob = coroutineContext[Job]
        setBusy(true)
        setStatus("正在检查手机号", false)
        try {
            val client = CephalonClient("https://prod.unicorn.org.cn/cephalon/user-center")
            val registered = client.isPhoneRegistered(normalizedLoginPhone(phone))
            // A cancelled job may still reach this point, so only the job that is still current
            // may report its result; a superseded check stays silent.
            if (loginJob === currentJob) {
                setBusy(false)
                setStatus(null, false)
                loginJob = null
                onResult(registered)
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that replacing a job never shows an error message to the
            // user.
            throw error
        } catch (error: Throwable) {
            if (loginJob === currentJob) {
                setStatus(userFacingAccountError(error), true)
            }
        } finally {
            // Only a job that is still the current login job may clear the busy state.
            if (loginJob === currentJob) {
                setBusy(false)
                loginJob = null
            }
        }
    }
}

internal fun MainActivity.requestPhoneLoginCode(
    phone: String,
    areaCode: String,
    captchaSolution: CephalonCaptchaSolution?,
    setBusy: (Boolean) -> Unit,
    setStatus: (String?, Boolean) -> Unit,
    onCaptchaRequired: (CephalonClickCaptchaChallenge) -> Unit,
    onCodeSent: (String) -> Unit,
) {
    loginJob?.cancel()
    loginJob = activityScope.launch {
        setBusy(true)
        setStatus("正在发送验证码", false)
        try {
        try {
            val client = CephalonClient("https://prod.unicorn.org.cn/cephalon/user-center")
            val message = client.sendPhoneLoginVerificationCode(
                phone = normalizedLoginPhone(phone),
                areaCode = areaCode,
                captchaSolution = captchaSolution,
            )
            onCodeSent(message)
        } catch (error: Throwable) {
            // The captcha flow runs only on a first attempt without a solution; if a request that
            // already carried a solution fails, the error is shown instead of fetching another
            // captcha.
            if (captchaSolution != null || !requiresCephalonCaptcha(error)) {
                setStatus(userFacingAccountError(error), true)
                return@launch
            }
            // The server wants a click captcha first: fetch one and hand it to the caller.
            val client = CephalonClient("https://prod.unicorn.org.cn/cephalon/user-center")
            // Fetch errors are shown as status text rather than thrown, so the outer finally still
            // clears the busy state.
            runCatching { client.fetchClickCaptchaChallenge() }
                .onSuccess(onCaptchaRequired)
                .onFailure { setStatus(userFacingAccountError(it), true) }
        }
        } finally {
            setBusy(false)
        }
    }
}
