/*
 * Runs MainActivity's sign-in, registration and verification-code flows, plus the device-list
 * lookups and edits that follow binding. Each login or code request cancels the current loginJob
 * and launches a new coroutine on activityScope, reporting progress through the caller's setBusy
 * and setStatus callbacks. Every successful login or registration goes through
 * completeAuthentication, which persists the session, clears account-scoped device state, renders,
 * and restarts device presence and model-access work. Code requests that the server rejects for a
 * missing captcha fetch a click-captcha challenge when the caller supplied no solution. The device
 * helpers read and write the shared accountDevices list and claimedDevice, and save changes
 * through sessionStore.
 */
@file:JvmName("MainActivityAuthDeviceBindingKt")
@file:JvmMultifileClass

package run.lucy.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import android.widget.Toast
import java.io.IOException
import kotlinx.coroutines.delay
import run.lucy.app.ui.device.DeviceAccountRowState

private const val CLOUD_ADOPTION_DEVICE_LIST_ATTEMPTS = 4

private const val CLOUD_ADOPTION_POLL_INTERVAL_MS = 2_000L

private const val CLOUD_ADOPTION_TIMEOUT_MS = 90_000L

/**
 * Signing in as a different user id resets the whole runtime. Re-authenticating as the same user,
 * or with no previous user id, only drops the cached device list. Example: a previous id of " u1 "
 * trims to "u1", so a new session for "u1" takes the lighter else branch.
 */
internal fun MainActivity.completeAuthentication(nextSession: CephalonSession) {
    val previousUserId = session?.profile?.userId?.trim().orEmpty()
    val nextUserId = nextSession.profile.userId.trim()
    if (previousUserId.isNotEmpty() && previousUserId != nextUserId) {
        resetRuntimeForAccountChange()
    } else {
        // Cancels any device-list refresh still running and advances the refresh generation
        // counter before emptying the list and its loading and error flags.
        accountDeviceRefreshJob?.cancel()
        accountDeviceRefreshJob = null
        accountDeviceRefreshGeneration += 1
        accountDevices = emptyList()
        accountDevicesLoading = false
        accountDevicesError = null
    }
    // The new session is saved to sessionStore and then made current, and presence goes back to
    // Unknown until monitoring restarts at the end of this method.
    sessionStore.save(nextSession)
    session = nextSession
    setClaimedDevicePresenceStatus(ClaimedDevicePresenceStatus.Unknown)
    loginInitialStatus = null
    addAccountAuthVisible = false
    // Persisted device state is sanitized against the new session before the chat thread cache for
    // the current scope is reloaded.
    sanitizePersistedDeviceStateForSession(nextSession)
    reloadChatThreadCacheForCurrentScope()
    // The balance is refreshed only while the settings panel is visible.
    if (settingsState.isVisible) {
        settingsState.refreshBalance(nextSession)
    }
    // render() runs before device reconciliation, presence monitoring and model-access
    // preparation, so the screen shows the new session before that follow-up work starts.
    render()
    reconcileClaimedDeviceAfterAuthentication(nextSession)
    restartClaimedDevicePresenceMonitoring(false)
    prepareCephalonModelAccessAfterAuthentication(nextSession)
}

/**
 * Unlike the other flows here, this one compares loginJob with its own Job, so only the latest
 * request delivers onResult or an error status, and it resets loginJob to null when it finishes.
 */
