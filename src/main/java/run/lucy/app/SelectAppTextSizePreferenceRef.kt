/*
 * Binds selectAppTextSizePreference to one activity as a Function1. The AppTextSizePreference
 * value is forwarded unchanged to the extension in MainActivitySettingsKt.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SelectAppTextSizePreferenceRef(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    Class.forName("run.lucy.app.MainActivitySettingsKt"),
    "selectAppTextSizePreference",
    "selectAppTextSizePreference(Lrun/lucy/app/MainActivity;Lrun/lucy/app/AppTextSizePreference;)V",
    1,
), Function1<AppTextSizePreference, Unit> {
    override fun invoke(preference: AppTextSizePreference) = (receiver as MainActivity).selectAppTextSizePreference(preference)
}
