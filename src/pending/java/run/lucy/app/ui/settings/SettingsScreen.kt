/*
 * Collects the fixed sizes, text sizes, font weights, link targets and colours of the settings UI,
 * and adds composable getters that choose colours during composition. Getters that depend on the
 * theme first read isDarkAppearance, which checks the current MaterialTheme background. They then
 * pick either a LucyDesignTokens device colour or a fixed light value. Some getters are built from
 * other getters, so the action colours follow the text and card colours. Values marked internal
 * are read by other files in the module, and private ones are visible only here.
 */
package run.lucy.app.ui.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.ui.LucyDesignTokens

// Shared sizing, spacing, typography and colour values for the settings screens,
// plus small composable getters that read colours from the design tokens.

private const val AccountClosureVerificationCodeLength = 6
/**
 * The link targets are compile-time constants with no check at runtime, so changing one needs a
 * rebuild.
 */
private const val PrivacyPolicyUrl = "https://app.provider.example/privacy_android.html"
private const val UserAgreementUrl = "https://app.provider.example/service.html"
private const val IcpRecordUrl = "https://beian.miit.gov.cn/#/home"

/**
 * These ARGB literals are used only in light appearance, and unlike the getters below they never
 * follow the theme.
 */
private val ModelUsageBackground = Color(0xFFF7F9FB)
private val ModelUsagePrimary = Color(0xFF0040E0)
private val ModelUsageOnSurface = Color(0xFF191C1E)
private val ModelUsageOnSurfaceVariant = Color(0xFF434656)
private val ModelUsageSurfaceVariant = Color(0xFFE0E3E5)

private val CardHorizontalMargin = 16.dp
private val AppearanceCardPadding = 14.dp
private val SettingsActionButtonCorner = 14.dp
private val SettingsPrimaryAccountAvatarSize = 48.dp

private val SettingsBalanceActionGap = 12.dp

/**
 * The corner radii are plain Ints rather than Dp, so any code that reads them must convert them
 * itself.
 */
private val CardCornerRadius = 24
private val SettingsRootCardCornerRadius = 16
private val SettingsCloseIconSize = 18.dp
/**
 * Internal sizes like this one are shared with other settings files, so changing one also changes
 * those screens.
 */
internal val SettingsBackIconSize = 18.dp
private val SettingsRowIconFrameSize = 20.dp
private val SettingsRowIconSize = 20.dp
private val SettingsRowChevronIconSize = 14.dp
private val SettingsRowIconTextGap = 12.dp
private val SettingsRowHorizontalPadding = 16.dp
private val SettingsRowHeight = 56.dp
private val SettingsRowTitleSize = 16.sp
private val SettingsRowDetailSize = 14.sp
private val AccountActionIconFrameSize = 40.dp
private val AccountActionIconSize = 20.dp
private val AccountRevealButtonSize = 20.dp
private val AccountRevealIconSize = 16.dp
private val AccountToggleChevronIconSize = 16.dp
private val SavedAccountRowBaseHeight = 64.dp
/**
 * This is set in dp, so the same threshold scales with screen density.
 */
private val SavedAccountSwipeIntentThreshold = 24.dp
private val SavedAccountAddRowBaseHeight = 52.dp
private val SavedAccountSwitchIconSize = 20.dp
internal val FeedbackHeaderIconFrameSize = 38.dp
internal val FeedbackHeaderIconSize = 18.dp
private val FeedbackImageRemoveButtonSize = 22.dp
private val FeedbackImageRemoveIconSize = 10.dp
private val SettingsTopBarHeight = 56.dp
private val SettingsRootTopInset = 16.dp
private val SettingsRootBottomInset = 24.dp
private val SettingsSectionHeaderTopSpacing = 24.dp
private val SettingsSectionHeaderBottomSpacing = 8.dp
private val SettingsFooterTopSpacing = 12.dp
private val SettingsAccountAvatarSize = 40.dp
private val SettingsAccountCardPadding = 16.dp
private val SettingsAccountInnerSpacing = 16.dp
internal val SettingsIconButtonHitSize = 44.dp
private val SettingsPillButtonHeight = 32.dp
private val SettingsRootPillButtonHeight = 28.dp
private val SettingsPillButtonHorizontalPadding = 12.dp
private val SettingsPillButtonCorner = 50.dp
private val SettingsDialogButtonHeight = 44.dp
private val SettingsPrimaryButtonHeight = 48.dp
private val SettingsValueStackBreakpoint = 220.dp
private val SettingsNavigationDetailSpacing = 8.dp
private val SettingsNavigationDetailWeight = 1.15f
/**
 * These are lower limits for text that is shrunk to fit, and the dense variant may go one sp
 * smaller.
 */
