package run.lucy.app

import kotlinx.coroutines.launch

/**
 * The phone is normalized before sending; areaCode, the passwords and the code are passed
 * unchanged.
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
    // Cancelling first keeps one auth request in flight at a time, so a late response from an
    // older attempt cannot call completeAuthentication or overwrite the status.
    loginJob?.cancel()
    loginJob = activityScope.launch {
        setBusy(true)
        setStatus("正在注册账号", false)
        try {
            // runCatching turns every failure, network or server, into a status message instead of
            // crashing the activity scope.
            runCatching {
                val client = CephalonClient("https://prod.unicorn.org.cn/cephalon/user-center")
                val session = client.registerWithPhonePassword(
                    phone.normalizedLoginPhone(),
                    password,
                    confirmPassword,
                    code,
                    areaCode
                )
                completeAuthentication(session)
            }.onFailure {
                setStatus(it.userFacingAccountError(), true)
            }
        } finally {
            // Runs in finally so the busy state is cleared on success, on failure and when a newer
            // submission cancels this job.
            setBusy(false)
        }
    }
}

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
                val client = CephalonClient("https://prod.unicorn.org.cn/cephalon/user-center")
                val session = client.loginWithEmailPassword(email.normalizedLoginEmail(), password)
                completeAuthentication(session)
            }.onFailure {
                setStatus(it.userFacingAccountError(), true)
            }
        } finally {
            setBusy(false)
        }
    }
}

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
                val sentTo = CephalonClient("https://prod.unicorn.org.cn/cephalon/user-center")
                    .sendEmailRegisterVerificationCode(
                        email.normalizedLoginEmail(),
                        captchaSolution
                    )
                onCodeSent(sentTo)
            }.onFailure { error ->
                // A captcha is only fetched when none was solved yet and the server asks for one.
                if (captchaSolution == null && error.requiresCephalonCaptcha()) {
                    // The captcha fetch has its own runCatching, so a failure here is reported as
                    // a status rather than escaping the outer failure handler.
                    runCatching {
                        CephalonClient("https://prod.unicorn.org.cn/cephalon/user-center")
                            .fetchClickCaptchaChallenge()
                    }
                        .onSuccess(onCaptchaRequired)
                        .onFailure { setStatus(it.userFacingAccountError(), true) }
                } else {
                    // A failure with a captcha solution already supplied is reported directly, so
                    // a rejected solution never triggers another captcha round.
                    setStatus(error.userFacingAccountError(), true)
                }
            }
        } finally {
            setBusy(false)
        }
    }
}
