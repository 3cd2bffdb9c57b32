/*
 * Holds the fixed design values for the app's Compose UI: general colors and sizes at the top
 * level, plus two nested groups for the auth flow and the device screens. Each nested group pairs
 * plain dp and sp sizes with a light and a dark color set. A composable colors function picks one
 * set from a boolean that defaults to isLucyDarkTheme(). Kotlin objects initialize on first
 * access, and every property here is read-only, so all screens share the same instances.
 */
package run.lucy.app.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The object is internal, so these tokens can be read only from within the same module.
 */
internal object LucyDesignTokens {
    /* ───────── Texture colors ─────────
     *
     * Hardcoded Color literals. They don't derive from
     * `MaterialTheme.colorScheme`, so they don't track Compose theme changes.
     */
    val background: Color = Color(0xFFFAFAF7)
    val surface: Color = Color(0xFFFFFFFF)
    val field: Color = Color(0xFFF5F5F2)
    val stroke: Color = Color(0xFFE2E2DC)
    val primaryText: Color = Color(0xFF111111)
    val secondaryText: Color = Color(0xFF62625C)
    val tertiaryText: Color = Color(0xFF94948C)
    val destructive: Color = Color(0xFF9A3412)
    val errorField: Color = Color(0xFFFFF7ED)
    val errorStroke: Color = Color(0xFFFDBA74)

    /**
     * Dimensions are in dp, so they scale with screen density instead of mapping to raw pixels.
     */
    val pagePadding = 18.dp
    val controlHeight = 44.dp
    val composerHeight = 76.dp
    /**
     * These radii are plain Dp values, so callers must build a shape from them where they are
     * used, unlike Device.moduleShape, which is built ahead of time.
     */
    val compactRadius = 12.dp
    val controlRadius = 14.dp
    val cardRadius = 16.dp
    val bubbleRadius = 24.dp

    /** Layout data and colors for onboarding/auth. */
    object Auth {
        /**
         * The paddings come in Entry and Fixed pairs, and the Entry values are larger on both
         * axes: 48 against 24 horizontally and 58 against 44 at the top.
         */
        val EntryHorizontalPadding = 48.dp
        val FixedHorizontalPadding = 24.dp
        val EntryTopPadding = 58.dp
        val FixedTopPadding = 44.dp

        val HeroTopSpacing = 30.dp
        val HeroBottomSpacing = 34.dp
        val HeroOuterSize = 88.dp
        /**
         * The outer box is 88 and the image is 80, so a centered image leaves 4dp on each side.
         */
        val HeroImageSize = 80.dp
        val HeroLogoTextGap = 12.dp
        val HeroTextWidth = 210.dp
        val HeroTextHeight = 38.dp
        /**
         * Declared in dp rather than sp, so it must be converted, for example with Density.toSp,
         * before it can be used as a font size. A size converted from dp keeps the same physical
         * size whatever the user's font scale is. The 38 line height equals HeroTextHeight, which
         * fits exactly one line.
         */
        val HeroTextSize = 31.dp
        val HeroTextLineHeight = 38.dp
        val HeroCursorBalancedSlotWidth = 8.dp

        val LegalConsentBottomPadding = 24.dp
        val LegalConsentContentReserve = 76.dp
        val CardSpacing = 18.dp

        val FieldHeight = 60.dp
        val FieldRadius = 18.dp
        val FieldHorizontalPadding = 18.dp
        val PhoneFlagWidth = 34.dp
        val PhoneDividerTrailingGap = 14.dp
        val PrimaryButtonHeight = 58.dp
        val PrimaryButtonRadius = 18.dp
        val InlineSubmitSize = 40.dp
        val AlternateMethodTopSpacing = 26.dp
        val AlternateMethodTitleGap = 16.dp
        val AlternateIconSize = 48.dp
        val AlternateIconSymbolSize = 20.dp
        val AlternateIconLabelGap = 8.dp

        val CodeCellRadius = 18.dp
        val CodeCellSpacing = 10.dp
        /**
         * Read as width divided by height, as Modifier.aspectRatio expects, so cells are taller
         * than they are wide; for example, a 41dp wide cell becomes 41 / 0.82 = 50dp tall.
         */
        val CodeCellAspectRatio = 0.82f
        val CodeRequestButtonWidth = 82.dp
        val CodeRequestButtonHeight = 44.dp
        val CodeRequestButtonRadius = 14.dp

