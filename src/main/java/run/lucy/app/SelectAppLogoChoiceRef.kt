/*
 * Binds selectAppLogoChoice to one activity as a two-argument function. It forwards the chosen
 * AppLogoChoice together with an onMessage callback that receives a text and a Boolean.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2 counts the choice and the callback, while the JVM signature adds MainActivity as the
 * first parameter.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SelectAppLogoChoiceRef(receiver: Any) : FunctionReferenceImpl(
    2,
    receiver,
    Class.forName("run.lucy.app.MainActivitySettingsKt"),
    "selectAppLogoChoice",
    "selectAppLogoChoice(Lrun/lucy/app/MainActivity;Lrun/lucy/app/AppLogoChoice;Lkotlin/jvm/functions/Function2;)V",
    1,
), Function2<@ParameterName(name = "choice") AppLogoChoice, @ParameterName(name = "onMessage") (String, kotlin.Boolean) -> Unit, Unit> {
    override fun invoke(
        choice: AppLogoChoice,
        onMessage: (String, Boolean) -> Unit,
    ) = (receiver as MainActivity).selectAppLogoChoice(choice, onMessage)
}
