package run.lucy.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Single source for sizes and colors. Values are read directly, not through a CompositionLocal, so
 * changing one affects every screen that uses it.
 */
internal object LucyDesignTokens {
    /* ───────── Texture colors ─────────
     *
     * Hardcoded Color literals. They don't derive from
     * `MaterialTheme.colorScheme`, so they don't track Compose theme changes.
     */
    val Background: Color = Color(0xFFFAFAF7)
    val Surface: Color = Color(0xFFFFFFFF)
    val Field: Color = Color(0xFFF5F5F2)
    val Stroke: Color = Color(0xFFE2E2DC)
    val PrimaryText: Color = Color(0xFF111111)
    val SecondaryText: Color = Color(0xFF62625C)
    val TertiaryText: Color = Color(0xFF94948C)
    val Destructive: Color = Color(0xFF9A3412)
    val ErrorField: Color = Color(0xFFFFF7ED)
    val ErrorStroke: Color = Color(0xFFFDBA74)

    val PagePadding = 18.dp
    val ControlHeight = 44.dp
    val ComposerHeight = 76.dp
    val CompactRadius = 12.dp
    val ControlRadius = 14.dp
    val CardRadius = 16.dp
    val BubbleRadius = 24.dp

    /** Layout data and colors for onboarding/auth. */
    object Auth {
        val EntryHorizontalPadding = 48.dp
        val FixedHorizontalPadding = 24.dp
        val EntryTopPadding = 58.dp
        val FixedTopPadding = 44.dp

        val HeroTopSpacing = 30.dp
        val HeroBottomSpacing = 34.dp
        val HeroOuterSize = 88.dp
        val HeroImageSize = 80.dp
        val HeroLogoTextGap = 12.dp
        val HeroTextWidth = 210.dp
        val HeroTextHeight = 38.dp
        /**
         * Declared in dp, not sp, so the hero text does not follow the user's font scale. Its line
         * height equals HeroTextHeight, which makes one line fill the box exactly.
         */
        val HeroTextSize = 31.dp
        val HeroTextLineHeight = 38.dp
        /**
         * Width reserved for the cursor beside the hero text, kept apart from the scaled cursor
         * metrics below.
         */
        val HeroCursorBalancedSlotWidth = 8.dp

        val LegalConsentBottomPadding = 24.dp
        /**
         * Space held back for the legal consent block so content above it is not covered. It is
         * kept separate from the consent's own bottom padding.
         */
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
         * Width divided by height, so cells come out taller than wide. For example, a 41-wide cell
         * is 41 / 0.82 = 50 tall.
         */
        val CodeCellAspectRatio = 0.82f
        val CodeRequestButtonWidth = 82.dp
        val CodeRequestButtonHeight = 44.dp
        val CodeRequestButtonRadius = 14.dp

        /** Hero cursor metrics, as fractions of the hero text size. */
        const val HeroCursorWidthScale = 0.065f
        /**
         * Worked number: with HeroTextSize of 31, the cursor is about 31 × 0.76 ≈ 23.6 tall and 31
         * × 0.065 ≈ 2.0 wide, and it sits 31 × 0.015 ≈ 0.5 from the text. These are plain floats,
         * so the caller applies the unit.
         */
        const val HeroCursorHeightScale = 0.76f
        const val HeroCursorBaselineDescentScale = 0.9f
        const val HeroCursorTextGapScale = 0.015f

        /**
         * Built with Color(r, g, b) floats, so each channel runs 0..1 rather than 0..255, and
         * alpha defaults to fully opaque.
         */
        val LightColors = LucyAuthColors(
            page = Color(0.985f, 0.985f, 0.98f),
            field = Color.White,
            fieldBorder = Color.Black.copy(alpha = 0.03f),
            apiRowFill = Color.Black,
            apiRowForeground = Color.Black.copy(alpha = 0.92f),
            apiRowMutedForeground = Color.Black.copy(alpha = 0.5f),
            apiRowUrlForeground = Color.Black.copy(alpha = 0.34f),
            apiRowBadgeForeground = Color.Black.copy(alpha = 0.34f),
            apiRowBadgeFill = Color.Black.copy(alpha = 0.06f),
            alternateIconBorder = Color.Black.copy(alpha = 0.08f),
            alternateIconFill = Color.White,
            primaryFill = Color.Black.copy(alpha = 0.06f),
            primaryForeground = Color.Black,
            secondaryFill = Color.White,
            secondaryForeground = Color.Black.copy(alpha = 0.12f),
            secondaryBorder = Color.Black,
            summaryFill = Color.Transparent
        )