private val SettingsFittedTextMinSize = 8.sp
private val SettingsFittedDenseTextMinSize = 7.sp
internal val SettingsTopBarTitleWeight = FontWeight.Bold
private val SettingsSectionTitleWeight = FontWeight.Medium
internal val SettingsRowTitleWeight = FontWeight.Medium
private val SettingsBodyTextWeight = FontWeight.Normal
private val SettingsActionTextWeight = FontWeight.SemiBold
internal val SettingsEmphasisTextWeight = FontWeight.SemiBold
private val SettingsSelectedControlWeight = FontWeight.SemiBold
private val SettingsUnselectedControlWeight = FontWeight.Medium

/**
 * Because this is a static local, providing a new scale recomposes the whole subtree under the
 * provider. Where no value is provided, the scale is 1f.
 */
private val LocalSettingsIconScale: ProvidableCompositionLocal<Float> = staticCompositionLocalOf { 1f }

/**
 * The light or dark choice is worked out from the background colour, not from a system flag. For
 * example, a white background has luminance 1.0 and gives light, while black has 0.0 and gives
 * dark.
 */
private val isDarkAppearance: Boolean
    @Composable get() = MaterialTheme.colorScheme.background.luminance() < 0.5f

/**
 * In dark appearance this uses the grouped token background, and otherwise the fixed light
 * background.
 */
private val PageBackground: Color
    @Composable get() =
        if (isDarkAppearance) LucyDesignTokens.Device.colors().groupedBackground
        else ModelUsageBackground

private val CardBackground: Color
    @Composable get() =
        if (isDarkAppearance) LucyDesignTokens.Device.colors().surface
        else Color.White

internal val TertiaryFill: Color
    @Composable get() = LucyDesignTokens.Device.colors().secondaryControlFill

internal val PrimaryText: Color
    @Composable get() = LucyDesignTokens.Device.colors().primaryText

internal val SecondaryText: Color
    @Composable get() = LucyDesignTokens.Device.colors().secondaryText

private val SeparatorColor: Color
    @Composable get() = LucyDesignTokens.Device.colors().separator

internal val AccentBlue: Color
    @Composable get() = LucyDesignTokens.Device.colors().accent

internal val destructiveColor: Color
    @Composable get() = LucyDesignTokens.Device.colors().destructive

/**
 * The primary action is drawn inverted: its fill is the text colour and its content is the card
 * colour. In light appearance that means dark fill with white content.
 */
private val PrimaryActionFill: Color
    @Composable get() = PrimaryText

private val PrimaryActionContent: Color
    @Composable get() = CardBackground

internal val NeutralIconColor: Color
    @Composable get() = PrimaryText

/**
 * In light appearance the stroke is a fixed colour at 30% alpha, so it blends with the card below.
 */
private val SettingsCardStroke: Color
    @Composable get() =
        if (isDarkAppearance) LucyDesignTokens.Device.colors().softStroke
        else Color(0xFFC4C5D9).copy(alpha = 0.3f)

/**
 * The shadow ignores isDarkAppearance and relies on the token colour alone.
 */
private val SettingsCardShadow: Color
    @Composable get() = LucyDesignTokens.Device.colors().shadow
