/*
 * Holds the colour palette for the authentication screens as one value, with named slots for text
 * levels, surfaces, buttons, dividers, shadow and accents.
 */
package run.lucy.app.ui

import androidx.compose.ui.graphics.Color

internal data class LucyAuthColors(
    val pageBackground: Color,
    val surface: Color,
    val secondarySurface: Color,
    val primaryText: Color,
    val heroText: Color,
    val secondaryText: Color,
    val tertiaryText: Color,
    val placeholderText: Color,
    val fieldDivider: Color,
    val cardStroke: Color,
    val legalConsentDialogSurface: Color,
    val shadow: Color,
    val primaryButtonFill: Color,
    val primaryButtonText: Color,
    val disabledButtonFill: Color,
    val navigationAccent: Color,
    val heroDarkCircleFill: Color,
)
