/*
 * Wraps pauseDeviceMediaTransferFromDeviceSheet of a bound MainActivity as a no-argument () ->
 * Unit; Class.forName resolves its owner class at construction and throws if it cannot be found.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class PauseDeviceMediaTransferRef(
    activity: MainActivity,
) : FunctionReferenceImpl(
    0,
    activity,
    Class.forName("run.lucy.app.MainActivityAttachmentUploadKt"),
    "pauseDeviceMediaTransferFromDeviceSheet",
    "pauseDeviceMediaTransferFromDeviceSheet(Lrun/lucy/app/MainActivity;)V",
    1,
),
    () -> Unit {
    override fun invoke() {
        (receiver as MainActivity).pauseDeviceMediaTransferFromDeviceSheet()
    }
}
