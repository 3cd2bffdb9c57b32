/*
 * Exposes prepareFeedbackImagesFromSettings as a five-argument function bound to one activity. It
 * forwards the picked uris, the count of images already attached and three callbacks, so busy
 * state, messages and the ready list of FeedbackImageDraft all flow back through callbacks.
 */
package run.lucy.app

import android.net.Uri
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class PrepareFeedbackImagesFromSettingsRef(receiver: Any) : FunctionReferenceImpl(
    5,
    receiver,
    Class.forName("run.lucy.app.MainActivitySettingsKt"),
    "prepareFeedbackImagesFromSettings",
    "prepareFeedbackImagesFromSettings(Lrun/lucy/app/MainActivity;Ljava/util/List;ILkotlin/jvm/functions/Function1;Lkotlin/jvm/functions/Function2;Lkotlin/jvm/functions/Function1;)V",
    1,
), Function5<@ParameterName(name = "uris") List<Uri>, @ParameterName(name = "existingCount") Int, @ParameterName(name = "onBusy") (kotlin.Boolean) -> Unit, @ParameterName(name = "onMessage") (String, kotlin.Boolean) -> Unit, @ParameterName(name = "onReady") (List<FeedbackImageDraft>) -> Unit, Unit> {
    override fun invoke(
        uris: List<Uri>,
        existingCount: Int,
        onBusy: (Boolean) -> Unit,
        onMessage: (String, Boolean) -> Unit,
        onReady: (List<FeedbackImageDraft>) -> Unit,
    ) = (receiver as MainActivity).prepareFeedbackImagesFromSettings(uris, existingCount, onBusy, onMessage, onReady)
}
