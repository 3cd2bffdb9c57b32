/*
 * Turns clearChatSearchHighlightFromShell on a bound MainActivity into a (String) -> Unit that
 * passes the thread id through; the owner class is looked up by name when the wrapper is
 * constructed.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ClearChatSearchHighlightRef(
    activity: MainActivity,
) : FunctionReferenceImpl(
    1,
    activity,
    Class.forName("run.lucy.app.MainActivityChatActionsKt"),
    "clearChatSearchHighlightFromShell",
    "clearChatSearchHighlightFromShell(Lrun/lucy/app/MainActivity;Ljava/lang/String;)V",
    1,
),
    (String) -> Unit {
    override fun invoke(threadId: String) {
        (receiver as MainActivity).clearChatSearchHighlightFromShell(threadId)
    }
}
