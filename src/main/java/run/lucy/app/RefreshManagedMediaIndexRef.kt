/*
 * Wraps refreshManagedMediaIndexFromDeviceSheet of one MainActivity as a no-argument () -> Unit,
 * holding no state beyond the bound activity that the base reference keeps as its receiver.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class RefreshManagedMediaIndexRef(
    activity: MainActivity,
) : FunctionReferenceImpl(
    0,
    activity,
    Class.forName("run.lucy.app.MainActivityDeviceMediaKt"),
    "refreshManagedMediaIndexFromDeviceSheet",
    "refreshManagedMediaIndexFromDeviceSheet(Lrun/lucy/app/MainActivity;)V",
    1,
),
    () -> Unit {
    override fun invoke() {
        (receiver as MainActivity).refreshManagedMediaIndexFromDeviceSheet()
    }
}
