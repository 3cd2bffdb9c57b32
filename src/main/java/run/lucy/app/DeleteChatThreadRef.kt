/*
 * Exposes deleteChatThreadFromShell of one MainActivity as a (String) -> Unit, forwarding the
 * thread id as is; this wrapper does no checking of its own.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class DeleteChatThreadRef(
    activity: MainActivity,
) : FunctionReferenceImpl(
    1,
    activity,
    Class.forName("run.lucy.app.MainActivityChatActionsKt"),
    "deleteChatThreadFromShell",
    "deleteChatThreadFromShell(Lrun/lucy/app/MainActivity;Ljava/lang/String;)V",
    1,
),
    (String) -> Unit {
    override fun invoke(threadId: String) {
        (receiver as MainActivity).deleteChatThreadFromShell(threadId)
    }
}
