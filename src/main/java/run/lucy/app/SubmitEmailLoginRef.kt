/*
 * Adapts submitEmailLogin into a four-argument function bound to one MainActivity: an email, a
 * password, a loading callback and a result callback.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SubmitEmailLoginRef(
    activity: MainActivity,
) : FunctionReferenceImpl(
    4,
    activity,
    Class.forName("run.lucy.app.MainActivityAuthDeviceBindingKt"),
    "submitEmailLogin",
    "submitEmailLogin(Lrun/lucy/app/MainActivity;Ljava/lang/String;Ljava/lang/String;Lkotlin/jvm/functions/Function1;Lkotlin/jvm/functions/Function2;)V",
    1,
),
    (
        String,
        String,
        (Boolean) -> Unit,
        (String, Boolean) -> Unit,
    ) -> Unit {
    /**
     * Both callbacks are forwarded untouched, so when each is called, and with what message or
     * flag, is set by submitEmailLogin rather than here.
     */
    override fun invoke(
        email: String,
        password: String,
        onLoadingChange: (Boolean) -> Unit,
        onResult: (String, Boolean) -> Unit,
    ) {
        (receiver as MainActivity).submitEmailLogin(email, password, onLoadingChange, onResult)
    }
}
