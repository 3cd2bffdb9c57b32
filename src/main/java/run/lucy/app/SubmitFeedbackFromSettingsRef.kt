/*
 * Exposes submitFeedbackFromSettings as a five-argument function bound to one activity. It
 * forwards the feedback text, the prepared FeedbackImageDraft list and three callbacks for busy
 * state, messages and a String on success.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The List in the signature is erased, so the element type FeedbackImageDraft appears only in the
 * Function5 type arguments.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SubmitFeedbackFromSettingsRef(receiver: Any) : FunctionReferenceImpl(
    5,
    receiver,
    Class.forName("run.lucy.app.MainActivitySettingsKt"),
    "submitFeedbackFromSettings",
    "submitFeedbackFromSettings(Lrun/lucy/app/MainActivity;Ljava/lang/String;Ljava/util/List;Lkotlin/jvm/functions/Function1;Lkotlin/jvm/functions/Function2;Lkotlin/jvm/functions/Function1;)V",
    1,
), Function5<@ParameterName(name = "text") String, @ParameterName(name = "images") List<FeedbackImageDraft>, @ParameterName(name = "onBusy") (kotlin.Boolean) -> Unit, @ParameterName(name = "onMessage") (String, kotlin.Boolean) -> Unit, @ParameterName(name = "onSent") (String) -> Unit, Unit> {
    override fun invoke(
        text: String,
        images: List<FeedbackImageDraft>,
        onBusy: (Boolean) -> Unit,
        onMessage: (String, Boolean) -> Unit,
        onSent: (String) -> Unit,
    ) = (receiver as MainActivity).submitFeedbackFromSettings(text, images, onBusy, onMessage, onSent)
}
