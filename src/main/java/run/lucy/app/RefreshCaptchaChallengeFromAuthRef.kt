/*
 * Exposes refreshCaptchaChallengeFromAuth as a three-callback function bound to one activity.
 * Enabled state, messages and the new CephalonClickCaptchaChallenge are all delivered through the
 * callbacks rather than returned.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 3 counts only the three function parameters; the signature lists four because MainActivity
 * comes first.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class RefreshCaptchaChallengeFromAuthRef(receiver: Any) : FunctionReferenceImpl(
    3,
    receiver,
    Class.forName("run.lucy.app.MainActivityAuthDeviceBindingKt"),
    "refreshCaptchaChallengeFromAuth",
    "refreshCaptchaChallengeFromAuth(Lrun/lucy/app/MainActivity;Lkotlin/jvm/functions/Function1;Lkotlin/jvm/functions/Function2;Lkotlin/jvm/functions/Function1;)V",
    1,
), Function3<@ParameterName(name = "onEnabled") (kotlin.Boolean) -> Unit, @ParameterName(name = "onMessage") (String, kotlin.Boolean) -> Unit, @ParameterName(name = "onChallenge") (CephalonClickCaptchaChallenge) -> Unit, Unit> {
    override fun invoke(
        onEnabled: (Boolean) -> Unit,
        onMessage: (String, Boolean) -> Unit,
        onChallenge: (CephalonClickCaptchaChallenge) -> Unit,
    ) = (receiver as MainActivity).refreshCaptchaChallengeFromAuth(onEnabled, onMessage, onChallenge)
}