        /**
         * Must supply every LucyAuthColors field that LightColors does, so that colors() returns
         * interchangeable sets and callers never branch on the theme themselves.
         */
        val DarkColors = LucyAuthColors(
            page = Color(0.05f, 0.05f, 0.06f),
            field = Color(0.12f, 0.12f, 0.13f),
            fieldBorder = Color.White.copy(alpha = 0.06f),
            apiRowFill = Color.White.copy(alpha = 0.96f),
            apiRowForeground = Color.White.copy(alpha = 0.96f),
            apiRowMutedForeground = Color.White.copy(alpha = 0.62f),
            apiRowUrlForeground = Color.White.copy(alpha = 0.42f),
            apiRowBadgeForeground = Color.White.copy(alpha = 0.5f),
            apiRowBadgeFill = Color.White.copy(alpha = 0.08f),
            alternateIconBorder = Color.White.copy(alpha = 0.08f),
            alternateIconFill = Color(0.12f, 0.12f, 0.13f),
            primaryFill = Color.Black.copy(alpha = 0.26f),
            primaryForeground = Color.White,
            secondaryFill = Color.Black,
            secondaryForeground = Color.White.copy(alpha = 0.12f),
            secondaryBorder = Color.White.copy(alpha = 0.96f),
            summaryFill = Color.White.copy(alpha = 0.94f)
        )

        /**
         * The default argument reads isLucyDarkTheme() at composition time, so it is only valid
         * inside a composable. Passing darkTheme explicitly picks a palette without consulting
         * that function.
         */
        @Composable
        fun colors(
            darkTheme: Boolean = isLucyDarkTheme()
        ): LucyAuthColors = if (darkTheme) DarkColors else LightColors
    }

    /** Dense management-console sizes and colors for the device screens. */
    object Device {
        val HorizontalPadding = 16.dp
        val SectionSpacing = 16.dp
        val ContentTopPadding = 8.dp
        val ContentBottomPadding = 28.dp

        val NavigationHeight = 56.dp
        val NavigationButtonHitSize = 44.dp
        val NavigationSidePadding = 14.dp
        /**
         * Text sizes here use sp so they scale with the user's font setting. Boxes and gaps use dp
         * and do not.
         */
        val NavigationTitleTextSize = 18.sp
        val NavigationActionTextSize = 17.sp
        val NavigationIconSize = 18.dp
        val NavigationBackIconSize = 22.dp

        // Drawer height as a fraction of the available height.
        val BottomDrawerHeightFraction = 0.94f
        val BottomDrawerCorner = 28.dp
        val BottomDrawerHandleTopPadding = 10.dp
        val BottomDrawerHandleWidth = 44.dp
        val BottomDrawerHandleHeight = 5.dp
        val BottomDrawerHandleCorner = 3.dp
        val PanelCorner = 16.dp
        val OverviewCorner = 16.dp
        val OverviewPadding = 16.dp
        val OverviewArtworkSize = 56.dp
        val OverviewTextSpacing = 5.dp
        val OverviewGap = 12.dp
        val OverviewTitleTextSize = 17.sp
        val OverviewSubtitleTextSize = 13.sp
        val OverviewKindTextSize = 12.sp
        val StatusDotSize = 6.dp
        val StatusBadgeHorizontalPadding = 10.dp
        val StatusBadgeVerticalPadding = 4.dp
        val SectionTitleTextSize = 14.sp
        val ListRowVerticalPadding = 16.dp
        val ListRowHorizontalPadding = 16.dp
        val ListIconFrameSize = 22.dp
        val ListIconSize = 14.dp
        val ListChevronSize = 13.dp
        val ListTextSize = 16.sp
        val ListValueTextSize = 14.sp
        val ListCaptionSize = 12.sp
        val ListCaption2Size = 10.sp
        /**
         * Thinner than one dp. On low-density screens it may round to a single pixel or less.
         */
        val DividerThickness = 0.7.dp
        val MenuDividerStart = 34.dp
        val AccountArtworkWidth = 52.dp
        val AccountArtworkHeight = 44.dp
        val AccountArtworkFallbackSize = 40.dp
        val AccountDividerStart = 78.dp
        val CompactActionHeight = 50.dp
        val CompactActionCorner = 12.dp
        val PrimaryButtonHeight = 46.dp
        val PrimaryButtonCorner = 10.dp
        val PrimaryButtonTextSize = 15.sp
        val PrimaryButtonIconSize = 17.dp
        val OverviewArtworkGlyphSize = 21.dp
        val AccountArtworkGlyphSize = 18.dp
        val BlackButtonHeight = 48.dp
        val BlackButtonCorner = 12.dp
        val ClaimHeroCorner = 26.dp
        val ClaimHeroHorizontalPadding = 16.dp
        val ClaimHeroVerticalPadding = 10.dp
        val ClaimHeroInnerPadding = 16.dp
        val ClaimHeroArtworkWidth = 76.dp
        val ClaimHeroArtworkHeight = 60.dp
        val ClaimHeroTitleTextSize = 20.sp
        val ClaimTargetRowHeight = 84.dp
        val ClaimTargetArtworkWidth = 96.dp
        val ClaimTargetArtworkHeight = 72.dp
        val ClaimTargetTitleTextSize = 15.sp
        val ClaimTargetSubtitleTextSize = 12.sp
        val ClaimTargetCheckSize = 20.dp
        val ClaimTargetDividerStart = 124.dp
        val ActivationFieldHeight = 62.dp
        val ModelFieldHeight = 48.dp
        val ActivationSubmitWidth = 96.dp
        val ActivationSubmitHeight = 38.dp
        val ActivationSubmitCorner = 8.dp

