/*
 * Builds light and dark Material color schemes and wraps content in a theme that picks one of them
 * and scales text. LucyTheme takes the scheme from an explicit override or the system setting. It
 * clamps the app font scale, multiplies it into the inherited density and also exposes the clamped
 * value through LocalLucyAppTextScale. isLucyDarkTheme reads back whichever scheme the nearest
 * MaterialTheme supplies.
 */
package run.lucy.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

private val LucyLightColors = lightColorScheme(
    primary = LucyDesignTokens.primaryText,
    onPrimary = Color.White,
    background = LucyDesignTokens.background,
    onBackground = LucyDesignTokens.primaryText,
    surface = LucyDesignTokens.surface,
    onSurface = LucyDesignTokens.primaryText,
    surfaceVariant = LucyDesignTokens.field,
    onSurfaceVariant = LucyDesignTokens.secondaryText,
    error = LucyDesignTokens.destructive,
    onError = Color.White,
    errorContainer = LucyDesignTokens.errorField,
    onErrorContainer = LucyDesignTokens.destructive,
    outline = LucyDesignTokens.stroke,
)

private val LucyDarkColors = darkColorScheme(
    primary = Color.White,
    onPrimary = Color.Black,
    background = Color.Black,
    onBackground = Color.White,
    surface = Color(0xFF121212),
    onSurface = Color.White,
    surfaceVariant = Color(0xFF1F1F1F),
    onSurfaceVariant = Color(0xFFD8D8D2),
    error = Color(0xFFFFB38A),
    onError = Color.Black,
    errorContainer = Color(0xFF3A1B0F),
    onErrorContainer = Color(0xFFFFD2BA),
    outline = Color(0xFF3A3A36),
)

/**
 * The default 1f applies outside LucyTheme; inside, this holds only the clamped app scale, without
 * the system font scale.
 */
val LocalLucyAppTextScale = staticCompositionLocalOf { 1f }

@Composable
fun LucyTheme(
    darkThemeOverride: Boolean? = null,
    fontScale: Float = 1f,
    content: @Composable () -> Unit,
) {
    // A null override follows the system setting, while true or false forces that mode.
    val isDark = darkThemeOverride ?: isSystemInDarkTheme()
    val baseDensity = LocalDensity.current
    // For example, 1.5 becomes 1.2 and 0.5 becomes 0.85.
    val safeFontScale = fontScale.coerceIn(0.85f, 1.2f)
    // The inherited fontScale is multiplied, so a system value of 1.3 and an app value of 1.2 give
    // 1.56; density is kept so dp sizes stay unchanged.
    val scaledDensity = Density(
        density = baseDensity.density,
        fontScale = baseDensity.fontScale * safeFontScale,
    )

    CompositionLocalProvider(
        LocalDensity provides scaledDensity,
        LocalLucyAppTextScale provides safeFontScale,
    ) {
        MaterialTheme(
            colorScheme = if (isDark) LucyDarkColors else LucyLightColors,
            content = content,
        )
    }
}

/**
 * Returns true when the background luminance is below 0.5, as with Color.Black (luminance 0) in
 * the dark scheme.
 */
@Composable
fun isLucyDarkTheme(): Boolean = MaterialTheme.colorScheme.background.luminance() < 0.5f
