/*
 * Tracks one pointer gesture on a saved-account row and turns a horizontal drag into a row offset
 * that uncovers an area actionWidthPx wide. It follows the first pointer down and asks
 * horizontalGestureIntentDecision whether the drag is horizontal, vertical or still unclear. Only
 * after a claim does it consume changes and move offsetPx, always between -actionWidthPx and 0.
 * When the pointer lifts or tracking stops, the offset snaps fully open or fully closed.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import run.lucy.app.ui.HorizontalGestureDirection
import run.lucy.app.ui.HorizontalGestureIntentDecision
import run.lucy.app.ui.horizontalGestureIntentDecision

internal suspend fun AwaitPointerEventScope.awaitSavedAccountSwipeDrag(
    swipeIntentThresholdPx: Float,
    actionWidthPx: Float,
    offsetPx: MutableState<Float>
) {
    // With requireUnconsumed = false, a down that another handler has already consumed still
    // starts tracking.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Main)
    val trackedPointerId = down.id
    var claimedHorizontal = false
    var dragX = 0f
    var dragY = 0f

    while (true) {
        val event = awaitPointerEvent(pass = PointerEventPass.Main)
        // Prefers the pointer that went down. If that pointer is missing, it falls back to any
        // change, and it ends the gesture when the event has no changes.
        val change = event.changes.firstOrNull { it.id == trackedPointerId }
            ?: event.changes.firstOrNull()
            ?: break
        if (!change.pressed) break
        // Before a claim, a change consumed elsewhere means another handler owns the gesture, so
        // tracking stops. After a claim, the row keeps following the pointer.
        if (change.isConsumed && !claimedHorizontal) break

        val delta = change.position - change.previousPosition
        if (delta.x == 0f && delta.y == 0f) continue

        // Totals run from the first down, so the intent decision sees the whole drag rather than
        // one event.
        dragX += delta.x
        dragY += delta.y
        if (!claimedHorizontal) {
            when (
                horizontalGestureIntentDecision(
                    accumulatedX = dragX,
                    accumulatedY = dragY,
                    intentThresholdPx = swipeIntentThresholdPx,
                    direction = HorizontalGestureDirection.Any
                )
            ) {
                HorizontalGestureIntentDecision.Claim -> claimedHorizontal = true
                // A drag that looks vertical ends tracking without consuming anything, and the
                // offset then resets to 0 below.
                HorizontalGestureIntentDecision.RejectVerticalScroll -> break
                HorizontalGestureIntentDecision.Wait -> Unit
            }
        }
        if (!claimedHorizontal) continue

        // Consuming each claimed change keeps later handlers from acting on it too.
        change.consume()
        // Only the per-event delta is added, so a row that is already open moves from where it
        // sits. Example: actionWidthPx 120, offset -100 and delta.x -40 give -140, which is
        // clamped to -120; a rightward delta moves the row back toward 0.
        val nextOffset = (offsetPx.value + delta.x)
            .coerceIn(-actionWidthPx, 0f)
        offsetPx.value = nextOffset
    }

    // Snap open once the row has been dragged past 44% of the action width, otherwise close it.
    val settledOffset = if (claimedHorizontal) {
        val leftDrag = -offsetPx.value
        // Example: with actionWidthPx 100 the line sits at 44. An offset of -50 gives leftDrag 50
        // and snaps to -100, while -40 snaps back to 0.
        if (leftDrag > actionWidthPx * 0.44f) {
            -actionWidthPx
        } else {
            0f
        }
    } else {
        // A gesture that never claimed, such as a tap or a vertical drag, also closes a row that
        // was open.
        0f
    }
    offsetPx.value = settledOffset
}
