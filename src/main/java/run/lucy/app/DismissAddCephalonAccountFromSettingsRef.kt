package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-arity bound reference whose owner is MainActivityAuthDeviceBindingKt, so the owner must
 * follow the target if it moves.
 */
internal class DismissAddCephalonAccountFromSettingsRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    MainActivityAuthDeviceBindingKt::class.java,
    "dismissAddCephalonAccountFromSettings",
    "dismissAddCephalonAccountFromSettings(Lrun/lucy/app/MainActivity;)V",
    1,
), Function0<Unit> {
    /**
     * Throws ClassCastException if the receiver is not a MainActivity.
     */
    override fun invoke() = dismissAddCephalonAccountFromSettings(receiver as MainActivity)
}
