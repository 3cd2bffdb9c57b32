/*
 * Pairs a Compose Color with a separate Float alpha value.
 */
package run.lucy.app.ui.chat

import androidx.compose.ui.graphics.Color

internal data class LucyPixelVisual(
    val color: Color,
    val alpha: Float,
)
