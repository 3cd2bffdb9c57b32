/*
 * Binds dismissDailyRewardCelebrationFromShell to the captured activity as a Function0. Equality
 * comes from FunctionReference, so two instances on the same activity compare equal.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class DismissDailyRewardCelebrationFromShellRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    Class.forName("run.lucy.app.MainActivityChatActionsKt"),
    "dismissDailyRewardCelebrationFromShell",
    "dismissDailyRewardCelebrationFromShell(Lrun/lucy/app/MainActivity;)V",
    1,
), Function0<Unit> {
    override fun invoke() = (receiver as MainActivity).dismissDailyRewardCelebrationFromShell()
}
