/*
 * Wraps testHttpMediaFromDeviceSheet of a bound MainActivity as a no-argument () -> Unit, with its
 * owner class resolved by name when the wrapper is built.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class TestHttpMediaRef(
    activity: MainActivity,
) : FunctionReferenceImpl(
    0,
    activity,
    Class.forName("run.lucy.app.MainActivityDeviceInfoKt"),
    "testHttpMediaFromDeviceSheet",
    "testHttpMediaFromDeviceSheet(Lrun/lucy/app/MainActivity;)V",
    1,
),
    () -> Unit {
    override fun invoke() {
        (receiver as MainActivity).testHttpMediaFromDeviceSheet()
    }
}
