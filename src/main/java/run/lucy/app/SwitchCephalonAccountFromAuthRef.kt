/*
 * Exposes switchCephalonAccountFromAuth as a three-argument function bound to one activity. Its
 * owner is MainActivitySettingsKt, and the account id plus the enabled and message callbacks pass
 * through unchanged.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Class.forName must name the class that actually holds the method, otherwise reflective
 * resolution of this reference fails.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SwitchCephalonAccountFromAuthRef(receiver: Any) : FunctionReferenceImpl(
    3,
    receiver,
    Class.forName("run.lucy.app.MainActivitySettingsKt"),
    "switchCephalonAccountFromAuth",
    "switchCephalonAccountFromAuth(Lrun/lucy/app/MainActivity;Ljava/lang/String;Lkotlin/jvm/functions/Function1;Lkotlin/jvm/functions/Function2;)V",
    1,
), Function3<@ParameterName(name = "accountId") String, @ParameterName(name = "onEnabled") (kotlin.Boolean) -> Unit, @ParameterName(name = "onMessage") (String, kotlin.Boolean) -> Unit, Unit> {
    override fun invoke(
        accountId: String,
        onEnabled: (Boolean) -> Unit,
        onMessage: (String, Boolean) -> Unit,
    ) = (receiver as MainActivity).switchCephalonAccountFromAuth(accountId, onEnabled, onMessage)
}
