/*
 * Binds logoutSavedCephalonAccountFromSettings to one activity as a function of the account id.
 * The id passes through unchanged, and any validation happens in the called method.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class LogoutSavedCephalonAccountFromSettingsRef(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    Class.forName("run.lucy.app.MainActivitySettingsKt"),
    "logoutSavedCephalonAccountFromSettings",
    "logoutSavedCephalonAccountFromSettings(Lrun/lucy/app/MainActivity;Ljava/lang/String;)V",
    1,
), Function1<String, Unit> {
    override fun invoke(accountId: String) = (receiver as MainActivity).logoutSavedCephalonAccountFromSettings(accountId)
}
