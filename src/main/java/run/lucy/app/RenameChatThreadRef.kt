/*
 * Binds a MainActivity to renameChatThreadFromShell as a two-argument function; invoke passes the
 * thread id first and the new title second, the same order the JVM signature lists after the
 * receiver.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class RenameChatThreadRef(
    activity: MainActivity,
) : FunctionReferenceImpl(
    2,
    activity,
    Class.forName("run.lucy.app.MainActivityChatActionsKt"),
    "renameChatThreadFromShell",
    "renameChatThreadFromShell(Lrun/lucy/app/MainActivity;Ljava/lang/String;Ljava/lang/String;)V",
    1,
),
    (String, String) -> Unit {
    override fun invoke(threadId: String, title: String) {
        (receiver as MainActivity).renameChatThreadFromShell(threadId, title)
    }
}