        /** Hero cursor metrics, as fractions of the hero text size. */
        const val HeroCursorWidthScale = 0.065f
        /**
         * Only these Float scales can be const, because Dp is a value class and const allows only
         * primitives and String. With HeroTextSize at 31, the width is 0.065 × 31 ≈ 2.0, the
         * height is 0.76 × 31 ≈ 23.6, and the text gap is 0.015 × 31 ≈ 0.47, all in the units of
         * the text size.
         */
        const val HeroCursorHeightScale = 0.76f
        const val HeroCursorBaselineDescentScale = 0.9f
        const val HeroCursorTextGapScale = 0.015f

        /**
         * The float Color constructor takes red, green and blue in the range 0 to 1. Most entries
         * are black at a set alpha, so they tint whatever is drawn beneath them instead of
         * replacing it.
         */
        val LightColors = LucyAuthColors(
            pageBackground = Color(0.985f, 0.985f, 0.98f),
            surface = Color.White,
            secondarySurface = Color.Black.copy(alpha = 0.03f),
            primaryText = Color.Black,
            heroText = Color.Black.copy(alpha = 0.92f),
            secondaryText = Color.Black.copy(alpha = 0.5f),
            tertiaryText = Color.Black.copy(alpha = 0.34f),
            placeholderText = Color.Black.copy(alpha = 0.34f),
            fieldDivider = Color.Black.copy(alpha = 0.06f),
            cardStroke = Color.Black.copy(alpha = 0.08f),
            legalConsentDialogSurface = Color.White,
            shadow = Color.Black.copy(alpha = 0.06f),
            primaryButtonFill = Color.Black,
            primaryButtonText = Color.White,
            disabledButtonFill = Color.Black.copy(alpha = 0.12f),
            navigationAccent = Color.Black,
            heroDarkCircleFill = Color.Transparent
        )

        /**
         * Fills the same LucyAuthColors fields with the light values inverted; for example, the
         * primary button becomes a white fill with black text. heroDarkCircleFill is Transparent
         * in the light set and white at 0.94 alpha here, so that circle draws visibly only with
         * the dark set.
         */
        val DarkColors = LucyAuthColors(
            pageBackground = Color(0.05f, 0.05f, 0.06f),
            surface = Color(0.12f, 0.12f, 0.13f),
            secondarySurface = Color.White.copy(alpha = 0.06f),
            primaryText = Color.White.copy(alpha = 0.96f),
            heroText = Color.White.copy(alpha = 0.96f),
            secondaryText = Color.White.copy(alpha = 0.62f),
            tertiaryText = Color.White.copy(alpha = 0.42f),
            placeholderText = Color.White.copy(alpha = 0.5f),
            fieldDivider = Color.White.copy(alpha = 0.08f),
            cardStroke = Color.White.copy(alpha = 0.08f),
            legalConsentDialogSurface = Color(0.12f, 0.12f, 0.13f),
            shadow = Color.Black.copy(alpha = 0.26f),
            primaryButtonFill = Color.White,
            primaryButtonText = Color.Black,
            disabledButtonFill = Color.White.copy(alpha = 0.12f),
            navigationAccent = Color.White.copy(alpha = 0.96f),
            heroDarkCircleFill = Color.White.copy(alpha = 0.94f)
        )

        @Composable
        fun colors(
            darkTheme: Boolean = isLucyDarkTheme()
        ): LucyAuthColors = if (darkTheme) DarkColors else LightColors
    }

    /** Dense management-console sizes and colors for the device screens. */
    object Device {
        val horizontalPadding = 16.dp
        val sectionSpacing = 16.dp
        val contentTopPadding = 8.dp
        val contentBottomPadding = 28.dp

        val navigationHeight = 56.dp
        val navigationButtonHitSize = 44.dp
        val navigationSidePadding = 14.dp
        /**
         * The text sizes here are sp and follow the user's font scale, while the dp sizes around
         * them do not, so large font settings can make text outgrow its frames.
         */
        val navigationTitleTextSize = 18.sp
        val navigationActionTextSize = 17.sp
        val navigationIconSize = 18.dp
        val navigationBackIconSize = 22.dp

