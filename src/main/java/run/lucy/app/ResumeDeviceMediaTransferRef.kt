package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-arity reference into the attachment upload extensions; the descriptor must list only the
 * activity receiver.
 */
internal class ResumeDeviceMediaTransferRef(
    activity: MainActivity,
) : FunctionReferenceImpl(
    0,
    activity,
    MainActivityAttachmentUploadKt::class.java,
    "resumeDeviceMediaTransferFromDeviceSheet",
    "resumeDeviceMediaTransferFromDeviceSheet(Lrun/lucy/app/MainActivity;)V",
    1,
),
    () -> Unit {
    override fun invoke() {
        (receiver as MainActivity).resumeDeviceMediaTransferFromDeviceSheet()
    }
}
