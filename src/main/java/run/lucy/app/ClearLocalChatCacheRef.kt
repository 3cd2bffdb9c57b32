package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-arity bound reference. Equality depends on the name, signature and the same receiver.
 */
internal class ClearLocalChatCacheRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    MainActivitySettingsKt::class.java,
    "clearLocalChatCache",
    "clearLocalChatCache(Lrun/lucy/app/MainActivity;)V",
    1,
), Function0<Unit> {
    /**
     * Throws ClassCastException if the receiver is not a MainActivity.
     */
    override fun invoke() = (receiver as MainActivity).clearLocalChatCache()
}
