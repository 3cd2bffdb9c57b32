/*
 * Exposes checkPhoneRegisteredFromAuth as a four-argument function bound to one activity. The
 * phone string and three callbacks pass through unchanged, and outcomes arrive only through those
 * callbacks because the call returns Unit.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity is 4 while the JVM signature lists five parameters, because the MainActivity receiver is
 * passed as the first JVM argument and is not counted.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class CheckPhoneRegisteredFromAuthRef(receiver: Any) : FunctionReferenceImpl(
    4,
    receiver,
    Class.forName("run.lucy.app.MainActivityAuthDeviceBindingKt"),
    "checkPhoneRegisteredFromAuth",
    "checkPhoneRegisteredFromAuth(Lrun/lucy/app/MainActivity;Ljava/lang/String;Lkotlin/jvm/functions/Function1;Lkotlin/jvm/functions/Function2;Lkotlin/jvm/functions/Function1;)V",
    1,
), Function4<@ParameterName(name = "phone") String, @ParameterName(name = "onRegistered") (kotlin.Boolean) -> Unit, @ParameterName(name = "onMessage") (String, kotlin.Boolean) -> Unit, @ParameterName(name = "onDone") (kotlin.Boolean) -> Unit, Unit> {
    override fun invoke(
        phone: String,
        onRegistered: (Boolean) -> Unit,
        onMessage: (String, Boolean) -> Unit,
        onDone: (Boolean) -> Unit,
    ) = (receiver as MainActivity).checkPhoneRegisteredFromAuth(phone, onRegistered, onMessage, onDone)
}
