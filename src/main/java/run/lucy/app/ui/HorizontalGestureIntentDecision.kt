/*
 * Possible results of classifying a drag: claim it, yield to vertical scroll, or keep waiting.
 */
package run.lucy.app.ui

internal enum class HorizontalGestureIntentDecision {
    Claim,
    RejectVerticalScroll,
    Wait,
}
