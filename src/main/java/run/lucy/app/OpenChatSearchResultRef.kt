/*
 * Binds a MainActivity to openChatSearchResultFromShell as a three-argument function of thread id,
 * optional message id and query, forwarded in that order; a null message id passes through
 * unchanged.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class OpenChatSearchResultRef(
    activity: MainActivity,
) : FunctionReferenceImpl(
    3,
    activity,
    Class.forName("run.lucy.app.MainActivityChatActionsKt"),
    "openChatSearchResultFromShell",
    "openChatSearchResultFromShell(Lrun/lucy/app/MainActivity;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
    1,
),
    (String, String?, String) -> Unit {
    override fun invoke(threadId: String, messageId: String?, query: String) {
        (receiver as MainActivity).openChatSearchResultFromShell(threadId, messageId, query)
    }
}
