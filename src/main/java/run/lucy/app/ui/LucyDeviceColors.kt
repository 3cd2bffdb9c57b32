/*
 * Holds one set of named colors for surfaces, text, strokes, accent, status states and shadow as
 * an immutable value, so a whole palette is passed and compared as one.
 */
package run.lucy.app.ui

import androidx.compose.ui.graphics.Color

data class LucyDeviceColors(
    val groupedBackground: Color,
    val surface: Color,
    val panel: Color,
    val secondaryControlFill: Color,
    val primaryText: Color,
    val secondaryText: Color,
    val tertiaryText: Color,
    val separator: Color,
    val softStroke: Color,
    val cardStroke: Color,
    val accent: Color,
    val destructive: Color,
    val success: Color,
    val warning: Color,
    val disabledFill: Color,
    val displayArtworkFill: Color,
    val shadow: Color,
)
