/*
 * Sorts the accumulated drag deltas into claim, reject or wait, and checks whether a horizontal
 * drag has travelled far enough to complete.
 */
package run.lucy.app.ui

import kotlin.math.abs
import kotlin.ranges.coerceAtLeast

internal fun horizontalGestureIntentDecision(
    accumulatedX: Float,
    accumulatedY: Float,
    intentThresholdPx: Float,
    direction: HorizontalGestureDirection = HorizontalGestureDirection.Any,
    horizontalDominanceRatio: Float = 1.65f,
    verticalDominanceRatio: Float = 0.9f,
): HorizontalGestureIntentDecision {
    val horizontal = abs(accumulatedX)
    val vertical = abs(accumulatedY)
    // Multiplies X by the expected sign, so a drag the wrong way turns negative and never passes
    // the threshold; Any uses the magnitude.
    val directedHorizontal = direction.sign?.let { expectedSign -> accumulatedX * expectedSign } ?: horizontal
    val threshold = intentThresholdPx.coerceAtLeast(0f)

    // Example: with X=40, Y=20 and threshold 30, both 40>30 and 40>33 hold, so the result is
    // Claim.
    val hasStrongHorizontalIntent =
        directedHorizontal > threshold &&
            horizontal > vertical * horizontalDominanceRatio

    if (hasStrongHorizontalIntent) {
        return HorizontalGestureIntentDecision.Claim
    }

    // The horizontal check runs first, so vertical wins only when horizontal did not claim.
    val hasStrongVerticalIntent =
        vertical > threshold &&
            vertical > horizontal * verticalDominanceRatio

    return if (hasStrongVerticalIntent) {
        HorizontalGestureIntentDecision.RejectVerticalScroll
    } else {
        HorizontalGestureIntentDecision.Wait
    }
}

internal fun horizontalGestureCompletes(
    accumulatedX: Float,
    thresholdPx: Float,
    direction: HorizontalGestureDirection,
): Boolean {
    val threshold = thresholdPx.coerceAtLeast(0f)
    return direction.sign?.let { expectedSign -> accumulatedX * expectedSign >= threshold }
        ?: (abs(accumulatedX) >= threshold)
}
