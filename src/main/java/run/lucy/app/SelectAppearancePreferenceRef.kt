package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1, and the descriptor names the AppAppearancePreference type, which must match the
 * target's parameter exactly.
 */
internal class SelectAppearancePreferenceRef(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    MainActivitySettingsKt::class.java,
    "selectAppearancePreference",
    "selectAppearancePreference(Lrun/lucy/app/MainActivity;Lrun/lucy/app/AppAppearancePreference;)V",
    1,
), Function1<AppAppearancePreference, Unit> {
    /**
     * Throws ClassCastException if the receiver is not a MainActivity.
     */
    override fun invoke(preference: AppAppearancePreference) = (receiver as MainActivity).selectAppearancePreference(preference)
}
