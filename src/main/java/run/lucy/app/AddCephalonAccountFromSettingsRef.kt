/*
 * Wraps the addCephalonAccountFromSettings extension as a no-argument function bound to one
 * MainActivity, so callers holding a plain Function0 can trigger it.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class AddCephalonAccountFromSettingsRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    Class.forName("run.lucy.app.MainActivityAuthDeviceBindingKt"),
    "addCephalonAccountFromSettings",
    "addCephalonAccountFromSettings(Lrun/lucy/app/MainActivity;)V",
    1,
), Function0<Unit> {
    override fun invoke() = (receiver as MainActivity).addCephalonAccountFromSettings()
}
