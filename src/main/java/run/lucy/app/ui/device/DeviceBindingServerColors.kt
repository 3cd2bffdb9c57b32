/*
 * Fixed colors for the device binding server screen, all fully opaque, for background, surfaces,
 * text on surfaces and outlines.
 */
package run.lucy.app.ui.device

import androidx.compose.ui.graphics.Color

/**
 * Private, so only code in this file can use these colors.
 */
private object DeviceBindingServerColors {
    val Background = Color(0xFFF7F9FB)
    val Surface = Color(0xFFFFFFFF)
    val SurfaceContainer = Color(0xFFECEEF0)
    val SurfaceContainerLow = Color(0xFFF2F4F6)
    val SurfaceVariant = Color(0xFFE0E3E5)
    val OnSurface = Color(0xFF191C1E)
    val OnSurfaceVariant = Color(0xFF434656)
    val Outline = Color(0xFF747688)
    val OutlineVariant = Color(0xFFC4C5D9)
}
