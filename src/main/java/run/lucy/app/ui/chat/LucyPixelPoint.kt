/*
 * Holds a row and column position plus an Int seed for that point.
 */
package run.lucy.app.ui.chat

internal data class LucyPixelPoint(
    val row: Int,
    val col: Int,
    val seed: Int,
)
