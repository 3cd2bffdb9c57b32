/*
 * Wraps resumeDeviceMediaTransferFromDeviceSheet of a bound MainActivity as a no-argument () ->
 * Unit; each invoke casts the stored receiver back to MainActivity before calling it.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ResumeDeviceMediaTransferRef(
    activity: MainActivity,
) : FunctionReferenceImpl(
    0,
    activity,
    Class.forName("run.lucy.app.MainActivityAttachmentUploadKt"),
    "resumeDeviceMediaTransferFromDeviceSheet",
    "resumeDeviceMediaTransferFromDeviceSheet(Lrun/lucy/app/MainActivity;)V",
    1,
),
    () -> Unit {
    override fun invoke() {
        (receiver as MainActivity).resumeDeviceMediaTransferFromDeviceSheet()
    }
}
