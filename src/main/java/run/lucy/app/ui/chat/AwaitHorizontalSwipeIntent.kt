package run.lucy.app.ui.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

import run.lucy.app.ui.HorizontalGestureDirection
import run.lucy.app.ui.HorizontalGestureIntentDecision
import run.lucy.app.ui.horizontalGestureIntentDecision

/**
 * Claims a horizontal pointer gesture only after horizontal intent is clear.
 *
 * Stops tracking when the pointer is released, when another handler consumes the change
 * before the gesture is claimed, or when the movement turns out to be a vertical scroll.
 */
suspend fun AwaitPointerEventScope.awaitHorizontalSwipeIntent(thresholdPx: Float) {
    // Unconsumed is not required, so a down already consumed by a child still starts tracking.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Main)
    var total = Offset.Zero
    var claimed = false
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Main)
        // Falls back to any change if the original pointer is missing, and stops if the event has
        // none.
        val change = event.changes.firstOrNull { it.id == down.id }
            ?: event.changes.firstOrNull()
            ?: return
        if (!change.pressed) return
        // After claiming, this handler consumes changes itself, so consumption stops tracking only
        // before the claim.
        if (change.isConsumed && !claimed) return
        val delta = change.position - change.previousPosition
        // Zero-movement events leave the running total unchanged and are skipped before the intent
        // check.
        if (delta.x == 0f && delta.y == 0f) continue
        total += delta
        if (!claimed) {
            when (horizontalGestureIntentDecision(total.x, total.y, thresholdPx, HorizontalGestureDirection.Any)) {
                HorizontalGestureIntentDecision.Claim -> claimed = true
                HorizontalGestureIntentDecision.RejectVerticalScroll -> return
                HorizontalGestureIntentDecision.Wait -> continue
            }
        }
        // Each later move is consumed so that scrolling parents do not react once the swipe is
        // claimed.
        if (claimed) change.consume()
    }
}
