/*
 * Tracks one pointer from press to release and calls onSwipe if the drag was claimed as horizontal
 * and horizontalGestureCompletes accepts the summed x movement on lift. Each event adds its
 * movement to the totals. Until the drag is claimed, horizontalGestureIntentDecision may claim it,
 * wait, or end it as a vertical scroll. Once claimed, every later move is consumed.
 */
package run.lucy.app.ui.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import run.lucy.app.ui.HorizontalGestureDirection
import run.lucy.app.ui.HorizontalGestureIntentDecision
import run.lucy.app.ui.horizontalGestureCompletes
import run.lucy.app.ui.horizontalGestureIntentDecision

internal suspend fun AwaitPointerEventScope.awaitChatHorizontalSwipe(
    pass: PointerEventPass,
    thresholdPx: Float,
    direction: HorizontalGestureDirection,
    onSwipe: () -> Unit,
) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = pass)
    var claimed = false
    var totalDx = 0f
    var totalDy = 0f

    while (true) {
        val event = awaitPointerEvent(pass = pass)
        // Follows the pointer that went down and falls back to the first change. An event with no
        // changes ends the loop.
        val change = event.changes.firstOrNull { it.id == down.id } ?: event.changes.firstOrNull() ?: break
        if (!change.pressed) {
            if (
                claimed &&
                horizontalGestureCompletes(
                    accumulatedX = totalDx,
                    thresholdPx = thresholdPx,
                    direction = direction,
                )
            ) {
                onSwipe()
            }
            break
        }
        // A change already consumed by another handler ends tracking without calling onSwipe.
        if (change.isConsumed) break

        val dx = change.position.x - change.previousPosition.x
        val dy = change.position.y - change.previousPosition.y
        // A move with no movement leaves the totals and the claim unchanged.
        if (dx == 0f && dy == 0f) continue

        totalDx += dx
        totalDy += dy

        // The gesture is only claimed once the drag clearly reads as horizontal; vertical scrolls end it.
        if (!claimed) {
            // The intent check uses half the completion threshold, so a thresholdPx of 40 gives
            // 20.
            when (
                horizontalGestureIntentDecision(
                    accumulatedX = totalDx,
                    accumulatedY = totalDy,
                    intentThresholdPx = thresholdPx * 0.5f,
                    direction = direction,
                )
            ) {
                HorizontalGestureIntentDecision.Claim -> claimed = true
                HorizontalGestureIntentDecision.RejectVerticalScroll -> break
                HorizontalGestureIntentDecision.Wait -> Unit
            }
        }

        if (claimed) {
            // Marking claimed moves consumed lets handlers that check isConsumed skip them.
            change.consume()
        }
    }
}
