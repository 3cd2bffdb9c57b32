/*
 * Wraps editUserMessageFromShell of a bound MainActivity as a (String) -> Unit taking a message
 * id, which is forwarded unchanged on every invoke; no other state is held.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class EditUserMessageRef(
    activity: MainActivity,
) : FunctionReferenceImpl(
    1,
    activity,
    Class.forName("run.lucy.app.MainActivityChatActionsKt"),
    "editUserMessageFromShell",
    "editUserMessageFromShell(Lrun/lucy/app/MainActivity;Ljava/lang/String;)V",
    1,
),
    (String) -> Unit {
    override fun invoke(messageId: String) {
        (receiver as MainActivity).editUserMessageFromShell(messageId)
    }
}
