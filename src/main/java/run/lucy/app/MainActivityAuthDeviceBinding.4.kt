package run.lucy.app

import kotlinx.coroutines.launch

fun MainActivity.refreshCaptchaChallengeFromAuth(
  setBusy: (Boolean) -> Unit,
  setStatus: (String?, Boolean) -> Unit,
  onCaptchaRequired: (CephalonClickCaptchaChallenge) -> Unit,
) {
  // Cancelling the previous job first keeps only one auth request running, so a late result from
  // an older login or refresh cannot overwrite this one's status or challenge.
  loginJob?.cancel()
  loginJob = activityScope.launch {
    setBusy(true)
    setStatus("正在刷新人机验证", false)
    try {
      val client = CephalonClient("https://account.service.example/cephalon/user-center")
      val challenge = client.fetchClickCaptchaChallenge()
      onCaptchaRequired(challenge)
      setStatus(null, false)
    } catch (throwable: Throwable) {
      setStatus(userFacingAccountError(throwable), true)
    } finally {
      // Runs on success, failure and cancellation, so the busy indicator is always cleared.
      setBusy(false)
    }
  }
}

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
      val client = CephalonClient("https://account.service.example/cephalon/user-center")
      // The email is normalized before registering, the same way it is for login.
      val normalizedEmail = normalizedLoginEmail(email)
      val session = client.registerWithEmailPassword(normalizedEmail, password, code)
      completeAuthentication(session)
    } catch (throwable: Throwable) {
      setStatus(userFacingAccountError(throwable), true)
    } finally {
      setBusy(false)
    }
  }
}
