/*
 * Binds selectAppearancePreference to the captured activity as a Function1. Each
 * AppAppearancePreference passed in is handed straight to the extension method.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SelectAppearancePreferenceRef(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    Class.forName("run.lucy.app.MainActivitySettingsKt"),
    "selectAppearancePreference",
    "selectAppearancePreference(Lrun/lucy/app/MainActivity;Lrun/lucy/app/AppAppearancePreference;)V",
    1,
), Function1<AppAppearancePreference, Unit> {
    override fun invoke(preference: AppAppearancePreference) = (receiver as MainActivity).selectAppearancePreference(preference)
}
