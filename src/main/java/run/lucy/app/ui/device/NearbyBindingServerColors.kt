/*
 * Defines a file-private palette of opaque Compose colors: a background, five surface levels, text
 * and outline shades, and error, success and green accents.
 */
package run.lucy.app.ui.device

import androidx.compose.ui.graphics.Color

private object NearbyBindingServerColors {
    /**
     * Compose reads each Color(Long) literal as ARGB, so the leading FF makes it fully opaque;
     * Background and Surface share one value but are separate fields, so changing one leaves the
     * other as it is.
     */
    val Background = Color(0xFFF7F9FB)
    val Surface = Color(0xFFF7F9FB)
    val SurfaceContainer = Color(0xFFECEEF0)
    val SurfaceContainerLow = Color(0xFFF2F4F6)
    val SurfaceContainerHighest = Color(0xFFE0E3E5)
    val SurfaceContainerLowest = Color.White
    val OnSurface = Color(0xFF191C1E)
    val OnSurfaceVariant = Color(0xFF434656)
    val Outline = Color(0xFF747688)
    val OutlineVariant = Color(0xFFC4C5D9)
    val Error = Color(0xFFBA1A1A)
    val Success = Color(0xFF10B981)
    val Green = Color(0xFF22C55E)
}