        // Drawer height as a fraction of the available height.
        val bottomDrawerHeightFraction = 0.94f
        val bottomDrawerCorner = 28.dp
        val bottomDrawerHandleTopPadding = 10.dp
        val bottomDrawerHandleWidth = 44.dp
        /**
         * If used in a RoundedCornerShape, the 3dp corner is clamped to half of the 5dp height,
         * 2.5dp, which gives the handle fully rounded ends.
         */
        val bottomDrawerHandleHeight = 5.dp
        val bottomDrawerHandleCorner = 3.dp
        val panelCorner = 16.dp
        /**
         * Built once, when the object initializes, from panelCorner, and it must stay below
         * panelCorner because object properties initialize in declaration order.
         */
        val moduleShape = RoundedCornerShape(panelCorner)
        val overviewCorner = 16.dp
        val overviewPadding = 16.dp
        val overviewArtworkSize = 56.dp
        val overviewTextSpacing = 5.dp
        val overviewGap = 12.dp
        val overviewTitleTextSize = 17.sp
        val overviewSubtitleTextSize = 13.sp
        val overviewKindTextSize = 12.sp
        val statusDotSize = 6.dp
        val statusBadgeHorizontalPadding = 10.dp
        val statusBadgeVerticalPadding = 4.dp
        val sectionTitleTextSize = 14.sp
        val listRowVerticalPadding = 16.dp
        val listRowHorizontalPadding = 16.dp
        val listIconFrameSize = 22.dp
        val listIconSize = 14.dp
        val listChevronSize = 13.dp
        val listTextSize = 16.sp
        val listValueTextSize = 14.sp
        val listCaptionSize = 12.sp
        val listCaption2Size = 10.sp
        /**
         * These aliases copy their source values at initialization: bodyTextSize is 14sp and
         * captionTextSize is 12sp, and changing the list sizes changes both.
         */
        val bodyTextSize = listValueTextSize
        val captionTextSize = listCaptionSize
        /**
         * A fractional dp becomes a fractional pixel width; for example, at density 2 it is 1.4px,
         * which may render differently from screen to screen.
         */
        val dividerThickness = 0.7.dp
        val menuDividerStart = 34.dp
        val accountArtworkWidth = 52.dp
        val accountArtworkHeight = 44.dp
        val accountArtworkFallbackSize = 40.dp
        val accountDividerStart = 78.dp
        val compactActionHeight = 50.dp
        val compactActionCorner = 12.dp
        val primaryButtonHeight = 46.dp
        val primaryButtonCorner = 10.dp
        val primaryButtonTextSize = 15.sp
        val primaryButtonIconSize = 17.dp
        val overviewArtworkGlyphSize = 21.dp
        val accountArtworkGlyphSize = 18.dp
        val blackButtonHeight = 48.dp
        val blackButtonCorner = 12.dp
        val claimHeroCorner = 26.dp
        val claimHeroHorizontalPadding = 16.dp
        val claimHeroVerticalPadding = 10.dp
        val claimHeroInnerPadding = 16.dp
        val claimHeroArtworkWidth = 76.dp
        val claimHeroArtworkHeight = 60.dp
        val claimHeroTitleTextSize = 20.sp
        val claimTargetRowHeight = 84.dp
        val claimTargetArtworkWidth = 96.dp
        val claimTargetArtworkHeight = 72.dp
        val claimTargetTitleTextSize = 15.sp
        val claimTargetSubtitleTextSize = 12.sp
        val claimTargetCheckSize = 20.dp
        val claimTargetDividerStart = 124.dp
        val activationFieldHeight = 62.dp
        val modelFieldHeight = 48.dp
        val activationSubmitWidth = 96.dp
        val activationSubmitHeight = 38.dp
        val activationSubmitCorner = 8.dp

