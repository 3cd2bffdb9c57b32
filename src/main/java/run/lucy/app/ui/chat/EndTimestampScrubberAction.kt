/*
 * Ends a timestamp scrubber session by putting its six shared states back to idle. Cruise
 * direction and step go to 0, active goes to false, and the highlighted id, last scroll target and
 * boundary feedback index go to null.
 */
package run.lucy.app.ui.chat

import androidx.compose.runtime.MutableState

internal class EndTimestampScrubberAction(
    private val cruiseDirection: MutableState<Int>,
    private val cruiseStep: MutableState<Int>,
    private val isActive: MutableState<Boolean>,
    private val highlightedMessageId: MutableState<String?>,
    private val lastScrollTargetId: MutableState<String?>,
    private val lastBoundaryFeedbackIndex: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        cruiseDirection.value = 0
        cruiseStep.value = 0
        isActive.value = false
        highlightedMessageId.value = null
        lastScrollTargetId.value = null
        lastBoundaryFeedbackIndex.value = null
    }
}
