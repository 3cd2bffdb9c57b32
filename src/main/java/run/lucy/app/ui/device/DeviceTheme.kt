/*
 * Holds the device screens' fixed dimensions, text-scale-aware sizing helpers and color accessors.
 * The sizing helpers read LocalLucyAppTextScale from the current composition, so they must be
 * called from composables. Layout sizes clamp that scale to 0.85..1.10 and then to per-call
 * bounds. The divider-start helpers add row padding, scaled artwork or icon width and a gap, so
 * separators line up with row text. Color accessors read deviceTokens.colors() on each call, and
 * several choose a dark or light variant by testing whether primary text is white.
 */
package run.lucy.app.ui.device

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.ui.LocalLucyAppTextScale
import run.lucy.app.ui.LucyDesignTokens
import run.lucy.app.ui.LucySystemBarsEffect

/**
 * The other token-derived values in this file come from this one Device token set.
 */
internal val deviceTokens = LucyDesignTokens.Device
internal val deviceHorizontalPadding = deviceTokens.horizontalPadding
internal val DeviceSectionSpacing = deviceTokens.sectionSpacing

internal val DevicePolishRowIconFrameSize = 20.dp
internal val DevicePolishRowIconSize = 20.dp
internal val DevicePolishRowChevronSize = 18.dp
internal val DevicePolishRowIconTextGap = 4.dp
internal val DeviceHomeMenuIconTextGap = 12.dp
internal val DeviceHomeMenuChevronSize = 14.dp
internal val DeviceAccountActionsMenuButtonSize = 44.dp
internal val DeviceAccountActionsMenuWidth = 120.dp
internal val DeviceAccountActionsMenuAnchorGap = 4.dp
internal val DevicePolishRowValueGap = 8.dp
internal val DeviceAccountArtworkSize = 40.dp
internal val DeviceAccountArtworkTextGap = 12.dp
internal val DeviceAdvancedRowVerticalPadding = 10.dp
internal val DeviceAdvancedTitleDetailGap = 2.dp
internal val DeviceAdvancedDetailLineHeight = 16.sp
internal val DeviceAdvancedSwitchWidth = 48.dp
internal val DeviceAdvancedSwitchHeight = 24.dp
internal val DeviceAdvancedSwitchThumbSize = 20.dp
internal val DeviceSettingsSwitchWidth = 40.dp
internal val DeviceSettingsSwitchHeight = 24.dp
internal val DeviceSettingsSwitchThumbSize = 20.dp
internal val DeviceConversationRowHorizontalPadding = 14.dp
internal val DeviceConversationRowVerticalPadding = 10.dp
internal val DeviceConversationRowDetailGap = 3.dp
internal val DeviceConversationRowMinHeight = 56.dp
internal val DeviceConversationStackedRowMinHeight = 84.dp
internal val DeviceConversationValueWidth = 132.dp
internal val DeviceSwitchHitSize = 44.dp
internal val DeviceSwitchInnerPadding = 2.dp
internal val DevicePolishClaimOptionMinHeight = 68.dp
internal val DevicePolishClaimArtworkWidth = 52.dp
internal val DevicePolishClaimArtworkHeight = 40.dp
internal val DevicePolishClaimArtworkCorner = 14.dp
internal val DevicePolishClaimArtworkTextGap = 4.dp
/**
 * This is the unscaled sum of padding, 52dp artwork and 4dp gap. scaledDeviceClaimDividerStart
 * computes the same offset with both widths scaled.
 */
internal val DevicePolishClaimDividerStart = deviceTokens.listRowHorizontalPadding + DevicePolishClaimArtworkWidth + DevicePolishClaimArtworkTextGap
internal val DeviceBindingStepMarkerSize = 20.dp
internal val DeviceBindingStepIconTextGap = 4.dp
internal val DeviceBindingContentSpacing = 8.dp
internal val DeviceMediaPolishTopBarHeight = 52.dp
internal val DeviceMediaPolishChipHeight = 42.dp
internal val DeviceMediaPolishSearchHeight = 40.dp
internal val DeviceMediaPolishToolbarButtonHeight = 50.dp
internal val DeviceMediaPolishListSpacing = 10.dp
internal val DeviceMediaPolishStateMinHeight = 300.dp
internal val DeviceMediaBottomOverlayHorizontalPadding = 24.dp
internal val DeviceMediaBottomControlSpacing = 12.dp
internal val DeviceMediaBottomIconSize = 20.dp
internal val DeviceMediaTopActionSize = 44.dp
internal val DeviceMediaGridSpacing = 2.dp
internal val DeviceMediaEmptyStateMessage = "从设备或聊天附件导入后会显示在这里。"