        val segmentedHeight = 34.dp
        val segmentedCorner = 8.dp
        val mediaTopBarHeight = 54.dp
        // This is a floor, not a fixed panel size.
        val mediaBottomBarMinHeight = 74.dp
        val mediaToolbarButtonHeight = 48.dp
        val mediaToolbarButtonCorner = 16.dp
        val mediaChipHeight = 34.dp
        val mediaChipCorner = 18.dp
        val mediaTileCorner = 8.dp
        val mediaListRowCorner = 14.dp
        val mediaContentSpacing = 12.dp
        val mediaBottomStatusCorner = 14.dp
        /**
         * The media colors sit outside LightColors and DarkColors, so they stay the same whichever
         * theme colors() selects.
         */
        val mediaBackground = Color.Black
        val mediaSurface = Color(0xFF111113)
        /**
         * Unlike the other media hex colors, its leading alpha byte is below FF, so this toolbar
         * fill is slightly translucent.
         */
        val mediaToolbarFill = Color(0xF20B0B0D)
        val mediaToolbarControlFill = Color.White.copy(alpha = 0.12f)
        val mediaBottomToolbarControlFill = Color(0xFF2C2C2E)
        val mediaBottomToolbarDisabledFill = Color(0xFF1C1C1E)
        val mediaToolbarSelectedFill = Color.White
        val mediaToolbarDisabledFill = Color.White.copy(alpha = 0.06f)
        val mediaTileFill = Color(0xFF1C1C1E)
        val mediaPrimaryText = Color.White
        val mediaSecondaryText = Color.White.copy(
            alpha = 0.64f
        )
        val mediaTertiaryText = Color.White.copy(
            alpha = 0.36f
        )
        val mediaStroke = Color.White.copy(
            alpha = 0.14f
        )
        val mediaMenuFill = Color(0xFF1C1C1E)
        val mediaDestructive = Color(0xFFFF453A)
        val mediaAccent = Color(0xFF0A84FF)

        /**
         * The two elevations are meant to be used with the theme's shadow color, whose alpha is
         * much higher in the dark set (0.28) than in the light set (0.04).
         */
        val normalPanelShadowElevation = 1.dp
        val prominentPanelShadowElevation = 2.dp

        /**
         * Every entry is an opaque hex value except shadow. separator is equal to
         * groupedBackground, so a separator drawn directly on that background does not show.
         */
        val LightColors = LucyDeviceColors(
            groupedBackground = Color(0xFFF3F4F6),
            surface = Color.White,
            panel = Color(0xFFFFFFFF),
            secondaryControlFill = Color(0xFFF9FAFB),
            primaryText = Color(0xFF111827),
            secondaryText = Color(0xFF6B7280),
            tertiaryText = Color(0xFF9CA3AF),
            separator = Color(0xFFF3F4F6),
            softStroke = Color(0xFFE5E7EB),
            cardStroke = Color(0xFFE5E7EB),
            accent = Color(0xFF007AFF),
            destructive = Color(0xFFFF3B30),
            success = Color(0xFF34C759),
            warning = Color(0xFFFFCC00),
            disabledFill = Color(0xFFE9E9EF),
            displayArtworkFill = Color(0xFF2E2E32),
            shadow = Color.Black.copy(alpha = 0.04f)
        )

        /**
         * This set relies on white at varying alpha so that the tints blend over the black
         * groupedBackground. cardStroke at 0.18 is drawn stronger than softStroke at 0.10.
         */
        val DarkColors = LucyDeviceColors(
            groupedBackground = Color.Black,
            surface = Color(0xFF1C1C1E),
            panel = Color(0xFF202024),
            secondaryControlFill = Color.White.copy(alpha = 0.12f),
            primaryText = Color.White,
            secondaryText = Color.White.copy(alpha = 0.64f),
            tertiaryText = Color.White.copy(alpha = 0.30f),
            separator = Color.White.copy(alpha = 0.20f),
            softStroke = Color.White.copy(alpha = 0.10f),
            cardStroke = Color.White.copy(alpha = 0.18f),
            accent = Color(0xFF0A84FF),
            destructive = Color(0xFFFF453A),
            success = Color(0xFF32D74B),
            warning = Color(0xFFFFD60A),
            disabledFill = Color.White.copy(alpha = 0.1f),
            displayArtworkFill = Color(0xFF2C2C2E),
            shadow = Color.Black.copy(alpha = 0.28f)
        )

        /**
         * Works like Auth.colors: the default darkTheme is evaluated on each call, an explicit
         * argument overrides it, and the shared LightColors or DarkColors instance is returned.
         */
        @Composable
        fun colors(
            darkTheme: Boolean = isLucyDarkTheme()
        ): LucyDeviceColors = if (darkTheme) DarkColors else LightColors
    }
}
