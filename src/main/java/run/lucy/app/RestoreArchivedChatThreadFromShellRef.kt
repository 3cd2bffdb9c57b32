/*
 * Binds restoreArchivedChatThreadFromShell to one activity as a function of the thread id. The
 * cast in invoke throws ClassCastException if the receiver is not a MainActivity.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class RestoreArchivedChatThreadFromShellRef(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    Class.forName("run.lucy.app.MainActivityChatActionsKt"),
    "restoreArchivedChatThreadFromShell",
    "restoreArchivedChatThreadFromShell(Lrun/lucy/app/MainActivity;Ljava/lang/String;)V",
    1,
), Function1<String, Unit> {
    override fun invoke(threadId: String) = (receiver as MainActivity).restoreArchivedChatThreadFromShell(threadId)
}
