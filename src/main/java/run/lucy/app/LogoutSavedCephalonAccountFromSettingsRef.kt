package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 is the account id. The name and descriptor must match the target for equality and
 * reflection.
 */
internal class LogoutSavedCephalonAccountFromSettingsRef(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    MainActivitySettingsKt::class.java,
    "logoutSavedCephalonAccountFromSettings",
    "logoutSavedCephalonAccountFromSettings(Lrun/lucy/app/MainActivity;Ljava/lang/String;)V",
    1,
), Function1<String, Unit> {
    /**
     * The account id is passed on unchecked, so empty or unknown ids are handled by the target.
     */
    override fun invoke(accountId: String) = (receiver as MainActivity).logoutSavedCephalonAccountFromSettings(accountId)
}
