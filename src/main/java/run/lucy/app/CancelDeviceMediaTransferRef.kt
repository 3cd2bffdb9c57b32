/*
 * Wraps cancelDeviceMediaTransferFromDeviceSheet of a given MainActivity as a no-argument () ->
 * Unit, matching the arity of 0 given to the base reference and its receiver-only signature.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class CancelDeviceMediaTransferRef(
    activity: MainActivity,
) : FunctionReferenceImpl(
    0,
    activity,
    Class.forName("run.lucy.app.MainActivityAttachmentUploadKt"),
    "cancelDeviceMediaTransferFromDeviceSheet",
    "cancelDeviceMediaTransferFromDeviceSheet(Lrun/lucy/app/MainActivity;)V",
    1,
),
    () -> Unit {
    override fun invoke() {
        (receiver as MainActivity).cancelDeviceMediaTransferFromDeviceSheet()
    }
}
