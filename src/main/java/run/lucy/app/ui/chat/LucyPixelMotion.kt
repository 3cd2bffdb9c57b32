/*
 * Carries a Long frame index and a Float count of elapsed seconds together.
 */
package run.lucy.app.ui.chat

internal data class LucyPixelMotion(
    val frameIndex: Long,
    val elapsedSeconds: Float,
)
