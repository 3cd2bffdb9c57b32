/*
 * Exposes selectChatThreadFromShell of one MainActivity as a (String) -> Unit, passing the thread
 * id through unchanged each time the function is invoked.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SelectChatThreadRef(
    activity: MainActivity,
) : FunctionReferenceImpl(
    1,
    activity,
    Class.forName("run.lucy.app.MainActivityChatActionsKt"),
    "selectChatThreadFromShell",
    "selectChatThreadFromShell(Lrun/lucy/app/MainActivity;Ljava/lang/String;)V",
    1,
),
    (String) -> Unit {
    override fun invoke(threadId: String) {
        (receiver as MainActivity).selectChatThreadFromShell(threadId)
    }
}
