/*
 * Exposes openSettingsFromShell of one MainActivity as a () -> Unit, casting the stored receiver
 * back to the activity on each call.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class OpenSettingsRef(
    activity: MainActivity,
) : FunctionReferenceImpl(
    0,
    activity,
    Class.forName("run.lucy.app.MainActivitySettingsKt"),
    "openSettingsFromShell",
    "openSettingsFromShell(Lrun/lucy/app/MainActivity;)V",
    1,
),
    () -> Unit {
    override fun invoke() {
        (receiver as MainActivity).openSettingsFromShell()
    }
}