internal fun MainActivity.checkPhoneRegisteredFromAuth(
    phone: String,
    setBusy: (Boolean) -> Unit,
    setStatus: (String, Boolean) -> Unit,
    onResult: (Boolean) -> Unit,
) {
    loginJob?.cancel()
    loginJob = activityScope.launch {
        // Captured so the checks below can tell whether a newer call has since replaced this
        // coroutine in loginJob.
        val currentJob = coroutineContext[Job]
        setBusy(true)
        setStatus("正在检查手机号", false)
        try {
            val client = CephalonClient("https://accounts.example/cephalon/user-center")
            val registered = client.isPhoneRegistered(normalizedLoginPhone(phone))
            // A superseded job drops its result silently. The current job clears busy and status
            // before it hands the boolean to onResult.
            if (loginJob === currentJob) {
                setBusy(false)
                setStatus("", false)
                loginJob = null
                onResult(registered)
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so a cancelled job ends instead of being reported as an
            // error.
            throw error
        } catch (error: Throwable) {
            if (loginJob === currentJob) {
                setStatus(error.userFacingAccountError(), true)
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

/**
 * Sends a login verification code. If sending fails because a captcha is required and no
 * captchaSolution was given, a click-captcha challenge is fetched and passed to onCaptchaRequired
 * instead of showing an error.
 */
internal fun MainActivity.requestPhoneLoginCode(
    phone: String,
    areaCode: String,
    captchaSolution: CephalonCaptchaSolution?,
    setBusy: (Boolean) -> Unit,
    setStatus: (String, Boolean) -> Unit,
    onCaptchaRequired: (CephalonClickCaptchaChallenge) -> Unit,
    onCodeSent: (String) -> Unit,
) {
    loginJob?.cancel()
    loginJob = activityScope.launch {
        setBusy(true)
        setStatus("正在发送验证码", false)
        try {
        try {
            val client = CephalonClient("https://accounts.example/cephalon/user-center")
            val message = client.sendPhoneLoginVerificationCode(
                phone = normalizedLoginPhone(phone),
                areaCode = areaCode,
                captchaSolution = captchaSolution,
            )
            onCodeSent(message)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // Example: a captcha-required error with captchaSolution null goes on to fetch a
            // challenge. The same error after a solution was already supplied is shown as a status
            // error, so this flow never loops on captchas.
            if (captchaSolution != null || !error.requiresCephalonCaptcha()) {
                setStatus(error.userFacingAccountError(), true)
                return@launch
            }
            // The server wants a click captcha first: fetch one and hand it to the caller.
            val client = CephalonClient("https://accounts.example/cephalon/user-center")
            runCatching { client.fetchClickCaptchaChallenge() }
                .onSuccess(onCaptchaRequired)
                .onFailure { setStatus(it.userFacingAccountError(), true) }
        }
        } finally {
            // isActive is false once a newer request has cancelled this job, so the busy flag is
            // then left to that newer job.
            if (isActive) setBusy(false)
        }
    }
}

// This file holds part of the MainActivity login helpers. It covers starting
// phone-register code requests and the phone code and password login flows,
// which run on the activity scope and report progress through callbacks.

internal fun MainActivity.requestPhoneRegisterCode(
    phone: String,
    areaCode: String,
    captchaSolution: CephalonCaptchaSolution?,
    setBusy: (Boolean) -> Unit,
    setStatus: (String, Boolean) -> Unit,
    onCaptchaRequired: (CephalonClickCaptchaChallenge) -> Unit,
    onCodeSent: (String) -> Unit
) {
    // Works like requestPhoneLoginCode but asks for a registration code, and onCodeSent receives
    // whatever string the client returns.
    loginJob?.cancel()
    loginJob = activityScope.launch {
        setBusy(true)
        setStatus("正在发送验证码", false)
        try {
            val client = CephalonClient("https://accounts.example/cephalon/user-center")
            val maskedPhone = client.sendPhoneRegisterVerificationCode(
                phone = normalizedLoginPhone(phone),
                areaCode = areaCode,
                captchaSolution = captchaSolution
            )
            onCodeSent(maskedPhone)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            if (captchaSolution != null || !error.requiresCephalonCaptcha()) {
                setStatus(error.userFacingAccountError(), true)
                return@launch
            }
            // No captcha was solved yet: fetch a challenge for the user to solve.
            runCatching {
                CephalonClient("https://accounts.example/cephalon/user-center").fetchClickCaptchaChallenge()
            }.onSuccess(onCaptchaRequired).onFailure {
                setStatus(it.userFacingAccountError(), true)
            }
        } finally {
            // Runs on success, error and cancellation; the busy state is cleared unless a newer
            // request cancelled this job, including after the early return from the catch block.
            if (isActive) setBusy(false)
        }
    }
}

/**
 * Only the phone is normalized; the code and area code are passed as given. On success
 * completeAuthentication runs inside this coroutine, before the finally block clears busy.
 */
internal fun MainActivity.submitPhoneCodeLogin(
    phone: String,
    areaCode: String,
    code: String,
    setBusy: (Boolean) -> Unit,
    setStatus: (String, Boolean) -> Unit
) {
    loginJob?.cancel()
    loginJob = activityScope.launch {
        setBusy(true)
        setStatus("正在登录账号", false)
        try {
            val nextSession = CephalonClient("https://accounts.example/cephalon/user-center").loginWithPhoneCode(
                phone = normalizedLoginPhone(phone),
                verificationCode = code,
                areaCode = areaCode
            )
            completeAuthentication(nextSession)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            setStatus(error.userFacingAccountError(), true)
        } finally {
            if (isActive) setBusy(false)
        }
    }
}

/**
 * Follows the same path as the code login but authenticates with a password.
 */
internal fun MainActivity.submitPhoneLogin(
    phone: String,
    areaCode: String,
    password: String,
    setBusy: (Boolean) -> Unit,
    setStatus: (String, Boolean) -> Unit
) {
    loginJob?.cancel()
    loginJob = activityScope.launch {
        setBusy(true)
        setStatus("正在登录账号", false)
        try {
            val nextSession = CephalonClient("https://accounts.example/cephalon/user-center").loginWithPhonePassword(
                phone = normalizedLoginPhone(phone),
                password = password,
                areaCode = areaCode
            )
            completeAuthentication(nextSession)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            setStatus(error.userFacingAccountError(), true)
        } finally {
            if (isActive) setBusy(false)
        }
    }
}

/**
 * runCatching also catches CancellationException, so onFailure rethrows it to let cancellation
 * propagate, and every other failure becomes a status error.
 */
fun MainActivity.submitPhoneRegister(
    phone: String,
    areaCode: String,
    password: String,
    confirmPassword: String,
    code: String,
    setBusy: (Boolean) -> Unit,
    setStatus: (String, Boolean) -> Unit
) {
    loginJob?.cancel()
    loginJob = activityScope.launch {
        setBusy(true)
        setStatus("正在注册账号", false)
        try {
            runCatching {
                val client = CephalonClient("https://accounts.example/cephalon/user-center")
                // The arguments are positional: phone, password, confirmPassword, code, then
                // areaCode, so reordering the client's parameters would silently mismatch them.
                val session = client.registerWithPhonePassword(
                    normalizedLoginPhone(phone),
                    password,
                    confirmPassword,
                    code,
                    areaCode
                )
                completeAuthentication(session)
            }.onFailure {
                if (it is CancellationException) throw it
                setStatus(it.userFacingAccountError(), true)
            }
        } finally {
            // Runs in finally so the busy state is cleared on success and on failure, but not when a
            // newer submission cancels this job.
            if (isActive) setBusy(false)
        }
    }
}

/**
 * The email is normalized with normalizedLoginEmail before the password login, and failures are
 * handled as in submitPhoneRegister.
 */
fun MainActivity.submitEmailLogin(
    email: String,
    password: String,
    setBusy: (Boolean) -> Unit,
    setStatus: (String, Boolean) -> Unit
) {
    loginJob?.cancel()
    loginJob = activityScope.launch {
        setBusy(true)
        setStatus("正在登录账号", false)
        try {
            runCatching {
                val client = CephalonClient("https://accounts.example/cephalon/user-center")
                val session = client.loginWithEmailPassword(normalizedLoginEmail(email), password)
                completeAuthentication(session)
            }.onFailure {
                if (it is CancellationException) throw it
                setStatus(it.userFacingAccountError(), true)
            }
        } finally {
            if (isActive) setBusy(false)
        }
    }
}

/**
 * This is the email version of the captcha-aware code request. It takes no area code, and the
 * captcha fallback lives inside runCatching's onFailure.
 */
fun MainActivity.requestEmailRegisterCode(
    email: String,
    captchaSolution: CephalonCaptchaSolution?,
    setBusy: (Boolean) -> Unit,
    setStatus: (String, Boolean) -> Unit,
    onCaptchaRequired: (CephalonClickCaptchaChallenge) -> Unit,
    onCodeSent: (String) -> Unit
) {
    loginJob?.cancel()
    loginJob = activityScope.launch {
        setBusy(true)
        setStatus("正在发送验证码", false)
        try {
            runCatching {
                val sentTo = CephalonClient("https://accounts.example/cephalon/user-center")
                    .sendEmailRegisterVerificationCode(
                        normalizedLoginEmail(email),
                        captchaSolution
                    )
                onCodeSent(sentTo)
            }.onFailure { error ->
                if (error is CancellationException) throw error
                // A captcha is only fetched when none was solved yet and the server asks for one.
                if (captchaSolution == null && error.requiresCephalonCaptcha()) {
                    runCatching {
                        CephalonClient("https://accounts.example/cephalon/user-center")
                            .fetchClickCaptchaChallenge()
                    }
                        .onSuccess(onCaptchaRequired)
                        .onFailure { setStatus(it.userFacingAccountError(), true) }
                } else {
                    setStatus(error.userFacingAccountError(), true)
                }
            }
        } finally {
            if (isActive) setBusy(false)
        }
    }
}

/**
 * Fetches a fresh click-captcha challenge and clears the status only after onCaptchaRequired has
 * accepted it; a failed fetch leaves an error status instead.
 */
fun MainActivity.refreshCaptchaChallengeFromAuth(
  setBusy: (Boolean) -> Unit,
  setStatus: (String, Boolean) -> Unit,
  onCaptchaRequired: (CephalonClickCaptchaChallenge) -> Unit,
) {
  loginJob?.cancel()
  loginJob = activityScope.launch {
    setBusy(true)
    setStatus("正在刷新人机验证", false)
    try {
      val client = CephalonClient("https://accounts.example/cephalon/user-center")
      val challenge = client.fetchClickCaptchaChallenge()
      onCaptchaRequired(challenge)
      setStatus("", false)
    } catch (throwable: CancellationException) {
      throw throwable
    } catch (throwable: Throwable) {
      setStatus(throwable.userFacingAccountError(), true)
    } finally {
      // Runs on success and failure; a job cancelled by a newer request leaves the busy indicator
      // to that request.
      if (isActive) setBusy(false)
    }
  }
}

/**
 * Registers with email, password and code, then signs in through completeAuthentication.
 */
fun MainActivity.submitEmailRegister(
  email: String,
  password: String,
  code: String,
  setBusy: (Boolean) -> Unit,
  setStatus: (String, Boolean) -> Unit,
) {
  loginJob?.cancel()
  loginJob = activityScope.launch {
    setBusy(true)
    setStatus("正在注册账号", false)
    try {
      val client = CephalonClient("https://accounts.example/cephalon/user-center")
      val normalizedEmail = normalizedLoginEmail(email)
      val session = client.registerWithEmailPassword(normalizedEmail, password, code)
      completeAuthentication(session)
    } catch (throwable: CancellationException) {
      throw throwable
    } catch (throwable: Throwable) {
      setStatus(throwable.userFacingAccountError(), true)
    } finally {
      if (isActive) setBusy(false)
    }
  }
}

// Device binding helpers that work on the account device list: refreshing it to find the
// cloud-adopted device, matching a device by id, saving the claimed device's name or Wi-Fi
// recovery secret, and unbinding a device.
internal suspend fun MainActivity.refreshAndFindCloudAdoptedDevice(
    client: UserCenterDeviceClient,
    accountId: String,
    deviceId: String,
): RegisteredLucyDevice {
    // Polls the account device list up to four times, publishing each fetched list to
    // accountDevices, and returns the first entry matching deviceId by any of its ids. It waits 2
    // s between attempts but not after the last, so a miss costs three waits, about 6 s plus
    // request time, before the IOException.
    repeat(4) { attempt ->
        val tree = client.listCurrentUserDevices(accountId)
        accountDevices = tree
        accountDevicesLoading = false
        accountDevicesError = null
        val found = tree.firstOrNull { it.matchesCloudAdoptedDeviceId(deviceId) }
        if (found != null) {
            return found
        }
        if (attempt + 1 < 4) {
            delay(2000L)
        }
    }
    throw IOException(
        "端脑云设备已完成云端接入，但账号设备列表暂未返回该设备。请稍后刷新设备列表。",
    )
}

/**
 * A blank deviceId never matches. The trimmed id is compared with deviceId as stored and with
 * channelDeviceId, cdi and mediaDeviceId after trimming, and a null id simply fails its
 * comparison. Example: " abc " matches an entry whose channelDeviceId is "abc".
 */
private fun RegisteredLucyDevice.matchesCloudAdoptedDeviceId(deviceId: String): Boolean {
    val expected = deviceId.trim().ifEmpty { return false }
    return this.deviceId == expected ||
        channelDeviceId?.trim() == expected ||
        cdi?.trim() == expected ||
        mediaDeviceId?.trim() == expected
}

/**
 * Does nothing without a claimed device or with a blank name. Otherwise it stores the trimmed name
 * as customDisplayName, persists it, syncs the chat context and chrome, and confirms with a toast.
 */
fun MainActivity.saveClaimedDeviceNameFromDeviceSheet(name: String) {
    val device = claimedDevice ?: return
    val trimmed = name.trim()
    if (trimmed.isBlank()) return
    val updated = device.copy(customDisplayName = trimmed)
    claimedDevice = updated
    sessionStore.saveClaimedDevice(updated)
    syncChatRuntimeContext()
    refreshComposeChrome()
    Toast.makeText(this, "已保存设备名称", Toast.LENGTH_SHORT).show()
}

/**
 * A blank secret is ignored, and so is one equal to the stored secret, so an unchanged value
 * causes no save or refresh. Unlike the name save, this shows no toast.
 */
fun MainActivity.saveWiFiRecoverySecretFromDeviceSheet(secret: String) {
    val device = claimedDevice ?: return
    val trimmed = secret.trim().ifEmpty { null } ?: return
    if (device.wifiRecoverySecret == trimmed) return
    val updated = device.withWiFiRecoverySecret(trimmed)
    claimedDevice = updated
    sessionStore.saveClaimedDevice(updated)
    syncChatRuntimeContext()
    refreshComposeChrome()
}

/**
 * Checks for a session, a routing context whose base URL passes isTrustedUserCenter, and a row id
 * still present in accountDevices before launching. Each failed check sets an error status and
 * returns without touching busy state.
 */
fun MainActivity.unbindClaimedDeviceFromDeviceSheet(
    device: DeviceAccountRowState,
    setBusy: (Boolean) -> Unit,
    setStatus: (String, Boolean) -> Unit,
    onUnbound: () -> Unit,
) {
    val activeSession = session
    if (activeSession == null) {
        setStatus("请先登录 Lucy 账户，再解除绑定设备。", true)
        return
    }
    val routing = resolveAccountDeviceAccessContext(activeSession)
    if (routing == null || !isTrustedUserCenter(routing.userCenterBaseUrl)) {
        setStatus("当前账号缺少可信 User Center 配置，无法解除绑定设备。", true)
        return
    }
    val registeredDevice = accountDevices.firstOrNull { it.deviceId == device.id }
    if (registeredDevice == null) {
        setStatus("设备列表已刷新，请重新加载后再解除绑定。", true)
        return
    }
    // This coroutine is not stored in loginJob, so login actions do not cancel it and nothing here
    // cancels an earlier unbind.
    activityScope.launch {
        setBusy(true)
        setStatus("正在解除 ${device.title} 的绑定…", false)
        try {
            try {
                val deviceClient = UserCenterDeviceClient(
                    baseUrl = routing.userCenterBaseUrl,
                    authorization = routing.authorization,
                )
                deviceClient.unbindDevice(registeredDevice.deviceId)
                // Whether the removed entry was the claimed device is worked out before the list
                // is filtered.
                val wasSelected = claimedDevice?.let { registeredDevice.matchesClaimedDevice(it) } == true
                val channelId = registeredDevice.channelDeviceId
                // Drops the unbound entry plus any other entry that shares its non-blank
                // channelDeviceId. Example: unbinding A with channel c1 also removes B if B's
                // channelDeviceId is c1, while a blank channel id removes only A.
                val remaining = accountDevices.filterNot { entry ->
                    entry.deviceId == registeredDevice.deviceId || (
                        !channelId.isNullOrBlank() && entry.channelDeviceId == channelId
                    )
                }
                accountDevices = remaining
                accountDevicesError = null
                accountDevicesLoading = false
                if (wasSelected) {
                    // If the unbound device was the selected one, the preferred remaining device,
                    // chosen by the current time, is selected. When none remain, the claimed
                    // runtime state is cleared, including the persisted bootstrap.
                    val fallback = remaining.preferredAccountDevice(System.currentTimeMillis())
                    if (fallback != null) {
                        selectRegisteredAccountDeviceAfterUnbind(fallback, routing)
                    } else {
                        clearClaimedDeviceRuntimeState(clearPersistedRuntimeBootstrap = true)
                        render()
                    }
                } else {
                    syncChatRuntimeContext()
                    refreshComposeChrome()
                }
                setStatus("已解除 ${device.title} 的绑定。", false)
                Toast.makeText(this@unbindClaimedDeviceFromDeviceSheet, "已解除 ${device.title} 的绑定", Toast.LENGTH_SHORT).show()
                onUnbound()
            } catch (t: Throwable) {
                // Cancellation returns quietly, and the finally block still clears busy.
                if (t is CancellationException) return@launch
                // Errors that expire the session go to expireAccountSession instead of a status
                // message.
                if (t.shouldExpireCephalonSession()) {
                    expireAccountSession(error = t)
                } else {
                    setStatus(t.userFacingDeviceBindingError(), true)
                }
            }
        } finally {
            // Busy is cleared unconditionally here, unlike the login flows, which check isActive
            // first.
            setBusy(false)
        }
    }
}
