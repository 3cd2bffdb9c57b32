package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity one for the folder string; change the name and descriptor together if the extension
 * function is renamed.
 */
internal class RemoveManagedMediaFolderRef(
    activity: MainActivity,
) : FunctionReferenceImpl(
    1,
    activity,
    MainActivityDeviceMediaKt::class.java,
    "removeManagedMediaFolderFromDeviceSheet",
    "removeManagedMediaFolderFromDeviceSheet(Lrun/lucy/app/MainActivity;Ljava/lang/String;)V",
    1,
),
    (String) -> Unit {
    /**
     * The folder string reaches the activity unchanged, and an empty value is not filtered.
     */
    override fun invoke(folder: String) {
        (receiver as MainActivity).removeManagedMediaFolderFromDeviceSheet(folder)
    }
}
