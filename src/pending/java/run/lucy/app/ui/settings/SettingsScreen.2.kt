/*
 * Supplies the colours, sizes and scaling helpers for the settings and model-usage screens. Almost
 * every colour is a composable getter that branches on isDarkAppearance: the dark branch mostly
 * reads the device token palette from LucyDesignTokens.Device.colors(false), and the light branch
 * mostly uses a fixed ARGB literal. Because the getters are composable, each value is read at
 * composition time rather than stored. The two scaling helpers at the end adjust a base Dp by an
 * icon scale from a composition local or by the system font scale.
 */
package run.lucy.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import run.lucy.app.ui.LucyDesignTokens

/**
 * Single switch for every appearance-dependent getter below; it reads the appearance held in
 * SettingsAppearancePreferences.state.
 */
@Composable
private fun isDarkAppearance(): Boolean = SettingsAppearancePreferences.state.appearance.isDark
/**
 * Private; in dark appearance settingsMenuIconColor reuses it.
 */
private val secondaryText: Color
    @Composable get() = if (isDarkAppearance()) Color(0xFFD5D9E0) else Color(0xFF576070)
val settingsGroupedBackground: Color
    @Composable get() = if (isDarkAppearance()) LucyDesignTokens.Device.colors(false).groupedBackground else Color(0xFFF2F3F4)
val settingsSecondaryBackground: Color
    @Composable get() = if (isDarkAppearance()) LucyDesignTokens.Device.colors(false).secondaryGroupedBackground else Color.White
val settingsSecondaryFill: Color
    @Composable get() = if (isDarkAppearance()) LucyDesignTokens.Device.colors(false).secondaryFill else Color(0xFFF0F0F2)
val settingsTertiaryFill: Color
    @Composable get() = if (isDarkAppearance()) LucyDesignTokens.Device.colors(false).tertiaryFill else Color(0xFFE3E5EA)
val settingsSeparator: Color
    @Composable get() = if (isDarkAppearance()) LucyDesignTokens.Device.colors(false).separator else Color(0xFFE8EAED)
/**
 * Has no appearance branch of its own; it returns whatever TopBarCircleText yields.
 */
val settingsAccent: Color
    @Composable get() = TopBarCircleText
private val settingsMenuIconColor: Color
    @Composable get() = if (isDarkAppearance()) secondaryText else Color(0xFF4B5563)
private val settingsChevronColor: Color
    /**
     * Picks the Long literal first and wraps it in a single Color call.
     */
    @Composable get() = Color(if (isDarkAppearance()) 0xFF7E7E84 else 0xFF8E8E93)
val settingsDestructive: Color
    @Composable get() = if (isDarkAppearance()) Color(0xFFFF6B5E) else Color(0xFFFF3B30)
val localModelSelectorBackground: Color
    @Composable get() = if (isDarkAppearance()) LucyDesignTokens.Device.colors(false).groupedBackground else Color.White
/**
 * Follows LucyUiColors.background instead of branching here.
 */
internal val modelUsageScreenBackground: Color
    @Composable get() = LucyUiColors.background

private val modelUsageCardBackground: Color
    @Composable get() = if (isDarkAppearance()) LucyDesignTokens.Device.colors(false).surface else Color.White

/**
 * Same value in both appearances, as is the fill stroke below.
 */
internal val modelUsageProgressTrack: Color
    @Composable get() = Color(0xFFDDDDDD)

internal val modelUsageProgressFillStroke: Color
    @Composable get() = Color(0xFF757575)

/**
 * Plain Dp constants, fixed at initialisation and not composable.
 */
internal val modelUsagePageMargin: Dp = 24.dp

internal val modelUsageBottomBarHeight: Dp = 96.dp

private val modelUsageOutlineVariant: Color
    @Composable get() = if (isDarkAppearance()) LucyDesignTokens.Device.colors(false).separator else Color(0xFFC4C5D9)

private val modelUsageShadow: Color
    @Composable get() = if (isDarkAppearance()) LucyDesignTokens.Device.colors(false).shadow else Color.Black.copy(0.05f)

private val appearanceMcpBackground: Color
    @Composable get() = if (isDarkAppearance()) LucyDesignTokens.Device.colors(false).groupedBackground else Color(0xFFF8F9FA)

private val appearanceMcpCard: Color
    @Composable get() = if (isDarkAppearance()) LucyDesignTokens.Device.colors(false).surface else Color.White

/**
 * In dark appearance the container and selected-control colours are translucent white at alpha
 * 0.10, 0.14 and 0.16, so each tints whatever is drawn beneath it.
 */
private val appearanceMcpSurfaceContainerLow: Color
    @Composable get() = if (isDarkAppearance()) Color.White.copy(0.10f) else Color(0xFFF2F4F6)

private val appearanceMcpSurfaceContainerHigh: Color
    @Composable get() = if (isDarkAppearance()) Color.White.copy(0.14f) else Color(0xFFE6E8EA)

private val appearanceMcpSelectedControl: Color
    @Composable get() = if (isDarkAppearance()) Color.White.copy(0.16f) else Color.White

private val appearanceMcpOnSurface: Color
    @Composable get() = if (isDarkAppearance()) LucyDesignTokens.Device.colors(false).primaryText else Color(0xFF1B1B1C)

private val appearanceMcpOnSurfaceVariant: Color
    @Composable get() = if (isDarkAppearance()) LucyDesignTokens.Device.colors(false).secondaryText else Color(0xFF474747)

private val appearanceMcpOutlineVariant: Color
    @Composable get() = if (isDarkAppearance()) LucyDesignTokens.Device.colors(false).separator else Color(0xFFC6C7C8)

private val appearanceMcpPrimary: Color
    @Composable get() = if (isDarkAppearance()) LucyDesignTokens.Device.colors(false).primaryText else Color(0xFF1A1A1A)

/**
 * Black in dark appearance and white in light, the opposite of what appearanceMcpPrimary uses in
 * each mode.
 */
private val appearanceMcpOnPrimary: Color
    @Composable get() = if (isDarkAppearance()) Color.Black else Color.White

private val appearanceMcpShadow: Color
    @Composable get() = if (isDarkAppearance()) LucyDesignTokens.Device.colors(false).shadow else Color.Black.copy(0.05f)
/**
 * Readers get 1f when no provider is present, so icons keep their base size unless a scale is
 * provided.
 */
private val LocalSettingsIconScale: ProvidableCompositionLocal<Float> = compositionLocalOf { 1f }

/**
 * Multiplies the base size by the current icon scale, for example 24.dp at a scale of 1.25 gives
 * 30.dp.
 */
@Composable
private fun scaledSettingsIconSize(baseSize: Dp): Dp = baseSize * LocalSettingsIconScale.current

/**
 * Row heights grow with larger text but never shrink below the base value.
 */
@Composable
private fun scaledSettingsTextRowHeight(baseHeight: Dp): Dp {
    val density = LocalDensity.current
    // coerceAtLeast(1f) raises any font scale below 1 to 1, so 44.dp at a font scale of 1.3 gives
    // 57.2.dp, while at 0.85 it stays 44.dp.
    return baseHeight * density.fontScale.coerceAtLeast(1f)
}
