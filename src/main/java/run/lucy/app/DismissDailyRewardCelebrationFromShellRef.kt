package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-arity bound reference. Renaming the target without updating the name and descriptor breaks
 * reflection and equality.
 */
internal class DismissDailyRewardCelebrationFromShellRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    MainActivityChatActionsKt::class.java,
    "dismissDailyRewardCelebrationFromShell",
    "dismissDailyRewardCelebrationFromShell(Lrun/lucy/app/MainActivity;)V",
    1,
), Function0<Unit> {
    /**
     * Throws ClassCastException if the receiver is not a MainActivity.
     */
    override fun invoke() = (receiver as MainActivity).dismissDailyRewardCelebrationFromShell()
}
