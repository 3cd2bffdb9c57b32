package run.lucy.app

import kotlinx.coroutines.launch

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
    // Cancelling first keeps one login job per activity, so an older request can't report status
    // or complete after a newer one starts.
    loginJob?.cancel()
    loginJob = activityScope.launch {
        setBusy(true)
        setStatus("正在发送验证码", false)
        try {
            val client = CephalonClient("https://auth-service.example/cephalon/user-center")
            val maskedPhone = client.sendPhoneRegisterVerificationCode(
                phone = normalizedLoginPhone(phone),
                areaCode = areaCode,
                captchaSolution = captchaSolution
            )
            // The callback gets the masked phone the server returns, not the number that was
            // typed.
            onCodeSent(maskedPhone)
        } catch (error: Throwable) {
            // A challenge is fetched only when none was supplied and the error asks for one; a
            // failure that follows a solved captcha is shown to the user instead of looping back
            // into another challenge.
            if (captchaSolution != null || !requiresCephalonCaptcha(error)) {
                setStatus(userFacingAccountError(error), true)
                return@launch
            }
            // No captcha was solved yet: fetch a challenge for the user to solve.
            runCatching {
                CephalonClient("https://auth-service.example/cephalon/user-center").fetchClickCaptchaChallenge()
            }.onSuccess(onCaptchaRequired).onFailure {
                setStatus(userFacingAccountError(it), true)
            }
        } finally {
            // Runs on success, error and cancellation, so the busy state is always cleared,
            // including the early return from the catch block.
            setBusy(false)
        }
    }
}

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
            val nextSession = CephalonClient("https://auth-service.example/cephalon/user-center").loginWithPhoneCode(
                phone = normalizedLoginPhone(phone),
                verificationCode = code,
                areaCode = areaCode
            )
            // Only reached when login returns without throwing; errors leave the session untouched
            // and show a message marked as an error.
            completeAuthentication(nextSession)
        } catch (error: Throwable) {
            setStatus(userFacingAccountError(error), true)
        } finally {
            setBusy(false)
        }
    }
}

/**
 * Same flow as code login, but with a password in place of the verification code.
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
            val nextSession = CephalonClient("https://auth-service.example/cephalon/user-center").loginWithPhonePassword(
                phone = normalizedLoginPhone(phone),
                password = password,
                areaCode = areaCode
            )
            completeAuthentication(nextSession)
        } catch (error: Throwable) {
            setStatus(userFacingAccountError(error), true)
        } finally {
            setBusy(false)
        }
    }
}
