/*
 * Adapts MainActivity's addManagedMediaFolderFromDeviceSheet into a one-argument (String) -> Unit
 * bound to one activity, so a caller can hand the folder string straight to that extension
 * function.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class AddManagedMediaFolderRef(
    activity: MainActivity,
) : FunctionReferenceImpl(
    1,
    activity,
    Class.forName("run.lucy.app.MainActivityDeviceMediaKt"),
    "addManagedMediaFolderFromDeviceSheet",
    "addManagedMediaFolderFromDeviceSheet(Lrun/lucy/app/MainActivity;Ljava/lang/String;)V",
    1,
),
    (String) -> Unit {
    override fun invoke(folder: String) {
        (receiver as MainActivity).addManagedMediaFolderFromDeviceSheet(folder)
    }
}