/**
 * Scales linearly with no bounds: a 20dp icon at text scale 1.2 becomes 24dp.
 */
@Composable
internal fun scaledDeviceIconSize(baseSize: Dp): Dp = baseSize * LocalLucyAppTextScale.current

// The lower bound shrinks with a smaller text scale but never grows above the given minimum.
@Composable
internal fun scaledDeviceIconSize(
    baseSize: Dp,
    minimum: Dp,
    maximum: Dp,
): Dp = scaledDeviceIconSize(baseSize).coerceIn(minimum * LocalLucyAppTextScale.current.coerceAtMost(1.0f), maximum)

/**
 * Clamping the scale keeps layout from shrinking below 85% or growing past 110% of its base. For
 * example, at text scale 1.3 a 48dp size becomes 48 × 1.10 = 52.8dp.
 */
@Composable
internal fun scaledDeviceLayoutSize(baseSize: Dp): Dp {
    val scale = LocalLucyAppTextScale.current.coerceIn(0.85f, 1.10f)
    return baseSize * scale
}

/**
 * The bounds apply after scaling and are absolute sizes, not further scaled. coerceIn throws if
 * minimum exceeds maximum.
 */
@Composable
internal fun scaledDeviceLayoutSize(
    baseSize: Dp,
    minimum: Dp,
    maximum: Dp,
): Dp = scaledDeviceLayoutSize(baseSize).coerceIn(minimum, maximum)

/**
 * Never exceeds the base size and can shrink to 85% of it. For example, 14dp becomes 11.9dp at
 * scale 0.85 and stays 14dp at scale 1.1.
 */
@Composable
internal fun scaledDeviceTightSize(baseSize: Dp): Dp = scaledDeviceLayoutSize(baseSize, baseSize * 0.85f, baseSize)

/**
 * Forces black status and navigation bars with light icons, whatever the app palette is.
 */
@Composable
internal fun DeviceMediaSystemBarsEffect() {
    LucySystemBarsEffect(
        statusBarColor = Color.Black,
        navigationBarColor = Color.Black,
        useDarkStatusBarIcons = false,
        useDarkNavigationBarIcons = false,
    )
}

@Composable
internal fun scaledDeviceCardPadding(): Dp = scaledDeviceTightSize(14.dp)

/**
 * Rows may shrink to a 10dp floor but never grow past the token value. The token must therefore be
 * at least 10dp, or coerceIn throws.
 */
@Composable
internal fun scaledDeviceRowVerticalPadding(): Dp = scaledDeviceLayoutSize(
    deviceTokens.listRowVerticalPadding,
    10.dp,
    deviceTokens.listRowVerticalPadding,
)

/**
 * Same pattern with a 42dp floor. The token height is the ceiling, so larger text never makes the
 * button taller.
 */
@Composable
internal fun scaledDevicePrimaryButtonHeight(): Dp = scaledDeviceLayoutSize(
    deviceTokens.primaryButtonHeight,
    42.dp,
    deviceTokens.primaryButtonHeight,
)

/**
 * Same pattern with a 44dp floor, so the token must be at least 44dp.
 */
@Composable
internal fun scaledDeviceBlackButtonHeight(): Dp = scaledDeviceLayoutSize(
    deviceTokens.blackButtonHeight,
    44.dp,
    deviceTokens.blackButtonHeight,
)

/**
 * Uses the same 85%-to-100% range as scaledDeviceTightSize.
 */
@Composable
internal fun scaledDeviceArtworkSize(baseSize: Dp): Dp = scaledDeviceLayoutSize(baseSize, baseSize * 0.85f, baseSize)

/**
 * The icon frame grows with text scale up to a 24dp cap. At scale 1.3, 26dp is capped to 24dp,
 * giving padding + 24 + 4. At scale 0.9 the minimum also drops to 18dp, so the frame is 18dp.
 */
@Composable
internal fun scaledDevicePolishMenuDividerStart(): Dp = deviceTokens.listRowHorizontalPadding +
    scaledDeviceIconSize(DevicePolishRowIconFrameSize, DevicePolishRowIconFrameSize, 24.dp) +
    DevicePolishRowIconTextGap

/**
 * At scale 1.0 this is padding + 40 + 12 = padding + 52dp. At scale 0.85 both parts shrink, giving
 * padding + 34 + 10.2dp.
 */
@Composable
internal fun scaledDeviceAccountDividerStart(): Dp = deviceTokens.listRowHorizontalPadding +
    scaledDeviceArtworkSize(DeviceAccountArtworkSize) +
    scaledDeviceLayoutSize(DeviceAccountArtworkTextGap, DeviceAccountArtworkTextGap * 0.85f, DeviceAccountArtworkTextGap)

