package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-arity reference; the descriptor lists only the MainActivity receiver because the function
 * takes no other arguments.
 */
internal class RefreshManagedMediaIndexRef(
    activity: MainActivity,
) : FunctionReferenceImpl(
    0,
    activity,
    MainActivityDeviceMediaKt::class.java,
    "refreshManagedMediaIndexFromDeviceSheet",
    "refreshManagedMediaIndexFromDeviceSheet(Lrun/lucy/app/MainActivity;)V",
    1,
),
    () -> Unit {
    override fun invoke() {
        (receiver as MainActivity).refreshManagedMediaIndexFromDeviceSheet()
    }
}
