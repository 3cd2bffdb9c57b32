/*
 * Binds a MainActivity to refreshManagedMediaFolders as a () -> Unit even though the JVM signature
 * also lists a Boolean; the adapted reference base permits arity 0 for that mismatch.
 */
package run.lucy.app

import kotlin.jvm.internal.AdaptedFunctionReference

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class RefreshManagedMediaFoldersRef(
    activity: MainActivity,
) : AdaptedFunctionReference(
    0,
    activity,
    Class.forName("run.lucy.app.MainActivityDeviceMediaKt"),
    "refreshManagedMediaFolders",
    "refreshManagedMediaFolders(Lrun/lucy/app/MainActivity;Z)V",
    1,
),
    () -> Unit {
    // Calls with the default value of the flag parameter.
    override fun invoke() {
        (receiver as MainActivity).refreshManagedMediaFolders()
    }
}