/**
 * Scaled counterpart of DevicePolishClaimDividerStart. At scale 1.0 it equals padding + 56dp, and
 * at 0.85 it is padding + 44.2 + 3.4dp.
 */
@Composable
internal fun scaledDeviceClaimDividerStart(): Dp = deviceTokens.listRowHorizontalPadding +
    scaledDeviceLayoutSize(DevicePolishClaimArtworkWidth, DevicePolishClaimArtworkWidth * 0.85f, DevicePolishClaimArtworkWidth) +
    scaledDeviceLayoutSize(DevicePolishClaimArtworkTextGap, DevicePolishClaimArtworkTextGap * 0.85f, DevicePolishClaimArtworkTextGap)

/**
 * Each accessor reads colors() at call time, so results follow the palette the tokens return for
 * the current composition.
 */
@Composable
internal fun deviceGroupedBackground(): Color = deviceTokens.colors().groupedBackground

@Composable
internal fun deviceCardFill(): Color = deviceTokens.colors().surface

@Composable
internal fun devicePanelFill(): Color = deviceTokens.colors().panel

@Composable
internal fun deviceSecondaryControlFill(): Color = deviceTokens.colors().secondaryControlFill

@Composable
internal fun devicePrimaryText(): Color = deviceTokens.colors().primaryText

@Composable
internal fun deviceSecondaryText(): Color = deviceTokens.colors().secondaryText

@Composable
internal fun deviceSeparator(): Color = deviceTokens.colors().separator

@Composable
internal fun deviceSoftStroke(): Color = deviceTokens.colors().softStroke

@Composable
internal fun deviceChevron(): Color = deviceTokens.colors().tertiaryText

// White primary text marks the dark palette.
@Composable
internal fun deviceListChevronTint(): Color = if (deviceTokens.colors().primaryText == Color.White) {
    Color(0xFF7E7E84)
} else {
    Color(0xFF8E8E93)
}

@Composable
internal fun deviceAccent(): Color = deviceTokens.colors().accent

/**
 * Neutral icons share the primary text color, so they invert along with the palette.
 */
@Composable
internal fun deviceNeutralIcon(): Color = devicePrimaryText()

/**
 * The dark palette reuses secondary text, while the light palette uses a fixed gray.
 */
@Composable
internal fun deviceMenuIconTint(): Color = if (deviceTokens.colors().primaryText == Color.White) {
    deviceSecondaryText()
} else {
    Color(0xFF4B5563)
}

/**
 * Dark mode reuses the secondary control fill, while light mode uses a fixed pale gray.
 */
@Composable
internal fun deviceServerArtworkFill(): Color = if (deviceTokens.colors().primaryText == Color.White) {
    deviceSecondaryControlFill()
} else {
    Color(0xFFF3F4F6)
}

/**
 * Dark mode uses primary text at 72% alpha, while light mode uses a fixed dark gray.
 */
@Composable
internal fun deviceServerArtworkTint(): Color = if (deviceTokens.colors().primaryText == Color.White) {
    devicePrimaryText().copy(alpha = 0.72f)
} else {
    Color(0xFF374151)
}

/**
 * Paired with devicePrimaryActionContent, this inverts the card palette: the fill takes the text
 * color and the label takes the card color.
 */
@Composable
internal fun devicePrimaryActionFill(): Color = devicePrimaryText()

@Composable
internal fun devicePrimaryActionContent(): Color = deviceCardFill()

@Composable
internal fun deviceDestructive(): Color = deviceTokens.colors().destructive

@Composable
internal fun deviceSuccess(): Color = deviceTokens.colors().success

@Composable
internal fun deviceWarning(): Color = deviceTokens.colors().warning

@Composable
internal fun deviceDisabledFill(): Color = deviceTokens.colors().disabledFill

@Composable
internal fun deviceShadow(): Color = deviceTokens.colors().shadow

/**
 * Failed and Unbound share the destructive color, and Ready alone uses success. Every other listed
 * state falls back to warning. As a when expression with no else, it compiles only while every
 * listed case is covered.
 */
@Composable
internal fun deviceStatusColor(kind: DeviceConnectionKind): Color = when (kind) {
    DeviceConnectionKind.Ready -> deviceSuccess()
    DeviceConnectionKind.Failed -> deviceDestructive()
    DeviceConnectionKind.Unbound -> deviceDestructive()
    DeviceConnectionKind.MissingRuntime,
    DeviceConnectionKind.Pending,
    DeviceConnectionKind.Checking,
    DeviceConnectionKind.Offline,
    -> deviceWarning()
}
