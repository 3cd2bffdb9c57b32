/*
 * Binds clearLocalChatCache to the captured activity as a no-argument function. Class.forName
 * resolves the owner class on every construction and throws if it is absent.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ClearLocalChatCacheRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    Class.forName("run.lucy.app.MainActivitySettingsKt"),
    "clearLocalChatCache",
    "clearLocalChatCache(Lrun/lucy/app/MainActivity;)V",
    1,
), Function0<Unit> {
    override fun invoke() = (receiver as MainActivity).clearLocalChatCache()
}