        val SegmentedHeight = 34.dp
        val SegmentedCorner = 8.dp
        val MediaTopBarHeight = 54.dp
        // This is a floor, not a fixed panel size.
        val MediaBottomBarMinHeight = 74.dp
        val MediaToolbarButtonHeight = 48.dp
        val MediaToolbarButtonCorner = 16.dp
        val MediaChipHeight = 34.dp
        val MediaChipCorner = 18.dp
        val MediaTileCorner = 8.dp
        val MediaListRowCorner = 14.dp
        val MediaContentSpacing = 12.dp
        val MediaBottomStatusCorner = 14.dp
        /**
         * Media tokens are fixed dark values with no light counterpart. Media screens stay dark
         * whichever palette colors() returns.
         */
        val MediaBackground = Color.Black
        val MediaSurface = Color(0xFF111113)
        /**
         * The leading F2 byte is alpha, so this fill is slightly translucent rather than opaque.
         */
        val MediaToolbarFill = Color(0xF20B0B0D)
        val MediaToolbarControlFill = Color.White.copy(alpha = 0.12f)
        val MediaBottomToolbarControlFill = Color(0xFF2C2C2E)
        val MediaBottomToolbarDisabledFill = Color(0xFF1C1C1E)
        val MediaToolbarSelectedFill = Color.White
        val MediaToolbarDisabledFill = Color.White.copy(alpha = 0.06f)
        val MediaTileFill = Color(0xFF1C1C1E)
        val MediaPrimaryText = Color.White
        val MediaSecondaryText = Color.White.copy(
            alpha = 0.64f
        )
        val MediaTertiaryText = Color.White.copy(
            alpha = 0.36f
        )
        val MediaStroke = Color.White.copy(
            alpha = 0.14f
        )
        val MediaMenuFill = Color(0xFF1C1C1E)
        val MediaDestructive = Color(0xFFFF453A)
        val MediaAccent = Color(0xFF0A84FF)

        /**
         * Shadow elevations shared by both themes. Only the shadow color, cardShadow, changes per
         * palette.
         */
        val NormalPanelShadowElevation = 1.dp
        val ProminentPanelShadowElevation = 2.dp

        /**
         * cardPressed is the same opaque white as card in this palette, so pressing a card in
         * light mode shows no fill change.
         */
        val LightColors = LucyDeviceColors(
            pane = Color(0xFFF3F4F6),
            card = Color.White,
            cardPressed = Color(0xFFFFFFFF),
            scrim = Color(0xFFF9FAFB),
            primaryText = Color(0xFF111827),
            secondaryText = Color(0xFF6B7280),
            tertiaryText = Color(0xFF9CA3AF),
            submenuArtworkPlaceholder = Color(0xFFF3F4F6),
            selectedAvatarFill = Color(0xFFE5E7EB),
            selectedStroke = Color(0xFFE5E7EB),
            checkBlue = Color(0xFF007AFF),
            diagnosticStageDark = Color(0xFFFF3B30),
            diagnosticStageLight = Color(0xFF34C759),
            diagnosticStageAmber = Color(0xFFFFCC00),
            diagnosticStagePosterSurface = Color(0xFFE9E9EF),
            codeBlack = Color(0xFF2E2E32),
            cardShadow = Color.Black.copy(alpha = 0.04f)
        )

        /**
         * The dark palette uses white at reduced alpha in many slots where the light palette uses
         * opaque grays. These tokens therefore blend with whatever sits behind them.
         */
        val DarkColors = LucyDeviceColors(
            pane = Color.Black,
            card = Color(0xFF1C1C1E),
            cardPressed = Color(0xFF202024),
            scrim = Color.White.copy(alpha = 0.12f),
            primaryText = Color.White,
            secondaryText = Color.White.copy(alpha = 0.64f),
            tertiaryText = Color.White.copy(alpha = 0.30f),
            submenuArtworkPlaceholder = Color.White.copy(alpha = 0.20f),
            selectedAvatarFill = Color.White.copy(alpha = 0.10f),
            selectedStroke = Color.White.copy(alpha = 0.18f),
            checkBlue = Color(0xFF0A84FF),
            diagnosticStageDark = Color(0xFFFF453A),
            diagnosticStageLight = Color(0xFF32D74B),
            diagnosticStageAmber = Color(0xFFFFD60A),
            diagnosticStagePosterSurface = Color.White.copy(alpha = 0.1f),
            codeBlack = Color(0xFF2C2C2E),
            cardShadow = Color.Black.copy(alpha = 0.28f)
        )

        /**
         * Same contract as Auth.colors. Both palettes below are fixed objects, so repeated calls
         * return the same instances.
         */
        @Composable
        fun colors(
            darkTheme: Boolean = isLucyDarkTheme()
        ): LucyDeviceColors = if (darkTheme) DarkColors else LightColors
    }
}
