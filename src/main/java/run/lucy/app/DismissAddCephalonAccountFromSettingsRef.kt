/*
 * Binds dismissAddCephalonAccountFromSettings to one activity as a Function0, pairing with the
 * reference that opens the add-account flow from the same owner class.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class DismissAddCephalonAccountFromSettingsRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    Class.forName("run.lucy.app.MainActivityAuthDeviceBindingKt"),
    "dismissAddCephalonAccountFromSettings",
    "dismissAddCephalonAccountFromSettings(Lrun/lucy/app/MainActivity;)V",
    1,
), Function0<Unit> {
    override fun invoke() = (receiver as MainActivity).dismissAddCephalonAccountFromSettings()
}
