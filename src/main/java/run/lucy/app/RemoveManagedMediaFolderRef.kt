/*
 * Exposes removeManagedMediaFolderFromDeviceSheet of a bound MainActivity as a (String) -> Unit,
 * forwarding the folder string on each invoke without trimming or checking it here.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class RemoveManagedMediaFolderRef(
    activity: MainActivity,
) : FunctionReferenceImpl(
    1,
    activity,
    Class.forName("run.lucy.app.MainActivityDeviceMediaKt"),
    "removeManagedMediaFolderFromDeviceSheet",
    "removeManagedMediaFolderFromDeviceSheet(Lrun/lucy/app/MainActivity;Ljava/lang/String;)V",
    1,
),
    (String) -> Unit {
    override fun invoke(folder: String) {
        (receiver as MainActivity).removeManagedMediaFolderFromDeviceSheet(folder)
    }
}
