/*
 * Adapts MainActivity.requestPhoneLoginCode to a seven-parameter function value, so a sheet can
 * pass the phone, region code, optional captcha solution and four callbacks.
 */
package run.lucy.app

internal class RequestPhoneLoginCodeFromSheet(
    private val activity: MainActivity
) : (
    String,
    String,
    CephalonCaptchaSolution?,
    (Boolean) -> Unit,
    (String, Boolean) -> Unit,
    (CephalonClickCaptchaChallenge) -> Unit,
    (String) -> Unit,
) -> Unit {
    override fun invoke(
        phone: String,
        regionCode: String,
        captchaSolution: CephalonCaptchaSolution?,
        onResult: (Boolean) -> Unit,
        onProgress: (String, Boolean) -> Unit,
        onCaptchaChallenge: (CephalonClickCaptchaChallenge) -> Unit,
        onError: (String) -> Unit,
    ) {
        // The named arguments rename each value on the way: regionCode becomes areaCode, and
        // onResult, onProgress, onCaptchaChallenge and onError become setBusy, setStatus,
        // onCaptchaRequired and onCodeSent respectively.
        activity.requestPhoneLoginCode(
            phone = phone,
            areaCode = regionCode,
            captchaSolution = captchaSolution,
            setBusy = onResult,
            setStatus = onProgress,
            onCaptchaRequired = onCaptchaChallenge,
            onCodeSent = onError,
        )
    }
}
