package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity one taking the thread id; keep the name and descriptor equal to the chat actions
 * extension.
 */
internal class ArchiveChatThreadRef(
    activity: MainActivity,
) : FunctionReferenceImpl(
    1,
    activity,
    MainActivityChatActionsKt::class.java,
    "archiveChatThreadFromShell",
    "archiveChatThreadFromShell(Lrun/lucy/app/MainActivity;Ljava/lang/String;)V",
    1,
),
    (String) -> Unit {
    override fun invoke(threadId: String) {
        (receiver as MainActivity).archiveChatThreadFromShell(threadId)
    }
}
