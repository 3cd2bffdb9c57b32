/*
 * Binds claimCephalonDailyRewardFromShell to one activity as a Function0. The receiver is typed
 * Any, so a non-MainActivity receiver is accepted here but fails with ClassCastException on
 * invoke.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ClaimCephalonDailyRewardFromShellRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    Class.forName("run.lucy.app.MainActivityChatActionsKt"),
    "claimCephalonDailyRewardFromShell",
    "claimCephalonDailyRewardFromShell(Lrun/lucy/app/MainActivity;)V",
    1,
), Function0<Unit> {
    override fun invoke() = (receiver as MainActivity).claimCephalonDailyRewardFromShell()
}
