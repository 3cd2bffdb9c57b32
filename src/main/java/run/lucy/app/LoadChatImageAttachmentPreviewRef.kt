/*
 * Adapts loadChatImageAttachmentPreviewFromShell into a (HermesChatAttachment) -> Unit bound to
 * one MainActivity; the base reference gets arity 1 and a JVM signature whose first parameter is
 * the activity receiver.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class LoadChatImageAttachmentPreviewRef(
    activity: MainActivity,
) : FunctionReferenceImpl(
    1,
    activity,
    Class.forName("run.lucy.app.MainActivityChatAttachmentsKt"),
    "loadChatImageAttachmentPreviewFromShell",
    "loadChatImageAttachmentPreviewFromShell(Lrun/lucy/app/MainActivity;Lrun/lucy/app/HermesChatAttachment;)V",
    1,
),
    (HermesChatAttachment) -> Unit {
    override fun invoke(attachment: HermesChatAttachment) {
        (receiver as MainActivity).loadChatImageAttachmentPreviewFromShell(attachment)
    }
}
