/*
 * Adapts requestEmailRegisterCode into a six-argument function bound to one MainActivity, taking
 * an email, an optional captcha solution and four callbacks; invoke hands all six over in the
 * declared order.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class RequestEmailRegisterCodeRef(
    activity: MainActivity,
) : FunctionReferenceImpl(
    6,
    activity,
    Class.forName("run.lucy.app.MainActivityAuthDeviceBindingKt"),
    "requestEmailRegisterCode",
    "requestEmailRegisterCode(Lrun/lucy/app/MainActivity;Ljava/lang/String;Lrun/lucy/app/CephalonCaptchaSolution;Lkotlin/jvm/functions/Function1;Lkotlin/jvm/functions/Function2;Lkotlin/jvm/functions/Function1;Lkotlin/jvm/functions/Function1;)V",
    1,
),
    (
        String,
        CephalonCaptchaSolution?,
        (Boolean) -> Unit,
        (String, Boolean) -> Unit,
        (CephalonClickCaptchaChallenge) -> Unit,
        (String) -> Unit,
    ) -> Unit {
    /**
     * The solution may be null; the four callbacks are passed along as received, so which of them
     * run, and when, is decided by requestEmailRegisterCode, not by this wrapper.
     */
    override fun invoke(
        email: String,
        solution: CephalonCaptchaSolution?,
        onLoadingChange: (Boolean) -> Unit,
        onResult: (String, Boolean) -> Unit,
        onCaptchaChallenge: (CephalonClickCaptchaChallenge) -> Unit,
        onCaptchaError: (String) -> Unit,
    ) {
        (receiver as MainActivity).requestEmailRegisterCode(
            email,
            solution,
            onLoadingChange,
            onResult,
            onCaptchaChallenge,
            onCaptchaError,
        )
    }
}
