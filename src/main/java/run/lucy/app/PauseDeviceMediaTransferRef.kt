package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Points into the attachment upload extensions rather than the device media ones; the descriptor
 * names only the receiver.
 */
internal class PauseDeviceMediaTransferRef(
    activity: MainActivity,
) : FunctionReferenceImpl(
    0,
    activity,
    MainActivityAttachmentUploadKt::class.java,
    "pauseDeviceMediaTransferFromDeviceSheet",
    "pauseDeviceMediaTransferFromDeviceSheet(Lrun/lucy/app/MainActivity;)V",
    1,
),
    () -> Unit {
    override fun invoke() {
        (receiver as MainActivity).pauseDeviceMediaTransferFromDeviceSheet()
    }
}
