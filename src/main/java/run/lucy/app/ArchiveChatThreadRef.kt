/*
 * Binds one MainActivity to archiveChatThreadFromShell as a (String) -> Unit; each call casts the
 * stored receiver back to MainActivity and forwards the thread id unchanged.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ArchiveChatThreadRef(
    activity: MainActivity,
) : FunctionReferenceImpl(
    1,
    activity,
    Class.forName("run.lucy.app.MainActivityChatActionsKt"),
    "archiveChatThreadFromShell",
    "archiveChatThreadFromShell(Lrun/lucy/app/MainActivity;Ljava/lang/String;)V",
    1,
),
    (String) -> Unit {
    override fun invoke(threadId: String) {
        (receiver as MainActivity).archiveChatThreadFromShell(threadId)
    }
}
