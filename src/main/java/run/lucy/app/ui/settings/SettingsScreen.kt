/*
 * Collects the fixed sizes, text sizes, font weights, link targets and colours of the settings UI,
 * and adds composable getters that choose colours during composition. Getters that depend on the
 * theme first read isDarkAppearance, which checks the current MaterialTheme background. They then
 * pick either a LucyDesignTokens device colour or a fixed light value. Some getters are built from
 * other getters, so the action colours follow the text and card colours. Values marked internal
 * are read by other files in the module, and private ones are visible only here.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.horizontalScroll
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale
import kotlin.Pair
import kotlin.collections.chunked
import kotlin.math.roundToInt
import kotlin.text.Regex
import run.lucy.app.AppAppearancePreference
import run.lucy.app.AppLogoChoice
import run.lucy.app.AppTextSizePreference
import run.lucy.app.CephalonModelUsageRecord
import run.lucy.app.CephalonUserStatus
import run.lucy.app.ChatMarkdownRenderStyle
import run.lucy.app.FeedbackImageDraft
import run.lucy.app.R
import run.lucy.app.SavedCephalonAccount
import run.lucy.app.ui.LucyDesignTokens
import run.lucy.app.ui.blockPointerPassThrough
import run.lucy.app.ui.device.DeviceIcon
import run.lucy.app.ui.device.DeviceIconKind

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
internal val ModelUsageBackground = Color(0xFFF7F9FB)
private val ModelUsagePrimary = Color(0xFF0040E0)
internal val ModelUsageOnSurface = Color(0xFF191C1E)
private val ModelUsageOnSurfaceVariant = Color(0xFF434656)
private val ModelUsageSurfaceVariant = Color(0xFFE0E3E5)

private val CardHorizontalMargin = 16.dp
internal val AppearanceCardPadding = 14.dp
internal val SettingsActionButtonCorner = 14.dp
private val SettingsPrimaryAccountAvatarSize = 48.dp

internal val SettingsBalanceActionGap = 12.dp

/**
 * The corner radii are plain Ints rather than Dp, so any code that reads them must convert them
 * itself.
 */
internal val CardCornerRadius = 24
private val SettingsRootCardCornerRadius = 16
private val SettingsCloseIconSize = 18.dp
/**
 * Internal sizes like this one are shared with other settings files, so changing one also changes
 * those screens.
 */
internal val SettingsBackIconSize = 18.dp
internal val SettingsRowIconFrameSize = 20.dp
internal val SettingsRowIconSize = 20.dp
internal val SettingsRowChevronIconSize = 14.dp
internal val SettingsRowIconTextGap = 12.dp
internal val SettingsRowHorizontalPadding = 16.dp
internal val SettingsRowHeight = 56.dp
internal val SettingsRowTitleSize = 16.sp
internal val SettingsRowDetailSize = 14.sp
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
internal val SettingsTopBarHeight = 56.dp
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
internal val SettingsPrimaryButtonHeight = 48.dp
private val SettingsValueStackBreakpoint = 220.dp
internal val SettingsNavigationDetailSpacing = 8.dp
internal val SettingsNavigationDetailWeight = 1.15f
/**
 * These are lower limits for text that is shrunk to fit, and the dense variant may go one sp
 * smaller.
 */
internal val SettingsFittedTextMinSize = 8.sp
internal val SettingsFittedDenseTextMinSize = 7.sp
internal val SettingsTopBarTitleWeight = FontWeight.Bold
internal val SettingsSectionTitleWeight = FontWeight.Medium
internal val SettingsRowTitleWeight = FontWeight.Medium
private val SettingsBodyTextWeight = FontWeight.Normal
internal val SettingsActionTextWeight = FontWeight.SemiBold
internal val SettingsEmphasisTextWeight = FontWeight.SemiBold
private val SettingsSelectedControlWeight = FontWeight.SemiBold
private val SettingsUnselectedControlWeight = FontWeight.Medium

/**
 * Because this is a static local, providing a new scale recomposes the whole subtree under the
 * provider. Where no value is provided, the scale is 1f.
 */
internal val LocalSettingsIconScale: ProvidableCompositionLocal<Float> = staticCompositionLocalOf { 1f }

/**
 * The light or dark choice is worked out from the background colour, not from a system flag. For
 * example, a white background has luminance 1.0 and gives light, while black has 0.0 and gives
 * dark.
 */
internal val isDarkAppearance: Boolean
    @Composable get() = MaterialTheme.colorScheme.background.luminance() < 0.5f

/**
 * In dark appearance this uses the grouped token background, and otherwise the fixed light
 * background.
 */
internal val PageBackground: Color
    @Composable get() =
        if (isDarkAppearance) LucyDesignTokens.Device.colors().groupedBackground
        else ModelUsageBackground

internal val CardBackground: Color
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
internal val PrimaryActionFill: Color
    @Composable get() = PrimaryText

internal val PrimaryActionContent: Color
    @Composable get() = CardBackground

internal val NeutralIconColor: Color
    @Composable get() = PrimaryText

/**
 * In light appearance the stroke is a fixed colour at 30% alpha, so it blends with the card below.
 */
internal val SettingsCardStroke: Color
    @Composable get() =
        if (isDarkAppearance) LucyDesignTokens.Device.colors().softStroke
        else Color(0xFFC4C5D9).copy(alpha = 0.3f)

/**
 * The shadow ignores isDarkAppearance and relies on the token colour alone.
 */
private val SettingsCardShadow: Color
    @Composable get() = LucyDesignTokens.Device.colors().shadow

/*
 * Supplies the colours, sizes and scaling helpers for the settings and model-usage screens. Almost
 * every colour is a composable getter that branches on isDarkAppearance: the dark branch mostly
 * reads the device token palette from LucyDesignTokens.Device.colors(false), and the light branch
 * mostly uses a fixed ARGB literal. Because the getters are composable, each value is read at
 * composition time rather than stored. The two scaling helpers at the end adjust a base Dp by an
 * icon scale from a composition local or by the system font scale.
 */
/**
 * Single switch for every appearance-dependent getter below; it reads the isDarkAppearance
 * property above.
 */
@Composable
@JvmName("isDarkAppearanceCall")
internal fun isDarkAppearance(): Boolean = isDarkAppearance
/**
 * Private; in dark appearance settingsMenuIconColor reuses it.
 */
internal val secondaryText: Color
    @Composable @JvmName("getSettingsSecondaryText") get() = if (isDarkAppearance()) Color(0xFFD5D9E0) else Color(0xFF576070)
val settingsGroupedBackground: Color
    @Composable get() = if (isDarkAppearance()) LucyDesignTokens.Device.colors(false).groupedBackground else Color(0xFFF2F3F4)
val settingsSecondaryBackground: Color
    @Composable get() = if (isDarkAppearance()) LucyDesignTokens.Device.colors(false).surface else Color.White
val settingsSecondaryFill: Color
    @Composable get() = if (isDarkAppearance()) LucyDesignTokens.Device.colors(false).secondaryControlFill else Color(0xFFF0F0F2)
val settingsTertiaryFill: Color
    @Composable get() = if (isDarkAppearance()) LucyDesignTokens.Device.colors(false).disabledFill else Color(0xFFE3E5EA)
val settingsSeparator: Color
    @Composable get() = if (isDarkAppearance()) LucyDesignTokens.Device.colors(false).separator else Color(0xFFE8EAED)
/**
 * Has no appearance branch of its own; it returns whatever AccentBlue yields.
 */
val settingsAccent: Color
    @Composable get() = AccentBlue
internal val settingsMenuIconColor: Color
    @Composable get() = if (isDarkAppearance()) secondaryText else Color(0xFF4B5563)
internal val settingsChevronColor: Color
    /**
     * Picks the Long literal first and wraps it in a single Color call.
     */
    @Composable get() = Color(if (isDarkAppearance()) 0xFF7E7E84 else 0xFF8E8E93)
val settingsDestructive: Color
    @Composable get() = if (isDarkAppearance()) Color(0xFFFF6B5E) else Color(0xFFFF3B30)
val localModelSelectorBackground: Color
    @Composable get() = if (isDarkAppearance()) LucyDesignTokens.Device.colors(false).groupedBackground else Color.White
/**
 * Follows MaterialTheme.colorScheme.background instead of branching here.
 */
internal val modelUsageScreenBackground: Color
    @Composable get() = MaterialTheme.colorScheme.background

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

internal val modelUsageOutlineVariant: Color
    @Composable get() = if (isDarkAppearance()) LucyDesignTokens.Device.colors(false).separator else Color(0xFFC4C5D9)

private val modelUsageShadow: Color
    @Composable get() = if (isDarkAppearance()) LucyDesignTokens.Device.colors(false).shadow else Color.Black.copy(0.05f)

internal val appearanceMcpBackground: Color
    @Composable get() = if (isDarkAppearance()) LucyDesignTokens.Device.colors(false).groupedBackground else Color(0xFFF8F9FA)

internal val appearanceMcpCard: Color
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

internal val appearanceMcpOnSurface: Color
    @Composable get() = if (isDarkAppearance()) LucyDesignTokens.Device.colors(false).primaryText else Color(0xFF1B1B1C)

internal val appearanceMcpOnSurfaceVariant: Color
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

internal val appearanceMcpShadow: Color
    @Composable get() = if (isDarkAppearance()) LucyDesignTokens.Device.colors(false).shadow else Color.Black.copy(0.05f)

/**
 * Multiplies the base size by the current icon scale, for example 24.dp at a scale of 1.25 gives
 * 30.dp.
 */
@Composable
internal fun scaledSettingsIconSize(baseSize: Dp): Dp = baseSize * LocalSettingsIconScale.current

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

/*
 * Fits a one-line settings label to the width it is given. The label's text is measured off-screen
 * at falling font sizes, and the label is drawn at the first size whose width fits.
 * BoxWithConstraints supplies that width, and the remembered search runs again only when a key
 * changes: the text, style, width, font scale or measurer.
 */

// Shows a single line of text whose font size is reduced in 0.5 sp steps, down to minFontSize,
// until the text fits the width available to it.
@Composable
internal fun SingleLineFittedText(
    text: String,
    fontSize: TextUnit,
    color: Color,
    modifier: Modifier = Modifier,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    minFontSize: TextUnit = SettingsFittedTextMinSize,
    fillTextWidth: Boolean = false
) {
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current

    BoxWithConstraints(
        modifier = modifier
    ) {
        // An unbounded width becomes Int.MAX_VALUE, which the search below treats as no limit, so
        // it leaves the size unchanged.
        val containerWidthPx = if (maxWidth == Dp.Infinity) {
            Int.MAX_VALUE
        } else {
            with(density) { maxWidth.toPx() }.roundToInt()
        }
        // Sizes in sp measure differently under a new system font scale, so the scale is a key and
        // a changed setting triggers a new search.
        val fontScale = density.fontScale
        val fittedFontSize = remember(
            text,
            fontSize,
            minFontSize,
            fontWeight,
            fontFamily,
            textAlign,
            lineHeight,
            containerWidthPx,
            fontScale,
            textMeasurer
        ) {
            // A zero width, an unbounded width or a non-positive size returns the requested size
            // without any measuring.
            if (containerWidthPx <= 0 || containerWidthPx == Int.MAX_VALUE || fontSize.value <= 0f) {
                fontSize
            } else {
                val startSize = fontSize.value
                // Example: 12 sp with a 7 sp minimum tries 12, 11.5, 11 and so on down to 7. A 5
                // sp request with a 7 sp minimum gets a 5 sp floor, so only 5 is tried.
                val floorSize = minFontSize.value.coerceAtMost(startSize)
                var candidate = startSize
                // If no candidate fits, the result stays at the floor size.
                var found = floorSize
                while (candidate >= floorSize) {
                    val candidateStyle = TextStyle(
                        fontSize = candidate.sp,
                        fontWeight = fontWeight,
                        fontFamily = fontFamily,
                        textAlign = textAlign ?: TextAlign.Unspecified,
                        lineHeight = lineHeight
                    )
                    // Measuring without wrapping on a single line gives the full width, the same
                    // way the Text below lays it out.
                    val measuredWidth = textMeasurer.measure(
                        text = AnnotatedString(text),
                        style = candidateStyle,
                        softWrap = false,
                        maxLines = 1
                    ).size.width
                    if (measuredWidth <= containerWidthPx) {
                        found = candidate
                        break
                    }
                    candidate -= 0.5f
                }
                found.sp
            }
        }

        // A visible overflow lets text at the floor size extend past its bounds instead of being
        // clipped or cut off with an ellipsis.
        Text(
            text = text,
            modifier = if (fillTextWidth) Modifier.fillMaxWidth() else Modifier,
            color = color,
            fontSize = fittedFontSize,
            fontWeight = fontWeight,
            fontFamily = fontFamily,
            textAlign = textAlign,
            lineHeight = lineHeight,
            overflow = TextOverflow.Visible,
            softWrap = false,
            maxLines = 1
        )
    }
}

/*
 * Builds the settings screen by placing a scale value into the composition and then handing the
 * state and every callback to SettingsScreenContent. SettingsScreen keeps no state of its own, so
 * data flows in one direction. The caller supplies SettingsScreenState, and user actions leave
 * through the callbacks, which the caller turns into new state. The only thing added along the way
 * is the icon scale, which composables under the provider read from LocalSettingsIconScale.
 */

/**
 * Every action is a hoisted callback, so the screen has no defaults and needs all of them. Some
 * parameters also take function arguments, such as those of onAppLogoSelected,
 * onSendAccountClosureCode, onPrepareFeedbackImages and onSubmitFeedback. The caller's handler can
 * use these functions to send results or progress back to the UI that started the action.
 */
@Composable
internal fun SettingsScreen(
    state: SettingsScreenState,
    onClose: () -> Unit,
    onOpenRecharge: () -> Unit,
    onToggleBalanceExpanded: () -> Unit,
    onRefreshBalance: () -> Unit,
    onLoadModelUsageRecords: () -> Unit,
    onTogglePhoneRevealed: () -> Unit,
    onToggleAccountList: () -> Unit,
    onClearAccountClosureMessage: () -> Unit,
    onSendAccountClosureCode: (String, String, (String) -> Unit) -> Unit,
    onSubmitAccountClosure: (String, String, String) -> Unit,
    onCancelAccountClosure: () -> Unit,
    onRefreshAccountStatus: () -> Unit,
    onRestoreArchivedThread: (String) -> Unit,
    onDeleteArchivedThread: (String) -> Unit,
    onAppearancePreferenceSelected: (AppAppearancePreference) -> Unit,
    onAppLogoSelected: (AppLogoChoice, (String, Boolean) -> Unit) -> Unit,
    onAppTextSizeSelected: (AppTextSizePreference) -> Unit,
    onChatMarkdownRenderStyleSelected: (ChatMarkdownRenderStyle) -> Unit,
    onShowLogoutConfirmation: () -> Unit,
    onHideLogoutConfirmation: () -> Unit,
    onConfirmLogout: () -> Unit,
    onLogoutAndSwitchAccount: (String) -> Unit,
    onLogoutSavedAccount: (String) -> Unit,
    onClearLocalCache: () -> Unit,
    onPrepareFeedbackImages: (
        List<Uri>,
        Int,
        (Boolean) -> Unit,
        (String, Boolean) -> Unit,
        (List<FeedbackImageDraft>) -> Unit,
    ) -> Unit,
    onSubmitFeedback: (
        String,
        List<FeedbackImageDraft>,
        (Boolean) -> Unit,
        (String, Boolean) -> Unit,
        (String) -> Unit,
    ) -> Unit,
    onSwitchAccount: (String) -> Unit,
    onAddAccount: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // LocalSettingsIconScale is a static composition local, so a change to the text size
    // preference recomposes the whole subtree inside this provider, not only the places that read
    // it. For example, a preference whose scaleFactor is 1.2 lets icons read 1.2 in place of the
    // default of 1f, which applies only outside this provider.
    CompositionLocalProvider(
        LocalSettingsIconScale provides state.appTextSizePreference.scaleFactor,
    ) {
        // Arguments are passed by name, so their order here does not matter. Each callback is
        // forwarded exactly as it was received.
        SettingsScreenContent(
            state = state,
            modifier = modifier,
            onRestoreArchivedThread = onRestoreArchivedThread,
            onDeleteArchivedThread = onDeleteArchivedThread,
            onAppearancePreferenceSelected = onAppearancePreferenceSelected,
            onAppLogoSelected = onAppLogoSelected,
            onAppTextSizeSelected = onAppTextSizeSelected,
            onChatMarkdownRenderStyleSelected = onChatMarkdownRenderStyleSelected,
            onPrepareFeedbackImages = onPrepareFeedbackImages,
            onSubmitFeedback = onSubmitFeedback,
            onLoadModelUsageRecords = onLoadModelUsageRecords,
            onClose = onClose,
            onToggleAccountList = onToggleAccountList,
            onToggleBalanceExpanded = onToggleBalanceExpanded,
            onRefreshBalance = onRefreshBalance,
            onOpenRecharge = onOpenRecharge,
            onLogoutSavedAccount = onLogoutSavedAccount,
            onConfirmLogout = onConfirmLogout,
            onAddAccount = onAddAccount,
            onClearAccountClosureMessage = onClearAccountClosureMessage,
            onRefreshAccountStatus = onRefreshAccountStatus,
            onShowLogoutConfirmation = onShowLogoutConfirmation,
            onHideLogoutConfirmation = onHideLogoutConfirmation,
            onSendAccountClosureCode = onSendAccountClosureCode,
            onSubmitAccountClosure = onSubmitAccountClosure,
            onClearLocalCache = onClearLocalCache,
            onSwitchAccount = onSwitchAccount,
            onLogoutAndSwitchAccount = onLogoutAndSwitchAccount,
            onCancelAccountClosure = onCancelAccountClosure,
        )
    }
}

/**
 * Draws a centred title and a leading close button. `onClose` is whatever the parent passes, so
 * its meaning (back or close) is decided there.
 */
@Composable
private fun SettingsTopBar(onClose: () -> Unit) {
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(SettingsTopBarHeight)
                .background(PageBackground)
                .padding(horizontal = 16.dp),
    ) {
        // Fills the width but is padded by the button size on both sides, so the text stays
        // visually centred and clear of the button. `shrinkToFit` lets long titles shrink rather
        // than wrap.
        SingleLineFittedText(
            text = "账户与设置",
            fontSize = 18.sp,
            fontWeight = SettingsTopBarTitleWeight,
            color = PrimaryText,
            textAlign = TextAlign.Center,
            modifier =
                Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .padding(horizontal = SettingsIconButtonHitSize),
        )
        // The -12dp offset partly cancels the bar's 16dp padding, so the 44dp hit area starts 4dp
        // from the edge while the 20dp icon sits near the content edge.
        Box(
            modifier =
                Modifier
                    .align(Alignment.CenterStart)
                    .offset(x = (-12).dp)
                    .size(SettingsIconButtonHitSize)
                    .clip(CircleShape)
                    .clickable(onClick = onClose)
                    .testTag("chatSettingsBackButton")
                    .semantics {
                        // Gives screen readers a label and button role, because the clickable
                        // `Box` has no text of its own.
                        contentDescription = "关闭账户与设置"
                        role = Role.Button
                    },
            contentAlignment = Alignment.Center,
        ) {
            // The icon is drawn centred in the hit area; its 20dp base size is passed through
            // `scaledSettingsIconSize`, while its stroke width stays fixed at 2.4dp.
            DeviceIcon(
                kind = DeviceIconKind.Close,
                tint = PrimaryText,
                size = scaledSettingsIconSize(20.dp),
                strokeWidth = 2.4.dp,
            )
        }
    }
}

/*
 * Draws the root settings page as a stateless Compose function. Everything it shows comes from
 * SettingsScreenState, and every user action goes to one of the callback lambdas, so the caller
 * owns all state changes. Two state flags drive the animated sections: isAccountListPresented
 * reveals the saved-account list under the profile card, and isLogoutConfirmationVisible swaps the
 * logout button for an inline confirmation. The function extends ColumnScope so its scroll column
 * can take a weight inside the parent column.
 */

// Root settings page: top bar above a scrollable column with the profile, account,
// brain power, navigation, account closure and logout cards.
@Composable
internal fun ColumnScope.SettingsRootPage(
    state: SettingsScreenState,
    onClose: () -> Unit,
    onToggleAccountList: () -> Unit,
    onToggleBalanceExpanded: () -> Unit,
    onRefreshBalance: () -> Unit,
    onOpenModelUsageRecords: () -> Unit,
    onOpenRecharge: () -> Unit,
    onOpenArchived: () -> Unit,
    onOpenAppearance: () -> Unit,
    onOpenFeedback: () -> Unit,
    onOpenAppInfo: () -> Unit,
    onRequestSwitchAccount: (account: SavedCephalonAccount) -> Unit,
    onLogoutSavedAccount: (userId: String) -> Unit,
    onRequestCurrentAccountLogout: () -> Unit,
    onAddAccount: () -> Unit,
    onRequestClearCache: () -> Unit,
    onOpenAccountClosurePage: () -> Unit,
    onRequestCancelAccountClosure: () -> Unit,
    onRefreshAccountStatus: () -> Unit,
    onShowLogoutConfirmation: () -> Unit,
    onHideLogoutConfirmation: () -> Unit,
    onConfirmLogout: () -> Unit
) {
    // The top bar sits outside the scroll column, so it stays fixed while the cards scroll beneath
    // it.
    SettingsTopBar(onClose = onClose)
    // weight(1f) gives this column the height left after the top bar, which gives verticalScroll a
    // bounded viewport. Padding comes after verticalScroll, so the 8 dp top and 20 dp bottom
    // padding scroll with the cards. spacedBy(8.dp) puts 8 dp between each direct child, spacers
    // included.
    Column(
        modifier = Modifier
            .weight(1f)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = CardHorizontalMargin)
            .padding(
                top = 8.dp,
                bottom = 20.dp
            ),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The profile card only reports the toggle through onToggleAccountList, and
        // state.isAccountListPresented decides whether the list below appears.
        SettingsProfileCard(
            state = state,
            onToggleAccountList = onToggleAccountList
        )
        // While hidden, the list takes no height, so the brain power card sits directly under the
        // profile card. Toggling the flag expands or collapses the list with a fade.
        AnimatedVisibility(
            visible = state.isAccountListPresented,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut()
        ) {
            SettingsCard(cornerRadius = 12.dp) {
                // Switching passes the whole SavedCephalonAccount as a request, while logging out
                // a saved account passes only its userId. The current account's logout goes
                // through its own callback.
                SavedAccountRows(
                    savedAccounts = state.savedAccounts,
                    onRequestSwitchAccount = onRequestSwitchAccount,
                    onLogoutSavedAccount = onLogoutSavedAccount,
                    onRequestCurrentAccountLogout = onRequestCurrentAccountLogout,
                    onAddAccount = onAddAccount
                )
            }
        }
        SettingsBrainPowerCard(
            state = state,
            onToggleBalanceExpanded = onToggleBalanceExpanded,
            onRefreshBalance = onRefreshBalance,
            onOpenModelUsageRecords = onOpenModelUsageRecords,
            onOpenRecharge = onOpenRecharge
        )
        // This spacer sits between two 8 dp arrangement gaps, so the brain power card and the
        // navigation card end up 8 + 8 + 8 = 24 dp apart.
        Spacer(modifier = Modifier.height(8.dp))
        SettingsCard(cornerRadius = 12.dp) {
            SettingsServerNavigationRow(
                title = "已归档",
                kind = DeviceIconKind.Archive,
                testTag = "chatProfileArchiveButton",
                onClick = onOpenArchived
            )
            // Each divider is inset 16 dp at both ends and goes only between rows, so there are
            // four dividers for five rows.
            FormDivider(indent = 16.dp, endIndent = 16.dp, thickness = 1.dp)
            SettingsServerNavigationRow(
                title = "外观",
                kind = DeviceIconKind.Palette,
                testTag = "chatSettingsPageAppearanceRow",
                onClick = onOpenAppearance
            )
            FormDivider(indent = 16.dp, endIndent = 16.dp, thickness = 1.dp)
            SettingsServerNavigationRow(
                title = "反馈与投诉",
                kind = DeviceIconKind.Feedback,
                testTag = "chatSettingsFeedbackRow",
                onClick = onOpenFeedback
            )
            FormDivider(indent = 16.dp, endIndent = 16.dp, thickness = 1.dp)
            SettingsServerNavigationRow(
                title = "关于脑花",
                kind = DeviceIconKind.Info,
                testTag = "chatSettingsAppInfoRow",
                onClick = onOpenAppInfo
            )
            FormDivider(indent = 16.dp, endIndent = 16.dp, thickness = 1.dp)
            // The subtitle shows state.localCacheSize exactly as given, with no formatting here.
            SettingsServerNavigationRow(
                title = "清理会话缓存",
                kind = DeviceIconKind.FaTrashCan,
                detail = state.localCacheSize,
                testTag = "chatSettingsConversationCacheButton",
                onClick = onRequestClearCache
            )
        }
        // This card gets the whole state, and it decides which closure controls and status it
        // shows.
        AccountClosureStatusCard(
            state = state,
            onOpenAccountClosurePage = onOpenAccountClosurePage,
            onRequestCancelAccountClosure = onRequestCancelAccountClosure,
            onRefreshAccountStatus = onRefreshAccountStatus
        )
        // With the arrangement gaps on both sides, this leaves 8 + 16 + 8 = 32 dp above the logout
        // area. The inner column's 8 dp top padding adds to that.
        Spacer(modifier = Modifier.height(16.dp))
        // This column centres the logout button horizontally and adds its own vertical padding
        // around the logout controls.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    top = 8.dp,
                    bottom = 12.dp
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Shown only while the flag is true, this card's cancel path calls
            // onHideLogoutConfirmation and its confirm path calls onConfirmLogout.
            AnimatedVisibility(
                visible = state.isLogoutConfirmationVisible,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut()
            ) {
                SettingsCard(
                    modifier = Modifier.fillMaxWidth(),
                    cornerRadius = 12.dp
                ) {
                    InlineLogoutConfirmation(
                        onCancel = onHideLogoutConfirmation,
                        onConfirm = onConfirmLogout
                    )
                }
            }
            // It uses the inverse of the same flag, so once animations settle exactly one of the
            // button or the confirmation is present. Both animate at the same time, so they can
            // overlap briefly while switching.
            AnimatedVisibility(
                visible = !state.isLogoutConfirmationVisible,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut()
            ) {
                SettingsLogoutButton(onClick = onShowLogoutConfirmation)
            }
        }
        // This adds SettingsRootBottomInset of scrollable space after the logout area, on top of
        // the last 8 dp gap and the 20 dp bottom padding.
        Spacer(modifier = Modifier.height(SettingsRootBottomInset))
    }
}

/*
 * Builds two private cards for the account part of the settings screen. The profile card shows an
 * avatar, the display name, a secondary account line and a button that toggles the account list.
 * The closure card works out a progress flag and an eligibility flag from the status fields in
 * SettingsScreenState, then passes them with its callbacks to accountClosureStatusContent. Neither
 * card keeps any state: everything shown comes from the state passed in, and every user action
 * goes back to the caller through a lambda.
 */
@Composable
private fun SettingsProfileCard(
    state: SettingsScreenState,
    onToggleAccountList: () -> Unit,
) {
    SettingsCard(cornerRadius = 12.dp) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The avatar always uses the same drawable, cropped to a 48dp circle with a 1dp
            // stroke. A null contentDescription marks it as decorative.
            Image(
                painter = painterResource(id = R.drawable.lucy_logo_preview_default),
                contentDescription = null,
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .border(1.dp, SettingsCardStroke, CircleShape),
                contentScale = ContentScale.Crop,
            )
            // weight(1f) gives the text column whatever width is left after the fixed avatar and
            // the button.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Both text lines use the same minimum font size and dense mode, so they stay on a
                // single line.
                SingleLineFittedText(
                    text = state.displayName,
                    fontSize = SettingsRowTitleSize,
                    color = PrimaryText,
                    modifier = Modifier.fillMaxWidth(),
                    fontWeight = SettingsRowTitleWeight,
                    lineHeight = 24.sp,
                    minFontSize = SettingsFittedDenseTextMinSize,
                )
                SingleLineFittedText(
                    text = accountSecondaryLine(state),
                    fontSize = 12.sp,
                    color = secondaryText,
                    modifier = Modifier.fillMaxWidth(),
                    lineHeight = 16.sp,
                    minFontSize = SettingsFittedDenseTextMinSize,
                )
            }
            // The expanded flag mirrors isAccountListPresented. Tapping only calls the callback,
            // so the button changes only after the caller updates the state.
            SettingsCollapseButton(
                expanded = state.isAccountListPresented,
                onClick = onToggleAccountList,
            )
        }
    }
}

@Composable
private fun AccountClosureStatusCard(
    state: SettingsScreenState,
    onOpenAccountClosurePage: () -> Unit,
    onRequestCancelAccountClosure: () -> Unit,
    onRefreshAccountStatus: () -> Unit,
) {
    // Any request state other than Idle counts as in progress.
    val inProgress = state.accountClosureRequestState != AccountClosureRequestState.Idle
    // Closure can be requested unless the status is ToClose or Closed. For example, ToClose gives
    // false, and any other status gives true.
    val canRequestClosure = state.userStatus != CephalonUserStatus.ToClose && state.userStatus != CephalonUserStatus.Closed
    SettingsCard(cornerRadius = 12.dp) {
        AccountClosureStatusCardContent(
            state = state,
            canSubmit = canRequestClosure,
            busy = inProgress,
            onCreate = onOpenAccountClosurePage,
            onCancel = onRequestCancelAccountClosure,
            onRefresh = onRefreshAccountStatus,
        )
    }
}

/*
 * Renders the account-closure page of the settings screen: a top bar, a warning card, a
 * phone-verification card with a status line, a destructive confirm button and a closing note. The
 * page reads the phone number, request state and status message from the passed
 * SettingsScreenState and keeps only the country code and the typed code as its own saved state.
 * Sending a code and submitting are delegated to the caller's callbacks. While either request is
 * in progress the top bar, the panel and the button are all disabled.
 */

/**
 * Calls onSubmit with the current country code, phone and code only through the confirm button.
 * onSendCode's third argument receives a message from which the page extracts the verification
 * code.
 */
@Composable
internal fun AccountClosurePage(
    state: SettingsScreenState,
    onBack: () -> Unit,
    onCloseSettings: () -> Unit,
    onSendCode: (countryCode: String, phone: String, onMessage: (String) -> Unit) -> Unit,
    onSubmit: (countryCode: String, phone: String, code: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A missing phone becomes an empty string, which keeps the confirm button disabled because
    // that button requires a non-blank phone.
    val phone = state.phone ?: ""
    // Starts at "+86" and is never changed here, because the panel gets a no-op
    // onCountryCodeChange and countryCodeEditable = false. rememberSaveable keeps it across
    // configuration changes.
    var countryCode by rememberSaveable { mutableStateOf("+86") }
    var code by rememberSaveable { mutableStateOf("") }
    // Covers both in-flight states, so the user cannot navigate back, resend or resubmit while any
    // request is pending.
    val submitting = state.accountClosureRequestState == AccountClosureRequestState.Submitting ||
        state.accountClosureRequestState == AccountClosureRequestState.SendingCode
    // The background comes before systemBarsPadding, so it fills the area under the system bars
    // while the content stays inset.
    Column(
        modifier = modifier
            .fillMaxSize()
            .blockPointerPassThrough()
            .background(PageBackground)
            .systemBarsPadding()
            .testTag("chatSettingsAccountClosurePage")
            .semantics { contentDescription = "注销账号" },
        verticalArrangement = Arrangement.Top,
    ) {
        AccountClosureTopBar(
            onBack = onBack,
            onClose = onCloseSettings,
            enabled = !submitting,
        )
        // weight(1f) gives this column all height left below the top bar. The padding follows
        // verticalScroll, so it scrolls with the content.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = CardHorizontalMargin)
                .padding(top = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            SettingsCard() {
                SettingsWarningRow(
                    title = "注销后你的 Lucy 分身会永久删除",
                    body = "Lucy 会冻结 7 天后再执行最终删除。冻结期内可以取消注销并随时恢复。",
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "验证手机号",
                    modifier = Modifier.padding(start = 4.dp),
                    color = secondaryText,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                )
                SettingsCard() {
                    // The agreement is fixed as accepted and not editable.
                    AccountClosurePhoneCodePanel(
                        phone = phone,
                        countryCode = countryCode,
                        countryCodeEditable = false,
                        onCountryCodeChange = {},
                        agreed = true,
                        onAgreementChanged = {},
                        agreementEditable = false,
                        code = code,
                        onCodeChange = { code = it },
                        showSendCodeButton = true,
                        onSendCode = {
                            onSendCode(countryCode, phone) { message ->
                                code = message.filter(Char::isDigit).take(6)
                            }
                        },
                        enabled = !submitting,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Shown only for a non-null, non-blank message. It turns destructive-coloured when
                // accountClosureMessageIsError is set.
                state.accountClosureMessage?.takeIf { it.isNotBlank() }?.let { message ->
                    Text(
                        message,
                        modifier = Modifier
                            .padding(start = 4.dp, top = 4.dp)
                            .testTag("chatSettingsAccountClosureStatus"),
                        color = if (state.accountClosureMessageIsError) {
                            destructiveColor
                        } else {
                            secondaryText
                        },
                        fontSize = 12.sp,
                        lineHeight = 17.sp,
                    )
                }
            }
            // Submitting requires a phone number and a full 6-digit code.
            SettingsBlockButton(
                text = if (state.accountClosureRequestState == AccountClosureRequestState.Submitting) "提交中" else "确认注销账号",
                tone = SettingsButtonTone.Destructive,
                enabled = !submitting && phone.isNotBlank() && code.length == 6,
                testTag = "chatSettingsSubmitAccountClosureButton",
                onClick = { onSubmit(countryCode, phone, code) },
            )
            // Always shown, whatever the request state.
            Text(
                "注销冷静期不会退出当前 App；你会在聊天页看到剩余时间和取消入口。",
                modifier = Modifier.padding(horizontal = 4.dp),
                color = secondaryText,
                fontSize = 13.sp,
                lineHeight = 20.sp,
            )
        }
    }
}

/*
 * Builds the account closure card from two caller-owned MutableState strings, the area code in
 * phone and the code in verificationCode, which the rows overwrite in place on each edit.
 */
private fun phoneValue(state: MutableState<String>): String = state.value

private fun codeValue(state: MutableState<String>): String = state.value

private fun setPhoneValue(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCodeValue(state: MutableState<String>, value: String) {
    state.value = value
}

/** Card content of the account closure page: current phone, area code, send-code and code input rows. */
@Composable
private fun ColumnScope.accountClosureCardContent(
    phoneNumber: String,
    isSubmitting: Boolean,
    phone: MutableState<String>,
    state: SettingsScreenState,
    onRequestCode: (String, String, (String) -> Unit) -> Unit,
    verificationCode: MutableState<String>,
) {
    // A blank or whitespace-only number becomes null, so maskPhone runs only on a real number and
    // the placeholder text shows otherwise.
    val currentPhone = phoneNumber.takeIf { it.isNotBlank() }
    val phoneDisplay: String = currentPhone?.let { maskPhone(it) } ?: "未绑定手机号"
    // — 当前手机号 —
    ClosureInfoRow(
        "当前手机号",
        phoneDisplay
    )
    // The area code input below keeps only digits and '+' and caps the result at six characters,
    // so "+86 (10)" is stored as "+8610".
    FormDivider(16.dp, 16.dp, 1.dp)
    // — 区号 —
    ClosureAreaCodeRow(
        phoneValue(phone),
        !isSubmitting,
        { setPhoneValue(phone, it.filter { c -> c.isDigit() || c == '+' }.take(6)) }
    )
    // — 获取验证码 —
    FormDivider(16.dp, 16.dp, 1.dp)
    // Passes the submitting flag, whether a code request is in flight, and whether a phone exists;
    // a tap sends the account number and current area code with an empty result callback.
    ClosureSendCodeRow(
        isSubmitting,
        state.accountClosureRequestState == AccountClosureRequestState.SendingCode,
        phoneNumber.isNotBlank(),
        { onRequestCode(phoneNumber, phoneValue(phone)) { } }
    )
    // — 验证码 —
    FormDivider(16.dp, 16.dp, 1.dp)
    // Keeps digits only, at most six, so typing "12a34567" stores "123456".
    ClosureCodeInputRow(
        codeValue(verificationCode),
        !isSubmitting,
        { setCodeValue(verificationCode, it.filter { c -> c.isDigit() }.take(6)) }
    )
}

/**
 * Verification card of the closure page: the masked account phone, the area code, the send-code
 * row and the code input, built from the same rows as accountClosureCardContent.
 */
@Composable
private fun AccountClosurePhoneCodePanel(
    phone: String,
    countryCode: String,
    countryCodeEditable: Boolean,
    onCountryCodeChange: (String) -> Unit,
    agreed: Boolean,
    onAgreementChanged: (Boolean) -> Unit,
    agreementEditable: Boolean,
    code: String,
    onCodeChange: (String) -> Unit,
    showSendCodeButton: Boolean,
    onSendCode: () -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        ClosureInfoRow("当前手机号", phone.takeIf { it.isNotBlank() }?.let { maskPhone(it) } ?: "未绑定手机号")
        FormDivider(16.dp, 16.dp, 1.dp)
        ClosureAreaCodeRow(countryCode, enabled && countryCodeEditable, onCountryCodeChange)
        if (showSendCodeButton) {
            FormDivider(16.dp, 16.dp, 1.dp)
            ClosureSendCodeRow(!enabled, false, phone.isNotBlank() && agreed, onSendCode)
        }
        FormDivider(16.dp, 16.dp, 1.dp)
        ClosureCodeInputRow(code, enabled) { onCodeChange(it.filter { c -> c.isDigit() }.take(6)) }
    }
}

/** Warning block at the top of the closure page: a destructive title over a secondary body text. */
@Composable
private fun SettingsWarningRow(title: String, body: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, color = destructiveColor, fontSize = 16.sp, fontWeight = SettingsEmphasisTextWeight)
        Text(body, color = SecondaryText, fontSize = 14.sp, lineHeight = 20.sp)
    }
}

/** Passes the account phone, the area code and the verification code to the closure callback. */
private fun confirmClosure(
    onConfirm: (String, String, String) -> Unit,
    phoneNumber: String,
    phone: MutableState<String>,
    verificationCode: MutableState<String>,
) {
    // Reads both states when confirmation runs, so the last filtered values the rows stored are
    // what onConfirm receives.
    onConfirm(phoneNumber, phoneValue(phone), codeValue(verificationCode))
}

/*
 * Lays out two single-line settings rows that share one shape: a full-width Row at least
 * SettingsRowHeight tall, with 16dp horizontal and 13dp vertical padding and a 12dp gap between
 * two equal halves. ClosureInfoRow shows a title and a read-only value, both through
 * SingleLineFittedText, so long text shrinks within set bounds instead of wrapping.
 * ClosureAreaCodeRow keeps the same title half but puts an editable single-line field in the value
 * half. The caller owns that field's text: each edit goes out through onAreaCodeChange and is
 * shown only once it comes back as areaCode.
 */
// This file holds one part of the settings screen's private settings-row composables:
// a title-and-value row and an area-code row with an editable field.
// Declared elsewhere in this file and used here:
// SettingsRowHeight, SettingsRowTitleSize, SettingsRowDetailSize,
// SettingsFittedDenseTextMinSize, SettingsRowTitleWeight
// @Composable fun getPrimaryText(): Color
// @Composable fun getSecondaryText(): Color
// @Composable fun getAccentBlue(): Color
// @Composable private fun SingleLineFittedText(text: String, size: TextUnit, color: Color, modifier: Modifier, fontWeight: FontWeight?, family: FontFamily?, textAlign: TextAlign?, maxSize: TextUnit, minSize: TextUnit, dense: Boolean)

@Composable
private fun ClosureInfoRow(
    title: String,
    value: String,
) {
    // Both children take weight 1f, so the width left after the 12dp gap is split evenly and a
    // long title cannot push the value out of the row.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = SettingsRowHeight).padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The title may shrink toward SettingsFittedDenseTextMinSize and never grows past 22sp,
        // which keeps it on one line.
        SingleLineFittedText(
            text = title,
            fontSize = SettingsRowTitleSize,
            color = PrimaryText,
            modifier = Modifier.weight(1f),
            fontWeight = SettingsRowTitleWeight,
            minFontSize = SettingsFittedDenseTextMinSize,
        )
        // TextAlign.End pins the value to the trailing edge, and dense = true with a lower 20sp
        // cap sets it apart from the title.
        SingleLineFittedText(
            text = value,
            fontSize = SettingsRowDetailSize,
            color = SecondaryText,
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.End,
            minFontSize = SettingsFittedDenseTextMinSize,
        )
    }
}

/**
 * The field is controlled, so a caller that ignores onAreaCodeChange leaves the shown text
 * unchanged, and when enabled is false it takes no input.
 */
@Composable
private fun ClosureAreaCodeRow(
    areaCode: String,
    enabled: Boolean,
    onAreaCodeChange: (String) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = SettingsRowHeight).padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SingleLineFittedText(
            text = "地区区号",
            fontSize = SettingsRowTitleSize,
            color = PrimaryText,
            modifier = Modifier.weight(1f),
            fontWeight = SettingsRowTitleWeight,
            minFontSize = SettingsFittedDenseTextMinSize,
        )
        // The field uses the same detail size and end alignment as the value in ClosureInfoRow, so
        // both rows line up. Its 20sp lineHeight matches the placeholder, so the row does not move
        // when the placeholder gives way to typed text.
        BasicTextField(
            value = areaCode,
            onValueChange = onAreaCodeChange,
            modifier = Modifier
                .weight(1f)
                .testTag("chatSettingsAccountClosureAreaCodeField"),
            enabled = enabled,
            singleLine = true,
            textStyle = TextStyle(
                color = PrimaryText,
                fontSize = SettingsRowDetailSize,
                textAlign = TextAlign.End,
                lineHeight = 20.sp,
            ),
            cursorBrush = SolidColor(AccentBlue),
            decorationBox = { innerTextField ->
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                    // Placeholder shown while no area code has been entered
                    if (areaCode.isEmpty()) {
                        // The placeholder is dimmed to 45% of the secondary colour so it reads as
                        // a hint rather than entered text.
                        Text(
                            text = "+86",
                            color = SecondaryText.copy(alpha = 0.45f),
                            fontSize = SettingsRowDetailSize,
                            textAlign = TextAlign.End,
                            lineHeight = 20.sp,
                        )
                    }
                    // This call must run on every path, or the typed text and cursor are never
                    // drawn; placing it after the placeholder stacks both in the same end-aligned
                    // box.
                    innerTextField()
                }
            },
        )
    }
}

/*
 * Builds two settings controls from one recipe: a clickable container whose semantics are set by
 * hand as a button, with its text drawn by SingleLineFittedText so long labels shrink toward
 * SettingsFittedDenseTextMinSize instead of wrapping. Colors and icon sizes come from the theme
 * getters and scaledSettingsIconSize during composition, so both controls follow the current theme
 * and scale.
 */
// Two composables for settings rows: a navigation row with an optional icon, title, detail
// and chevron, and the logout button.
//
// Used here, declared elsewhere in this file:
//   val SettingsRowHeight: Dp
//   val SettingsRowTitleSize: TextUnit
//   val SettingsRowDetailSize: TextUnit
//   val SettingsFittedDenseTextMinSize: TextUnit
//   val SettingsRowTitleWeight: FontWeight
//   @Composable fun getPrimaryText(): Color
//   @Composable fun getSecondaryText(): Color
//   @Composable fun getDestructiveColor(): Color
//   @Composable fun getSettingsChevronColor(): Color
//   @Composable fun scaledSettingsIconSize(size: Dp): Dp
//   @Composable fun SingleLineFittedText(text: String, fontSize: TextUnit, color: Color, modifier: Modifier, weight: FontWeight?, family: FontFamily?, align: TextAlign?, lineHeight: TextUnit, minFontSize: TextUnit, lockInnerBrush: Boolean)

@Composable
private fun SettingsServerNavigationRow(
    title: String,
    kind: DeviceIconKind? = null,
    detail: String = "",
    testTag: String = "",
    showChevron: Boolean = true,
    onClick: () -> Unit
) {
    // clickable comes before padding, so the full row height and the 16.dp side insets all respond
    // to taps. The test tag is added only when testTag is non-empty, so the empty default leaves
    // the row untagged.
    Row(
        Modifier
            .fillMaxWidth()
            .height(SettingsRowHeight)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp)
            .then(if (testTag.isNotEmpty()) Modifier.testTag(testTag) else Modifier)
            .semantics(mergeDescendants = false) {
                // The spoken label joins title and detail with a full-width colon, so title "A"
                // with detail "B" reads "A：B". A blank or whitespace-only detail falls back to the
                // title alone, which matches the check that hides the detail text.
                contentDescription = if (detail.isBlank()) title else "$title：$detail"
                role = Role.Button
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no kind, the icon and its spacer are skipped together, so the title starts right at
        // the 16.dp padding.
        if (kind != null) {
            DeviceIcon(
                kind = kind,
                tint = PrimaryText,
                size = scaledSettingsIconSize(20.dp),
                strokeWidth = 2.dp
            )
            Spacer(Modifier.width(16.dp))
        }
        // The title and the detail each take weight 1f, so when both show they split the free
        // width equally. Without a detail, the title takes all of it.
        SingleLineFittedText(
            title,
            SettingsRowTitleSize,
            PrimaryText,
            Modifier.weight(1f),
            fontWeight = SettingsRowTitleWeight,
            lineHeight = 24.sp,
            minFontSize = SettingsFittedDenseTextMinSize
        )
        if (detail.isNotBlank()) {
            Spacer(Modifier.width(8.dp))
            // The detail is end-aligned, so it sits against the chevron or the right padding.
            SingleLineFittedText(
                detail,
                SettingsRowDetailSize,
                SecondaryText,
                Modifier.weight(1f),
                textAlign = TextAlign.End,
                lineHeight = 20.sp,
                minFontSize = SettingsFittedDenseTextMinSize,
            )
        }
        // Hiding the chevron also drops its 12.dp spacer, so the last text then ends at the right
        // padding.
        if (showChevron) {
            Spacer(Modifier.width(12.dp))
            DeviceIcon(
                kind = DeviceIconKind.FaChevronRight,
                tint = settingsChevronColor,
                size = scaledSettingsIconSize(14.dp),
                strokeWidth = 2.1.dp
            )
        }
    }
}

@Composable
private fun SettingsLogoutButton(onClick: () -> Unit) {
    // The 999.dp radius is more than half the 44.dp height, so the corners clamp into a full pill.
    // clip comes before clickable so the ripple stays inside the pill. The border uses the
    // destructive color at 30% alpha.
    Box(
        Modifier
            .height(44.dp)
            .clip(RoundedCornerShape(999.dp))
            .border(1.dp, destructiveColor.copy(alpha = 0.30f), RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 48.dp)
            .testTag("chatProfileLogoutButton")
            .semantics(mergeDescendants = false) {
                // This is the same fixed string as the visible label, so screen readers announce
                // exactly what is shown.
                contentDescription = "退出登录"
                role = Role.Button
            },
        contentAlignment = Alignment.Center
    ) {
        SingleLineFittedText(
            "退出登录",
            SettingsRowTitleSize,
            destructiveColor,
            fontWeight = SettingsRowTitleWeight,
            lineHeight = 24.sp,
            minFontSize = SettingsFittedDenseTextMinSize
        )
    }
}

/*
 * Compose building blocks for a settings screen: a rounded, shadowed card that lays out its
 * children in a column, a section header text, and the container and content colour pair for a
 * button. The colour pair is chosen from a tone plus a filled or unfilled variant. All colours
 * come from theme getter functions at composition time.
 */
@Composable
internal fun SettingsCard(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = SettingsRootCardCornerRadius.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    // The same cornerRadius shape is passed to shadow, clip and border so the shadow, background
    // and stroke outlines line up; changing one alone would misalign the edges.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(
                elevation = 1.dp,
                shape = RoundedCornerShape(cornerRadius),
                ambientColor = SettingsCardShadow,
                spotColor = SettingsCardShadow
            )
            .clip(RoundedCornerShape(cornerRadius))
            .background(CardBackground)
            .border(
                1.dp,
                SettingsCardStroke,
                RoundedCornerShape(cornerRadius)
            ),
        content = content
    )
}

@Composable
private fun SettingsSectionHeader(
    text: String,
    topSpacing: Dp = SettingsSectionHeaderTopSpacing
) {
    // The 4.dp start inset and the top spacing are applied only to the text; callers can shrink
    // topSpacing, for example for a first header.
    Text(
        text = text,
        fontSize = 14.sp,
        color = SecondaryText,
        fontWeight = SettingsSectionTitleWeight,
        modifier = Modifier.padding(
            start = 4.dp,
            top = topSpacing,
            bottom = SettingsSectionHeaderBottomSpacing
        )
    )
}

// Container and content colours for a settings button of the given tone.
@Composable
internal fun settingsButtonColors(
    tone: SettingsButtonTone,
    filled: Boolean
): Pair<Color, Color> = when (tone) {
    SettingsButtonTone.Accent -> {
        // Unfilled accent swaps to the tertiary fill with primary text rather than a tinted
        // accent.
        if (filled) {
            PrimaryActionFill to PrimaryActionContent
        } else {
            TertiaryFill to PrimaryText
        }
    }
    SettingsButtonTone.Destructive -> {
        val destructive = destructiveColor
        // Unfilled gives the destructive colour at 12% alpha behind full-strength destructive
        // text; filled gives the solid colour with white text.
        val fill = if (filled) destructive else destructive.copy(alpha = 0.12f)
        fill to if (filled) Color.White else destructive
    }
    SettingsButtonTone.Neutral -> {
        // Neutral fills are translucent overlays, white on dark (0.12 filled, 0.07 unfilled) and
        // black on light (0.08, 0.05); text is primary either way.
        val fill = if (isDarkAppearance()) {
            Color.White.copy(alpha = if (filled) 0.12f else 0.07f)
        } else {
            Color.Black.copy(alpha = if (filled) 0.08f else 0.05f)
        }
        fill to PrimaryText
    }
    // Plain ignores filled and always yields a transparent container.
    SettingsButtonTone.Plain -> {
        Color.Transparent to PrimaryText
    }
}

/*
 * Draws a rounded, clickable settings button whose colors come from a tone and a filled flag, with
 * one or two single-line text labels and an optional icon. The modifier chain is built first and
 * then handed to a Row that lays out the children. The enabled flag drives both click handling and
 * the dimming of every colored piece.
 */
// Pill-shaped action button: an optional leading label, a main label and an optional
// trailing device icon in a centred row. Background and content are dimmed when disabled.
@Composable
internal fun SettingsPillButton(
    text: String,
    tone: SettingsButtonTone = SettingsButtonTone.Accent,
    filled: Boolean = false,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    height: Dp = SettingsPillButtonHeight,
    testTag: String? = null,
    contentDescription: String? = null,
    leadingText: String? = null,
    trailingIcon: DeviceIconKind? = null,
    onClick: () -> Unit,
) {
    // The pair is read as background first and content second; swapping them would invert the fill
    // and label colors.
    val colors = settingsButtonColors(tone, filled)
    val backgroundColor = colors.first
    val contentColor = colors.second
    val labelColor = if (enabled) {
        contentColor
    } else {
        // A disabled label keeps its hue and drops to alpha 0.45, while the background uses 0.55,
        // so an opaque label becomes fainter than its fill.
        contentColor.copy(alpha = 0.45f)
    }
    // Order matters here: clip comes before background and clickable, so the fill and the press
    // indication both follow the rounded corners. Padding comes after clickable, so taps on the
    // padded edge still count. Vertical padding is zero, so the content is centred within the
    // fixed height.
    val buttonModifier = modifier
        .height(height)
        .clip(RoundedCornerShape(SettingsPillButtonCorner))
        .background(if (enabled) backgroundColor else backgroundColor.copy(alpha = 0.55f))
        .clickable(enabled = enabled, onClick = onClick)
        .padding(horizontal = SettingsPillButtonHorizontalPadding, vertical = 0.dp)
        .then(if (testTag == null) Modifier else Modifier.testTag(testTag))
        .then(
            if (contentDescription == null) {
                Modifier
            } else {
                // With mergeDescendants false, the description is set on this node only, and the
                // child text nodes keep their own semantics.
                Modifier.semantics(mergeDescendants = false) { this.contentDescription = contentDescription }
            },
        )

    Row(
        modifier = buttonModifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The leading label is drawn at 14sp, larger than the 12sp main label, with a 4dp gap
        // between them.
        if (leadingText != null) {
            SingleLineFittedText(
                text = leadingText,
                fontWeight = SettingsActionTextWeight,
                color = labelColor,
                fontSize = 14.sp,
                minFontSize = SettingsFittedDenseTextMinSize,
            )
            Spacer(modifier = Modifier.width(4.dp))
        }
        SingleLineFittedText(
            text = text,
            fontWeight = SettingsActionTextWeight,
            color = labelColor,
            fontSize = 12.sp,
            minFontSize = SettingsFittedDenseTextMinSize,
        )
        if (trailingIcon != null) {
            Spacer(modifier = Modifier.width(4.dp))
            // The tint uses labelColor, so the icon dims together with the text when the button is
            // disabled.
            DeviceIcon(
                kind = trailingIcon,
                tint = labelColor,
                size = scaledSettingsIconSize(AccountToggleChevronIconSize),
                strokeWidth = 2.1.dp,
            )
        }
    }
}

/*
 * Renders two small settings actions: a pill-shaped inline text control tinted with the
 * destructive color, and a dialog button that delegates to SettingsPillButton with a fixed height
 * and a minimum width. Both hold no state of their own, and their look depends only on their
 * arguments and the current appearance mode.
 */
@Composable
internal fun SettingsInlineDangerAction(
    text: String,
    enabled: Boolean = true,
    testTag: String? = null,
    contentDescription: String? = null,
    onClick: () -> Unit,
) {
    val dangerousColor = destructiveColor
    // The alpha is replaced rather than multiplied: 0.82 in dark appearance and 0.74 otherwise.
    val textColor = dangerousColor.copy(
        alpha = if (isDarkAppearance()) 0.82f else 0.74f,
    )
    // Clip comes before clickable so the press indication stays inside the pill, and padding comes
    // after it so the 8 by 6 dp inset is part of the touch target. The 999.dp corners make the box
    // a full pill at any height.
    Box(
        modifier = Modifier
            .heightIn(min = 36.dp)
            .clip(RoundedCornerShape(999.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            .then(
                if (contentDescription != null) {
                    // The Button role is always set, but a description is added only when the
                    // caller supplies one.
                    Modifier.semantics(mergeDescendants = false) {
                        this.contentDescription = contentDescription
                        role = Role.Button
                    }
                } else {
                    Modifier.semantics(mergeDescendants = false) {
                        role = Role.Button
                    }
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // When disabled, the alpha becomes 0.45 outright, which overrides the 0.82 or 0.74 chosen
        // above.
        SingleLineFittedText(
            text = text,
            fontSize = 12.sp,
            color = if (enabled) textColor else textColor.copy(alpha = 0.45f),
            fontWeight = FontWeight.Normal,
            minFontSize = SettingsFittedDenseTextMinSize,
        )
    }
}

@Composable
private fun SettingsDialogActionButton(
    text: String,
    tone: SettingsButtonTone,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Any tone other than Neutral renders emphasized. The widthIn call is appended to the caller's
    // modifier, so these buttons stay at least 76 dp wide.
    SettingsPillButton(
        text = text,
        tone = tone,
        filled = tone != SettingsButtonTone.Neutral,
        modifier = modifier.widthIn(min = 76.dp),
        height = SettingsDialogButtonHeight,
        onClick = onClick,
    )
}

@Composable
private fun FormSection(
    header: String? = null,
    footer: String? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // The top padding puts 18.dp above every section, which spaces out stacked sections. In the
    // card's modifier chain, shadow comes before clip so the shadow is not clipped away. Clip then
    // comes before background so the fill follows the corners.
    Column(
        modifier = Modifier
            .padding(horizontal = CardHorizontalMargin)
            .padding(top = SettingsSectionHeaderTopSpacing),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // With a null header, the Text and its 7.dp bottom gap are skipped, so the card sits
        // directly under the 18.dp top spacing.
        if (header != null) {
            Text(
                text = header,
                modifier = Modifier.padding(start = 4.dp, bottom = SettingsSectionHeaderBottomSpacing),
                color = secondaryText,
                fontSize = 14.sp,
                fontWeight = SettingsSectionTitleWeight
            )
        }

        // Rounded card holding the section rows
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(
                    elevation = 1.dp,
                    shape = RoundedCornerShape(SettingsRootCardCornerRadius.dp),
                    ambientColor = SettingsCardShadow,
                    spotColor = SettingsCardShadow
                )
                .clip(RoundedCornerShape(SettingsRootCardCornerRadius.dp))
                .background(color = CardBackground)
                .border(
                    width = 1.dp,
                    color = SettingsCardStroke,
                    shape = RoundedCornerShape(SettingsRootCardCornerRadius.dp)
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content
        )

        if (footer != null) {
            // The footer sits 8.dp below the card, at 60% alpha. Its 4.dp start inset matches the
            // header's.
            Text(
                text = footer,
                modifier = Modifier.padding(start = 4.dp, top = 8.dp),
                color = secondaryText.copy(alpha = 0.6f),
                fontSize = 12.sp
            )
        }
    }
}

/**
 * The defaults give a full-width 0.7.dp line. Passing indent lets the separator start where row
 * content starts.
 */
@Composable
private fun FormDivider(
    indent: Dp = 0.dp,
    endIndent: Dp = 0.dp,
    thickness: Dp = 0.7.dp
) {
    // The line is shortened by padding inside the full width, not by setting a width.
    HorizontalDivider(
        modifier = Modifier.padding(start = indent, end = endIndent),
        thickness = thickness,
        color = SeparatorColor
    )
}

/*
 * Builds the account card at the top of the settings screen from a SettingsScreenState, and hands
 * every tap to a lambda supplied by the caller. Nothing here is remembered, so reveal, expand and
 * list toggles only show a change once the caller updates the state and recomposes. A top row
 * holds the avatar, a column with the name and the secondary line, and the pill toggle. Below it,
 * the balance panel and the action bar share the usage-records and recharge callbacks.
 */

// Account avatar, name, phone line, account-list toggle, balance panel and its action bar.
@Composable
private fun AccountOverviewBlock(
    state: SettingsScreenState,
    onTogglePhoneRevealed: () -> Unit,
    onToggleBalanceExpanded: () -> Unit,
    onRefreshBalance: () -> Unit,
    onOpenModelUsageRecords: () -> Unit,
    onOpenRecharge: () -> Unit,
    onToggleAccountList: () -> Unit
) {
    // The 24.dp padding surrounds the whole card, and 14.dp separates the header row, the balance
    // panel and the action bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(SettingsAccountCardPadding),
        verticalArrangement = Arrangement.spacedBy(SettingsAccountInnerSpacing)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top
        ) {
            Image(
                painter = painterResource(R.drawable.lucy_logo_preview_default),
                contentDescription = null,
                modifier = Modifier
                    .size(SettingsPrimaryAccountAvatarSize)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(16.dp))
            // weight(1f) gives this column whatever width is left after the 72.dp avatar, the
            // 16.dp and 8.dp spacers and the pill. Long names therefore get fitted instead of
            // pushing the pill out. The 3.dp top padding offsets the text within the Top-aligned
            // row.
            Column(modifier = Modifier.weight(1f).padding(top = 3.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SingleLineFittedText(
                        text = state.displayName,
                        fontSize = SettingsRowTitleSize,
                        color = PrimaryText,
                        modifier = Modifier.weight(1f),
                        fontWeight = SettingsRowTitleWeight
                    )
                    // The reveal button appears only when a phone is present; otherwise the name's
                    // weighted slot takes the whole row.
                    if (state.phone != null) {
                        Spacer(Modifier.width(8.dp))
                        AccountRevealButton(
                            isPhoneRevealed = state.isPhoneRevealed,
                            onTogglePhoneRevealed = onTogglePhoneRevealed
                        )
                    }
                }
                Spacer(Modifier.height(3.dp))
                // The font uses the same phone check as the reveal button: monospace when a phone
                // exists, the default family otherwise.
                SingleLineFittedText(
                    text = accountSecondaryLine(state),
                    fontSize = 13.sp,
                    minFontSize = SettingsFittedDenseTextMinSize,
                    color = secondaryText.copy(alpha = 0.78f),
                    fontFamily = if (state.phone != null) FontFamily.Monospace else FontFamily.Default
                )
            }
            Spacer(Modifier.width(8.dp))
            // The title, icon and description all follow isAccountListPresented. When the list is
            // open, the pill shows collapse wording with a down chevron. When it is closed, it
            // shows switch wording with a right chevron.
            SettingsPillButton(
                text = if (state.isAccountListPresented) "收起" else "切换",
                trailingIcon = if (state.isAccountListPresented) {
                    DeviceIconKind.FaChevronDown
                } else {
                    DeviceIconKind.FaChevronRight
                },
                onClick = onToggleAccountList,
                testTag = "chatSettingsToggleAccountListButton",
                contentDescription = if (state.isAccountListPresented) "收起账号列表" else "切换账号",
                height = SettingsRootPillButtonHeight
            )
        }

        // onOpenModelUsageRecords is passed as onOpenModelUsageDetail to both the panel and the
        // bar, so both entry points reach the same callback, and the same holds for recharge.
        AccountBalancePanel(
            state = state,
            onToggleBalanceExpanded = onToggleBalanceExpanded,
            onRefreshBalance = onRefreshBalance,
            onOpenModelUsageRecords = onOpenModelUsageRecords,
            onOpenRecharge = onOpenRecharge
        )
        AccountBalanceActionBar(
            onOpenModelUsageRecords = onOpenModelUsageRecords,
            onOpenRecharge = onOpenRecharge
        )
    }
}

/*
 * Draws the account section of the settings screen: a round button that shows or masks the phone
 * number, the text line under the account name, and a balance panel. Each part reads
 * SettingsScreenState and reports taps only through callbacks, so the state holder owns the
 * reveal, expansion and refresh flags and this code redraws from them. The balance panel stacks a
 * summary, an error row shown only on failure, and an animated details block.
 */

@Composable
private fun AccountRevealButton(
    isPhoneRevealed: Boolean,
    onTogglePhoneRevealed: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(scaledSettingsIconSize(AccountRevealButtonSize))
            .clip(CircleShape)
            .background(TertiaryFill.copy(alpha = 0.45f))
            .clickable(onClick = onTogglePhoneRevealed)
            .testTag("chatProfilePhoneVisibilityButton")
            .semantics(mergeDescendants = false) {
                // The description changes with the state so it names what a tap will do. The inner
                // Icon has a null description, so screen readers announce the button only once.
                contentDescription = if (isPhoneRevealed) "隐藏手机号" else "显示手机号"
            },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = if (isPhoneRevealed) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
            contentDescription = null,
            modifier = Modifier.size(scaledSettingsIconSize(AccountRevealIconSize)),
            tint = secondaryText.copy(alpha = 0.68f),
        )
    }
}

/**
 * Returns the first value that exists, in order. A hidden phone is passed through maskPhone. A
 * revealed phone is shown as is. Next comes a non-blank secondaryIdentifier, then a fixed account
 * label. Example: if phone is null and the identifier is "  ", the result is the fixed label.
 */
private fun accountSecondaryLine(state: SettingsScreenState): String {
    return when {
        state.phone != null && !state.isPhoneRevealed -> maskPhone(state.phone)
        state.phone != null -> state.phone
        state.secondaryIdentifier.isNotBlank() -> state.secondaryIdentifier
        else -> "端脑云账户"
    }
}

@Composable
private fun AccountBalancePanel(
    state: SettingsScreenState,
    onToggleBalanceExpanded: () -> Unit,
    onRefreshBalance: () -> Unit,
    onOpenModelUsageRecords: () -> Unit,
    onOpenRecharge: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 96.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(TertiaryFill.copy(alpha = if (isDarkAppearance()) 0.24f else 1f))
            .padding(horizontal = 16.dp, vertical = 16.dp)
            .testTag("chatProfileBrainBalanceValue"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        AccountBalanceSummary(
            state = state,
            onToggleBalanceExpanded = onToggleBalanceExpanded,
            modifier = Modifier.fillMaxWidth(),
        )
        // The retry row appears only in the Failed state. If balanceErrorMessage is null, it shows
        // a fixed fallback message instead.
        if (state.balanceState == BrainBalanceState.Failed) {
            Spacer(modifier = Modifier.height(10.dp))
            BrainBalanceErrorRow(
                message = state.balanceErrorMessage ?: "脑力值暂时无法获取，请稍后重试。",
                onRetry = onRefreshBalance,
            )
        }
        // The details need both the expanded flag and a Loaded balance. If a reload moves the
        // state away from Loaded, the block collapses, but the flag is left unchanged. The details
        // then reopen once the balance loads again.
        AnimatedVisibility(
            visible = state.isBalanceExpanded && state.balanceState == BrainBalanceState.Loaded,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut(),
        ) {
            // The spacer sits inside the animated block, so the gap grows and shrinks together
            // with the details.
            Spacer(modifier = Modifier.height(8.dp))
            BrainBalanceDetails(state)
        }
    }
}

/*
 * Renders the brain-balance summary as two centred rows: a header row with a lightbulb icon and a
 * fixed label, and a value row showing state.balanceText. Everything is read from
 * SettingsScreenState, so the composable holds no state of its own. Tapping the value only reports
 * the tap through onToggleBalanceExpanded, and the caller must update isBalanceExpanded for the
 * accessibility description to change.
 */
/**
 * The modifier is applied only to the outer Column, so callers control the placement and size of
 * the whole summary but not the inner rows.
 */
@Composable
private fun AccountBalanceSummary(
    state: SettingsScreenState,
    onToggleBalanceExpanded: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DeviceIcon(
                kind = DeviceIconKind.FaLightbulb,
                tint = secondaryText,
                size = scaledSettingsIconSize(16.dp),
                strokeWidth = 2.dp,
            )
            // The 8.dp gap between icon and label matches the gap placed after the loading spinner
            // below, keeping both rows evenly spaced.
            Spacer(Modifier.width(8.dp))
            SingleLineFittedText(
                text = "脑力值",
                fontSize = 13.sp,
                color = secondaryText,
                fontWeight = SettingsBodyTextWeight,
                minFontSize = SettingsFittedDenseTextMinSize,
            )
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spinner appears only in the Loading state and sits beside the text rather than
            // replacing it, so balanceText is rendered in every state.
            if (state.balanceState == BrainBalanceState.Loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = AccentBlue,
                    strokeWidth = 1.8.dp,
                )
                Spacer(Modifier.width(8.dp))
            }
            // The value is clickable only when the state is Loaded, so taps during Loading or
            // Failed never reach onToggleBalanceExpanded. Failed dims the value to secondaryText,
            // while Loading and Loaded use primaryText.
            SingleLineFittedText(
                text = state.balanceText,
                fontSize = 28.sp,
                color = if (state.balanceState == BrainBalanceState.Failed) {
                    secondaryText
                } else {
                    PrimaryText
                },
                fontWeight = SettingsTopBarTitleWeight,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .widthIn(max = 220.dp)
                    .clickable(
                        enabled = state.balanceState == BrainBalanceState.Loaded,
                        onClick = onToggleBalanceExpanded,
                    )
                    .testTag("chatProfileBrainBalanceDetailToggle")
                    .semantics {
                        // The description names the action a tap will perform: the collapse
                        // wording when expanded and the expand wording otherwise.
                        contentDescription =
                            if (state.isBalanceExpanded) "收起脑力值明细" else "展开脑力值明细"
                    },
                minFontSize = 14.sp,
            )
        }
    }
}

/*
 * Shows a page of model usage records whose loading, empty, loaded and failed states come entirely
 * from SettingsScreenState, with no state of its own. Loading is requested through the onRefresh
 * callback, both when the page first opens and from the retry action. Loaded records are grouped
 * into dated sections.
 */
// The model usage records page: a top bar and a scrolling body that shows the loading, empty,
// loaded or failed state of the records.
@Composable
internal fun ModelUsageRecordsPage(
    state: SettingsScreenState,
    onClose: () -> Unit,
    onRefresh: () -> Unit
) {
    // Loads the records once when the page opens and nothing has been requested yet.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs only on the page's first composition, so this check uses the
        // state from that moment; a page reopened after a load has finished does not fetch again.
        if (state.modelUsageRecordsState == ModelUsageRecordsState.Idle) {
            onRefresh()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .blockPointerPassThrough()
            .background(ModelUsageBackground)
            .systemBarsPadding()
            .testTag("chatProfileModelUsageRecordsPage"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ModelUsageTopBar(onBack = onClose)
        // weight(1f) gives this body all the height left under the top bar, so only the records
        // scroll while the top bar stays in place.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            when (state.modelUsageRecordsState) {
                // Idle shares the spinner with Loading, so the frames before the first onRefresh
                // takes effect show progress instead of an empty body.
                ModelUsageRecordsState.Idle,
                ModelUsageRecordsState.Loading -> {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 32.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = ModelUsagePrimary,
                            strokeWidth = 2.2.dp
                        )
                    }
                }

                ModelUsageRecordsState.Loaded -> {
                    if (state.modelUsageRecords.isEmpty()) {
                        ModelUsageMessageState(
                            title = "暂无记录",
                            message = "还没有模型调用消耗。"
                        )
                    } else {
                        // groupBy keeps the order in which each day key first appears and the list
                        // order within each group; records on days A, B, A give section A with two
                        // records, then section B.
                        state.modelUsageRecords
                            .groupBy { modelUsageRecordDay(it.createdAtText) }
                            .entries
                            .forEachIndexed { index, (day, records) ->
                                ModelUsageDateSection(
                                    day = day,
                                    records = records,
                                    topPadding = if (index == 0) 16.dp else 24.dp
                                )
                            }
                    }
                }

                ModelUsageRecordsState.Failed -> {
                    ModelUsageMessageState(
                        title = "获取失败",
                        message = state.modelUsageRecordsError ?: "请稍后重试。",
                        action = onRefresh
                    )
                }
            }
        }
    }
}

/*
 * Draws parts of a settings screen that lists model usage records. The first part shows a day
 * heading above a card that holds one row per record, with thin dividers between the rows. The
 * second part is a message block with a title, a body text and an optional retry button. The
 * shadow, card background and outline colours come from getter functions that are called during
 * composition. The two text colours are fixed private constants.
 */

/**
 * The caller sets topPadding, so each date section can have its own gap above it, for example a
 * smaller gap for the first section.
 */
@Composable
private fun ModelUsageDateSection(day: String, records: List<CephalonModelUsageRecord>, topPadding: Dp) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = topPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = day,
            modifier = Modifier.padding(bottom = 12.dp),
            color = ModelUsageOnSurfaceVariant,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            fontWeight = FontWeight.Bold
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(elevation = 1.dp, shape = RoundedCornerShape(12.dp), ambientColor = modelUsageShadow, spotColor = modelUsageShadow)
                .clip(RoundedCornerShape(12.dp))
                .background(modelUsageCardBackground)
                .border(width = 1.dp, color = modelUsageOutlineVariant.copy(alpha = 0.3f), shape = RoundedCornerShape(12.dp)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            records.forEachIndexed { index, record ->
                ModelUsageRecordRow(record)
                // Dividers go only between rows. With three records, dividers follow indexes 0 and
                // 1 but not 2. An empty list gives an empty bordered card.
                if (index != records.lastIndex) {
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        thickness = 0.7.dp,
                        color = modelUsageOutlineVariant.copy(alpha = 0.3f)
                    )
                }
            }
        }
    }
}

/**
 * Leaving action as null hides the button, so the block shows only text.
 */
@Composable
private fun ModelUsageMessageState(title: String, message: String, action: (() -> Unit)? = null) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            color = ModelUsageOnSurface,
            fontSize = 16.sp,
            lineHeight = 24.sp,
            fontWeight = SettingsRowTitleWeight
        )
        Text(
            text = message,
            color = ModelUsageOnSurfaceVariant,
            fontSize = 13.sp,
            lineHeight = 18.sp
        )
        if (action != null) {
            // The label is fixed, and tapping the button calls the action passed in.
            SettingsPillButton(
                text = "重试",
                onClick = action
            )
        }
    }
}

@Composable
private fun ModelUsageRecordRow(record: CephalonModelUsageRecord) {
    // The row is at least 56dp tall. Its two columns are vertically centred against each other.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(enabled = false, onClick = {})
            .padding(16.dp)
            .testTag("chatProfileModelUsageRecordRow"),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives this column all width left after the right column is measured, so long
        // model names are ellipsized instead of pushing the cost off screen.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                text = record.modelName,
                color = ModelUsageOnSurface,
                fontSize = 16.sp,
                fontWeight = SettingsRowTitleWeight,
                lineHeight = 24.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Locale.ROOT keeps the uppercasing independent of the device language.
            Text(
                text = record.invocationType.uppercase(Locale.ROOT),
                color = ModelUsageOnSurfaceVariant,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                modifier = Modifier.padding(top = 4.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.Center,
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Baseline alignment lines up the 16sp cost and the 12sp label on their text
                // baselines rather than their tops.
                Text(
                    text = record.brainCostText,
                    modifier = Modifier.alignByBaseline(),
                    color = ModelUsageOnSurface,
                    fontSize = 16.sp,
                    fontWeight = SettingsEmphasisTextWeight,
                    lineHeight = 24.sp,
                    maxLines = 1,
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    text = "脑力值",
                    modifier = Modifier.alignByBaseline(),
                    color = ModelUsageOnSurfaceVariant,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    maxLines = 1,
                )
            }
            Text(
                text = modelUsageRecordTime(record.createdAtText),
                modifier = Modifier.padding(top = 4.dp),
                color = ModelUsageOnSurfaceVariant,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                maxLines = 1,
            )
        }
    }
}

/**
 * Yields the parsed calendar date, or else the first ten raw characters, or "-" when those are
 * blank.
 */
private fun modelUsageRecordDay(value: String): String =
    parseModelUsageOffsetDateTime(value)?.toLocalDate()?.toString() ?: value.take(10).ifBlank { "-" }

private fun modelUsageRecordTime(value: String): String {
    // On a successful parse the time is the wall-clock time in the timestamp's own offset, always
    // with seconds.
    parseModelUsageOffsetDateTime(value)?.toLocalTime()?.format(DateTimeFormatter.ofPattern("HH:mm:ss"))?.let { return it }

    // Not an ISO offset timestamp: pull an HH:mm[:ss] part out of the raw text.
    val compact = value
        .substringAfter("T", value)
        .let { it.substringAfter(" ", it) }
        .removeSuffix("Z")
        .substringBefore("+")
        .substringBefore(".")

    // The whole string must match. For example, raw text "x 12:30" slices to "12:30" and is padded
    // to "12:30:00". Any non-matching result returns the untouched input.
    return compact.takeIf { Regex("""\d{2}:\d{2}(:\d{2})?""").matches(it) }
        ?.let { if (it.length == 5) "$it:00" else it }
        ?: value
}

private fun parseModelUsageOffsetDateTime(value: String): OffsetDateTime? =
    try {
        // The default parser requires an explicit offset or Z, so timestamps without one yield
        // null here. Only parse failures are caught.
        OffsetDateTime.parse(value)
    } catch (_: DateTimeParseException) {
        null
    }

/*
 * Builds the archived-threads settings page in Compose as a full-screen column with a top bar and
 * a scrollable body. The caller owns the thread list and all actions. The page holds only its
 * scroll state, and each row's restore or delete callback passes that row's id back to the caller.
 */
// Archived threads page: lists archived chat threads with restore and delete actions.
@Composable
internal fun ArchivedThreadsPage(
    archivedThreads: List<SettingsArchivedThreadItem>,
    onClose: () -> Unit,
    onRestore: (String) -> Unit,
    onDelete: (String) -> Unit,
) {
    // Modifier order matters here: the background is drawn before systemBarsPadding, so it fills
    // the area behind the system bars while the content below is inset from them.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .blockPointerPassThrough()
                .background(PageBackground)
                .systemBarsPadding(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // The back button carries a test tag, and tapping it just calls onClose.
        SettingsDetailTopBar(
            title = "已归档",
            testTag = "chatSettingsArchivedBackButton",
            onBack = onClose,
        )
        // weight(1f) gives the body whatever height the top bar leaves, so a long list scrolls
        // inside that space rather than running off the screen.
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // An empty list shows a one-line placeholder in an untitled section instead of an
            // empty titled section.
            if (archivedThreads.isEmpty()) {
                FormSection(
                    content = {
                        Box(modifier = Modifier.testTag("chatArchivedEmptyState")) {
                            // The placeholder uses a fixed grey color rather than a theme color,
                            // and maxLines = 1 keeps it to a single line.
                            Text(
                                text = "暂无归档",
                                style =
                                    MaterialTheme.typography.bodyLarge.copy(
                                        fontSize = 16.sp,
                                        lineHeight = 24.sp,
                                        fontWeight = FontWeight.W400,
                                        color = Color(0xFFADAEB0),
                                    ),
                                maxLines = 1,
                            )
                        }
                    },
                )
            } else {
                // Each row's callbacks are remembered, keyed on the parent callback and the item,
                // so the lambdas stay the same across recompositions until either one changes;
                // each lambda passes item.id.
                FormSection(
                    header = "会话",
                    content = {
                        archivedThreads.forEachIndexed { index, item ->
                            ArchivedThreadRow(
                                item = item,
                                onRestore = remember(onRestore, item) { { onRestore(item.id) } },
                                onDelete = remember(onDelete, item) { { onDelete(item.id) } },
                            )
                            // Dividers go only between rows: with 3 items lastIndex is 2, so
                            // dividers follow indices 0 and 1, giving 2 dividers.
                            if (index != archivedThreads.lastIndex) {
                                FormDivider(16.dp)
                            }
                        }
                    },
                )
            }
        }
    }
}

/*
 * Draws the settings appearance page's 56dp top bar: a back chevron on the left and a single-line
 * centered title. A tap on the chevron calls the caller's onBack; the bar keeps no state of its
 * own.
 */
/**
 * onBack runs only when the chevron's 44dp touch box is tapped, not the title.
 */
@Composable
internal fun AppearanceTopBar(onBack: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(appearanceMcpBackground)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The offset shifts the box 8dp left when drawn, but its layout slot stays 44dp wide. Its
        // visible right edge therefore sits 16 + 44 − 8 = 52dp from the bar's left edge.
        Box(
            modifier = Modifier
                .size(44.dp)
                .offset(x = (-8).dp)
                .clickable(onClick = onBack)
                .testTag("chatSettingsAppearanceBackButton")
                .semantics {
                    // The box holds only an icon, so these semantics give screen readers a label
                    // and announce it as a button.
                    contentDescription = "返回外观"
                    role = Role.Button
                },
            contentAlignment = Alignment.Center,
        ) {
            DeviceIcon(
                DeviceIconKind.ChevronLeft,
                appearanceMcpOnSurface,
                22.dp,
                2.4.dp,
            )
        }
        // The weight fills the rest of the row. The 36dp end padding plus the row's 16dp padding
        // equals the 52dp taken on the left, so the text centers across the whole bar.
        Text(
            text = "外观",
            modifier = Modifier
                .weight(1f)
                .padding(end = 36.dp),
            color = appearanceMcpOnSurface,
            fontSize = 18.sp,
            fontWeight = SettingsTopBarTitleWeight,
            textAlign = TextAlign.Center,
            lineHeight = 24.sp,
            maxLines = 1,
        )
    }
}

/*
 * Renders a full-screen about page as nested columns. A top bar calls onClose from its back
 * control, and the body below it is split in two: a scrollable card of link and version rows, and
 * a compliance footer pinned beneath it. Every link opens through the platform URI handler read
 * once at the top, and the page shows the app version passed in by the caller.
 */
// App information page: the top bar, links to the legal documents, the version
// label and the compliance footer.
@Composable
internal fun AppInfoPage(
    appVersion: String,
    onClose: () -> Unit,
) {
    // Read from the composition once, so every click lambda below reuses the same handler to pass
    // its address to the platform.
    val uriHandler = LocalUriHandler.current

    // The background comes before systemBarsPadding in the chain, so the colour fills the area
    // behind the system bars while the content stays inset from them.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .blockPointerPassThrough()
                .background(PageBackground)
                .systemBarsPadding()
                .testTag("chatSettingsAppInfoPage"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SettingsDetailTopBar(
            title = "关于脑花",
            testTag = "chatSettingsAppInfoBackButton",
            onBack = onClose,
        )
        // weight(1f) gives the body all the height left below the top bar, and its 14dp horizontal
        // padding applies to both the card and the footer.
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The second weight(1f) plus verticalScroll makes only this region scroll when content
            // is tall, leaving the footer fixed. Its padding comes after the scroll modifier, so
            // it scrolls with the content.
            Column(
                modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(top = 10.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                SettingsCard() {
                    SettingsServerNavigationRow(
                        title = "用户协议",
                        kind = DeviceIconKind.Document,
                        testTag = "chatSettingsAppUserAgreementRow",
                        onClick = {
                            uriHandler.openUri("https://app.example/service.html")
                        },
                    )
                    // Separates the two link rows and is inset 16dp on each side.
                    FormDivider(indent = 16.dp, endIndent = 16.dp, thickness = 1.dp)
                    SettingsServerNavigationRow(
                        title = "隐私政策",
                        kind = DeviceIconKind.Shield,
                        testTag = "chatSettingsAppPrivacyPolicyRow",
                        onClick = {
                            uriHandler.openUri("https://app.example/privacy_android.html")
                        },
                    )
                    FormDivider(indent = 16.dp, endIndent = 16.dp, thickness = 1.dp)
                    // ifBlank makes an empty or whitespace-only version string show a placeholder
                    // label instead of an empty value.
                    FormLabelRow(
                        title = "APP 版本",
                        value = appVersion.ifBlank { "未设置" },
                        testTag = "chatSettingsAppVersionRow",
                    )
                }
            }
            // Placed outside the scrolling column, so it stays visible at the bottom with 28dp
            // clearance whatever the card's scroll position.
            AppInfoComplianceFooter(
                modifier = Modifier.padding(bottom = 28.dp),
                onOpenIcpRecord = {
                    uriHandler.openUri("https://beian.miit.gov.cn/#/home")
                },
            )
        }
    }
}

/*
 * Renders the settings picker that chooses system, dark or light appearance. One composable lays
 * out three equal-width segments in a fixed order and styles each by whether it equals the current
 * preference. Private helpers map each preference to its label, subtitle and test tag. The control
 * keeps no state: a tap only reports the option through onSelect, so the caller must pass the new
 * preference back in before the highlight moves.
 */
// Segmented control that picks the app appearance; the selected option is raised and highlighted.
@Composable
internal fun AppearanceModeSegmentedControl(
    preference: AppAppearancePreference,
    onSelect: (AppAppearancePreference) -> Unit,
) {
    // Clipping before the background and then padding 4dp inside gives a rounded track with the
    // segments inset from its edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(appearanceMcpSurfaceContainerLow)
            .padding(4.dp)
            .testTag("chatSettingsAppearanceModePicker"),
        horizontalArrangement = Arrangement.spacedBy(0.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // This list fixes the left-to-right order on screen; the order of the when branches below
        // has no effect on layout.
        listOf(
            AppAppearancePreference.System,
            AppAppearancePreference.Dark,
            AppAppearancePreference.Light,
        ).forEach { option ->
            val selected = option == preference
            // weight(1f) gives each segment an equal third of the width. Only the selected segment
            // gets 1dp elevation and a fill, and clickable comes before the padding, so the whole
            // padded area responds to taps.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(6.dp))
                    .shadow(
                        elevation = if (selected) 1.dp else 0.dp,
                        shape = RoundedCornerShape(6.dp),
                        ambientColor = appearanceMcpShadow,
                        spotColor = appearanceMcpShadow,
                    )
                    .background(if (selected) appearanceMcpSelectedControl else Color.Transparent)
                    .clickable { onSelect(option) }
                    .padding(vertical = 8.dp)
                    .testTag(appearanceOptionTestTag(option)),
            ) {
                // maxLines = 1 keeps a label on one line in a narrow segment.
                Text(
                    text = appearanceSegmentTitle(option),
                    color = if (selected) appearanceMcpOnSurface else appearanceMcpOnSurfaceVariant,
                    fontSize = 15.sp,
                    fontWeight = if (selected) SettingsSelectedControlWeight else SettingsUnselectedControlWeight,
                    lineHeight = 22.sp,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * The when has no else branch, so a new preference value will not compile until it is given a
 * label here.
 */
private fun appearanceSegmentTitle(preference: AppAppearancePreference): String = when (preference) {
    AppAppearancePreference.System -> "系统"
    AppAppearancePreference.Light -> "浅色"
    AppAppearancePreference.Dark -> "深色"
}

internal fun appearancePreferenceSubtitle(preference: AppAppearancePreference): String = when (preference) {
    AppAppearancePreference.System -> "自动跟随手机当前的深浅色外观"
    AppAppearancePreference.Light -> "始终使用更明亮的浅色外观"
    AppAppearancePreference.Dark -> "始终使用更沉稳的深色外观"
}

/**
 * UI tests find each segment by these tags, so each tag must stay unique and unchanged.
 */
private fun appearanceOptionTestTag(preference: AppAppearancePreference): String = when (preference) {
    AppAppearancePreference.System -> "chatSettingsAppearanceOptionSystem"
    AppAppearancePreference.Light -> "chatSettingsAppearanceOptionLight"
    AppAppearancePreference.Dark -> "chatSettingsAppearanceOptionDark"
}

/*
 * Renders the app logo setting: every AppLogoChoice is laid out in rows of four, the one equal to
 * selectedChoice is marked selected, and a tap only reports its choice through onSelect, so the
 * caller must pass the new choice back in for the selection to move.
 */
// App logo chooser: a grid of logo choice buttons, four per row, followed by an
// optional status line.
@Composable
internal fun AppLogoChooser(
    selectedChoice: AppLogoChoice,
    status: String?,
    statusIsError: Boolean,
    onSelect: (AppLogoChoice) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("chatSettingsAppLogoChooser"),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        // With ten choices, chunked(4) gives rows of 4, 4 and 2, in the enum's declaration order.
        AppLogoChoice.entries.chunked(4).forEach { rowChoices ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowChoices.forEach { logoChoice ->
                    AppLogoChoiceButton(
                        choice = logoChoice,
                        selected = logoChoice == selectedChoice,
                        onClick = { onSelect(logoChoice) },
                        modifier = Modifier.weight(1f),
                    )
                }
                // Pad a short last row so its buttons keep the same width.
                repeat(4 - rowChoices.size) {
                    // Every row always holds four weight-1 slots, so each button takes a quarter
                    // of the width left after the three 8dp gaps.
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
    // Shown only for a non-null status; an empty string still adds the 10dp gap.
    if (status != null) {
        Spacer(modifier = Modifier.height(10.dp))
        // Error status uses the destructive color, otherwise the muted on-surface variant.
        Text(
            text = status,
            color = if (statusIsError) destructiveColor else appearanceMcpOnSurfaceVariant,
            fontSize = 12.sp,
            lineHeight = 16.sp,
        )
    }
}

/*
 * Draws one selectable app-logo tile for the settings screen: a square preview image with the
 * choice's title below it, all clickable as one unit. The caller owns the selection, passing
 * whether this tile is selected and receiving clicks through onClick. Selection adds a rounded
 * ring behind the preview and a round check badge in its top-right corner. The preview drawable
 * comes from appLogoDrawable, which maps every AppLogoChoice to a resource.
 */
/**
 * Stateless: a click only invokes onClick, so the tile shows as selected only once the caller
 * passes selected = true on a later recomposition.
 */
@Composable
private fun AppLogoChoiceButton(
    choice: AppLogoChoice,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Because clickable sits on the Column, both the preview and the title text respond to the
    // tap.
    Column(
        modifier =
            modifier
                .clickable(onClick = onClick)
                .padding(horizontal = 0.dp, vertical = 0.dp)
                // chatSettingsAppLogo{key} identifies each selectable app logo choice.
                .testTag("chatSettingsAppLogo${choice.storageValue}"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The 66dp box's TopEnd alignment places the badge, which sets no alignment of its own, in
        // the top-right corner; the ring and image override it with Center.
        Box(
            modifier = Modifier.size(66.dp),
            contentAlignment = Alignment.TopEnd,
        ) {
            if (selected) {
                // Drawn before the image, so the image paints over it. The 64dp ring around the
                // 56dp image leaves a 4dp gap on each side, and its 18dp corner radius follows the
                // image's 16dp curve.
                Box(
                    modifier =
                        Modifier
                            .align(Alignment.Center)
                            .size(64.dp)
                            .border(2.dp, appearanceMcpPrimary, RoundedCornerShape(18.dp)),
                )
            }
            // contentDescription is null because the title text below already names the choice.
            // The shape is clipped before the black background so the fill is rounded. Primary and
            // Love get 8dp of padding and Fit, so their whole artwork fits in a 40dp area on
            // black. Every other choice uses Crop to fill the full 56dp.
            Image(
                painter = painterResource(appLogoDrawable(choice)),
                contentDescription = null,
                modifier =
                    Modifier
                        .align(Alignment.Center)
                        .size(56.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.Black)
                        .padding(if (choice == AppLogoChoice.Primary || choice == AppLogoChoice.Love) 8.dp else 0.dp),
                contentScale = if (choice == AppLogoChoice.Primary || choice == AppLogoChoice.Love) ContentScale.Fit else ContentScale.Crop,
            )
            if (selected) {
                // Declared last, so it draws above the image and ring. Its 2dp border in the card
                // color separates the 20dp circle from the artwork beneath it.
                Box(
                    modifier =
                        Modifier
                            .size(20.dp)
                            .clip(CircleShape)
                            .background(appearanceMcpPrimary)
                            .border(2.dp, appearanceMcpCard, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Check,
                        contentDescription = null,
                        modifier = Modifier.size(11.dp),
                        tint = appearanceMcpOnPrimary,
                    )
                }
            }
        }
        // One line with an ellipsis keeps every tile the same height. When selected, the title
        // switches to the on-surface color and the row-title weight.
        Text(
            text = choice.title,
            color = if (selected) appearanceMcpOnSurface else appearanceMcpOnSurfaceVariant,
            fontSize = 12.sp,
            fontWeight = if (selected) SettingsRowTitleWeight else SettingsBodyTextWeight,
            lineHeight = 16.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Maps each logo choice to its preview drawable.
private fun appLogoDrawable(choice: AppLogoChoice): Int =
    when (choice) {
        // The when has no else branch, so adding an AppLogoChoice entry will not compile until it
        // is mapped here.
        AppLogoChoice.Primary -> R.drawable.lucy_logo_preview_default
        AppLogoChoice.Botanical -> R.drawable.lucy_logo_preview_01
        AppLogoChoice.Moss -> R.drawable.lucy_logo_preview_02
        AppLogoChoice.Meadow -> R.drawable.lucy_logo_preview_03
        AppLogoChoice.Tropical -> R.drawable.lucy_logo_preview_04
        AppLogoChoice.Succulent -> R.drawable.lucy_logo_preview_05
        AppLogoChoice.InkWash -> R.drawable.lucy_logo_preview_06
        AppLogoChoice.OilPainting -> R.drawable.lucy_logo_preview_07
        AppLogoChoice.Ukiyoe -> R.drawable.lucy_logo_preview_08
        AppLogoChoice.StainedGlass -> R.drawable.lucy_logo_preview_09
        AppLogoChoice.Porcelain -> R.drawable.lucy_logo_preview_10
        AppLogoChoice.PaperCut -> R.drawable.lucy_logo_preview_11
        AppLogoChoice.Embroidered -> R.drawable.lucy_logo_preview_12
        AppLogoChoice.LunarNewYear -> R.drawable.lucy_logo_preview_13
        // Love and Primary are the two choices that the preview draws with padding and Fit instead
        // of Crop.
        AppLogoChoice.Love -> R.drawable.lucy_logo_preview_14
    }

/*
 * Builds the settings feedback page, where the user writes a description, attaches images and
 * submits both through callbacks supplied by the caller. FeedbackPage owns all form state and
 * passes it down to display pieces such as the editor, the image picker card, the status card and
 * the submit button. Image preparation and submission run outside the page. Each one reports back
 * through callbacks that update the same notice, truncation, draft-error and busy flags.
 * FeedbackImagePickerCard only lays out the image section and forwards pick and remove events to
 * the page.
 */
// Feedback form: description text capped at 4000 characters, optional images,
// a status card and the submit button.
@Composable
internal fun FeedbackPage(
    onClose: () -> Unit,
    onPrepareFeedbackImages: (
        List<Uri>,
        Int,
        (Boolean) -> Unit,
        (String, Boolean) -> Unit,
        (List<FeedbackImageDraft>) -> Unit
    ) -> Unit,
    onSubmitFeedback: (
        String,
        List<FeedbackImageDraft>,
        onSuccess: (Boolean) -> Unit,
        onError: (String, Boolean) -> Unit,
        (String) -> Unit
    ) -> Unit
) {
    // Only the text uses rememberSaveable, so it survives recreation; the busy flags, images and
    // notices start over from their defaults.
    val text = rememberSaveable { mutableStateOf("") }
    val isSubmitting = remember { mutableStateOf(false) }
    val isUploading = remember { mutableStateOf(false) }
    val selectedImages = remember { mutableStateOf<List<FeedbackImageDraft>>(emptyList()) }
    val notice = remember { mutableStateOf<String?>(null) }
    val isTextTruncated = remember { mutableStateOf(false) }
    val inFlightDraftError = remember { mutableStateOf<String?>(null) }

    // The picker hands every chosen URI, plus the limit of 6, to onPrepareFeedbackImages. The page
    // reacts through three callbacks: one for the uploading flag, one for a message with a
    // truncation flag, and one that receives the finished drafts.
    val imagePicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetMultipleContents(),
        onResult = { uris ->
            onPrepareFeedbackImages(
                uris,
                6,
                { uploading ->
                    isUploading.value = uploading
                    // Starting an upload clears any notice still showing from an earlier action.
                    if (uploading) notice.value = null
                },
                { message, truncated ->
                    notice.value = message
                    // An error message from image preparation can also mark the notice as a
                    // truncation notice, so the next edit under the limit will clear it.
                    isTextTruncated.value = truncated
                    inFlightDraftError.value = null
                },
                { drafts ->
                    selectedImages.value = drafts
                    // The new draft list replaces the old selection rather than being added to it,
                    // and every earlier notice is cleared.
                    isTextTruncated.value = false
                    notice.value = null
                    inFlightDraftError.value = null
                }
            )
        }
    )

    val maxLen = 4000
    // Once the editor has capped the text, remain never goes below 0 there. For example, 3850
    // characters gives 150, which is under 200 and switches the hint and counter to the warning
    // colour.
    val remain = maxLen - text.value.length
    // Text made only of whitespace does not count. With "   " and no images, submitting is
    // disabled. It is also disabled while an upload or a submission is running.
    val canSubmit =
        !isSubmitting.value &&
            !isUploading.value &&
            (text.value.trim().isNotEmpty() || selectedImages.value.isNotEmpty())

    Column(
        modifier = Modifier
            .fillMaxSize()
            .blockPointerPassThrough()
            .background(PageBackground)
            .systemBarsPadding()
    ) {
        SettingsDetailTopBar(
            title = "反馈与投诉",
            testTag = "chatSettingsFeedbackBackButton",
            onBack = onClose
        )
        // weight(1f) gives this column the height left below the top bar, so only the form scrolls
        // and the bar stays fixed.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
        ) {
            Column(
                modifier = Modifier
                    .padding(horizontal = 14.dp)
                    .padding(top = 10.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                FeedbackHeaderCard()
                SettingsGlassCard {
                    SectionTitle("问题描述")
                    Spacer(modifier = Modifier.height(10.dp))
                    // Editing is locked while an upload or a submission is in flight, so the text
                    // cannot change under a running request.
                    FeedbackTextEditor(
                        value = text.value,
                        enabled = !isSubmitting.value && !isUploading.value,
                        onValueChange = { next ->
                            if (next.length > maxLen) {
                                // Input longer than maxLen is cut rather than rejected. Pasting
                                // text that would make 4100 characters keeps the first 4000 and
                                // shows the truncation notice.
                                notice.value = "文字已截断到 $maxLen 字以内。"
                                isTextTruncated.value = true
                                inFlightDraftError.value = null
                                text.value = next.take(maxLen)
                            } else {
                                // The notice is cleared only when it came from truncation, so a
                                // success or error message stays visible while the user keeps
                                // typing.
                                if (isTextTruncated.value) {
                                    notice.value = null
                                    isTextTruncated.value = false
                                }
                                text.value = next
                            }
                        }
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "最多 $maxLen 字，超出会自动截断。",
                            color = if (remain < 200) Color(0xFFFF9500) else SecondaryText,
                            fontSize = 12.sp
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        Text(
                            remain.coerceAtLeast(0).toString(),
                            color = if (remain < 200) Color(0xFFFF9500) else SecondaryText,
                            fontSize = 12.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
                SettingsGlassCard {
                    FeedbackImagePickerCard(
                        images = selectedImages.value,
                        disabled = isSubmitting.value || isUploading.value,
                        maxImages = 6,
                        onPick = { imagePicker.launch("image/*") },
                        onRemove = { index ->
                            if (index in selectedImages.value.indices) {
                                // A new list is assigned instead of the held list being changed in
                                // place, so the state object sees a new value and the UI
                                // recomposes. The index check above ignores stale indices.
                                selectedImages.value = selectedImages.value.toMutableList().apply {
                                    removeAt(index)
                                }
                                inFlightDraftError.value = null
                                isTextTruncated.value = false
                                notice.value = null
                            }
                        }
                    )
                }
                // The status card receives the raw flags and decides for itself how to show
                // submission progress, a draft error, a notice and truncation.
                FeedbackStatusCard(
                    isSubmitting = isSubmitting.value,
                    submittedReportId = null,
                    status = inFlightDraftError.value ?: notice.value,
                    statusIsError = inFlightDraftError.value != null,
                )
                // Every path back from onSubmitFeedback resets isSubmitting. If none of the three
                // callbacks runs, the editor, the picker and this button stay disabled.
                SettingsBlockButton(
                    text = if (isSubmitting.value) "提交中" else "提交反馈",
                    testTag = "chatSettingsFeedbackSubmitButton",
                    enabled = canSubmit,
                    onClick = {
                        isSubmitting.value = true
                        inFlightDraftError.value = null
                        onSubmitFeedback(
                            text.value.take(maxLen),
                            selectedImages.value,
                            { success ->
                                inFlightDraftError.value = null
                                // Only a success clears the text and images. A failed result keeps
                                // the draft so the user can retry without typing it again.
                                if (success) {
                                    notice.value = "反馈已提交，感谢你的支持。"
                                    isTextTruncated.value = false
                                    text.value = ""
                                    selectedImages.value = emptyList()
                                } else {
                                    notice.value = "反馈提交失败，请稍后重试。"
                                }
                                isSubmitting.value = false
                            },
                            { message, truncated ->
                                notice.value = message
                                // The error callback sets the truncation flag from its second
                                // argument, so a message reporting truncation is treated like the
                                // editor's own truncation notice.
                                inFlightDraftError.value = null
                                isTextTruncated.value = truncated
                                isSubmitting.value = false
                            },
                            { draftError ->
                                inFlightDraftError.value = draftError
                                isSubmitting.value = false
                            }
                        )
                    }
                )
            }
        }
    }
}

/**
 * Lays out the attached-images section: a title, a hint naming maxImages, an add button and a row
 * of the current drafts with 86 dp items. When disabled is true, both adding and removing are
 * turned off. maxImages appears only in the hint text here; the card does not enforce the limit
 * itself. Removal passes the tapped draft's index back through onRemove, and the caller must check
 * that index against its own list.
 */
@Composable
private fun FeedbackImagePickerCard(
    images: List<FeedbackImageDraft>,
    disabled: Boolean,
    maxImages: Int,
    onPick: () -> Unit,
    onRemove: (Int) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        SectionTitle("附加图片")
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "最多选择 $maxImages 张图片（图片支持水平滑动查看）",
                color = SecondaryText,
                fontSize = 12.sp,
                lineHeight = 18.sp,
                modifier = Modifier.weight(1f)
            )
            SettingsPillButton(
                text = "添加图片",
                enabled = !disabled,
                onClick = onPick
            )
        }
        FeedbackImageDraftRow(
            images = images,
            enabled = !disabled,
            keyPrefix = "chatSettingsFeedbackImagePicker",
            onRemove = onRemove,
            horizontalPadding = 0.dp,
            itemSize = 86.dp,
            itemGap = 8.dp,
            verticalContentPadding = 0.dp
        )
    }
}

/*
 * Connects the settings screen's feedback form to shared Compose state: MutableState holders for
 * the text, attached image drafts, uploading and submitting flags, an image error, a notice flag
 * and a report id. Picked URIs go to an injected upload function whose callbacks toggle the
 * uploading flag, report errors and finally merge the returned drafts through applyPickedImages.
 * Submitting passes the trimmed text and current drafts to an injected submit function; on success
 * the form is cleared and the returned id is stored. Nearly every edit clears the report id, so a
 * shown id only matches the form that was just sent.
 */
// Feedback page helpers, header card and text editor of the settings screen.
// Declared elsewhere in this file and used here:
//
// @Composable fun getTertiaryFill(): Color
// @Composable fun getPrimaryText(): Color
// @Composable fun getSecondaryText(): Color
// @Composable fun SettingsGlassCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit)
// @Composable fun FeedbackImagePickerCard(images: List<FeedbackImageDraft>, maxImages: Int, busy: Boolean, onAdd: () -> Unit, onRemove: (FeedbackImageDraft) -> Unit)
// fun writeText(state: MutableState<String>, value: String)
// fun writeImages(state: MutableState<List<FeedbackImageDraft>>, value: List<FeedbackImageDraft>)
// fun writeImageError(state: MutableState<String?>, value: String?)
// fun writeReportId(state: MutableState<String?>, value: String?)

private fun readText(state: MutableState<String>): String = state.value

private fun readUploading(state: MutableState<Boolean>): Boolean = state.value

private fun writeSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSubmitting(state: MutableState<Boolean>): Boolean = state.value

private fun writeUploading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readNoticeShown(state: MutableState<Boolean>): Boolean = state.value

private fun writeNoticeShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readImages(state: MutableState<List<FeedbackImageDraft>>): List<FeedbackImageDraft> = state.value

private fun readImageError(state: MutableState<String?>): String? = state.value

private fun writeText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeImages(state: MutableState<List<FeedbackImageDraft>>, value: List<FeedbackImageDraft>) {
    state.value = value
}

private fun writeImageError(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun writeReportId(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readReportId(state: MutableState<String?>): String? = state.value

/**
 * Forwards a picker result to the injected upload function and maps its three callbacks onto the
 * shared state: a busy flag, an error message with a flag, and the finished drafts.
 */
private fun pickedImagesHandler(
    upload: (List<Uri>, Int, (Boolean) -> Unit, (String?, Boolean) -> Unit, (List<FeedbackImageDraft>) -> Unit) -> Unit,
    images: MutableState<List<FeedbackImageDraft>>,
    uploading: MutableState<Boolean>,
    imageError: MutableState<String?>,
    noticeShown: MutableState<Boolean>,
    reportId: MutableState<String?>,
    maxImages: Int,
    uris: List<Uri>
) {
    // An empty pick adds nothing, so upload is never called and no state changes.
    if (uris.isEmpty()) return
    // The count passed here is the number of images already attached, read once before the upload
    // starts.
    upload(
        uris,
        readImages(images).size,
        { value -> writeUploading(uploading, value) },
        { error, isError ->
            writeImageError(imageError, error)
            writeNoticeShown(noticeShown, isError)
            // Only an error clears the report id; a message sent with isError false keeps any
            // earlier id and hides the notice.
            if (isError) writeReportId(reportId, null)
        },
        { drafts -> applyPickedImages(maxImages, uris, images, imageError, noticeShown, reportId, drafts) }
    )
}

private fun applyPickedImages(
    maxImages: Int,
    uris: List<Uri>,
    images: MutableState<List<FeedbackImageDraft>>,
    imageError: MutableState<String?>,
    noticeShown: MutableState<Boolean>,
    reportId: MutableState<String?>,
    drafts: List<FeedbackImageDraft>
) {
    // Drafts are appended after existing images and then cut to maxImages, so the oldest ones win;
    // e.g. maxImages 3 with 2 attached and 2 new drafts keeps the 2 old ones plus the first new
    // one.
    writeImages(images, (readImages(images) + drafts).take(maxImages))
    // The limit message is set only when fewer drafts came back than URIs were picked and the list
    // is full after the write; e.g. 3 URIs, 1 draft and 2 already attached with maxImages 3 gives
    // 3 images and the message.
    writeImageError(
        imageError,
        if (uris.size > drafts.size && readImages(images).size >= maxImages) {
            "最多只能提交 $maxImages 张图片，已保留前 $maxImages 张。"
        } else {
            null
        }
    )
    // The notice is shown exactly when the write above left a message.
    writeNoticeShown(noticeShown, readImageError(imageError) != null)
    writeReportId(reportId, null)
}

@Composable
private fun ColumnScope.feedbackImageSection(
    maxImages: Int,
    launcher: ManagedActivityResultLauncher<String, List<@JvmSuppressWildcards Uri>>,
    images: MutableState<List<FeedbackImageDraft>>,
    uploading: MutableState<Boolean>,
    submitting: MutableState<Boolean>,
    imageError: MutableState<String?>,
    noticeShown: MutableState<Boolean>,
    reportId: MutableState<String?>
) {
    val current = readImages(images)
    // The picker card is treated as busy while either an upload or a submit is running.
    val busy = readSubmitting(submitting) || readUploading(uploading)
    // Keyed only on launcher, so maxImages and the state holders stay as captured when this lambda
    // was first built.
    val onAdd = remember(launcher) { { onAddImageClick(maxImages, launcher, images, imageError, noticeShown, reportId) } }
    // Built once with no keys, it keeps the first images and reportId holders it saw.
    val onRemove = remember { { draft: FeedbackImageDraft -> removeFeedbackImage(draft, images, reportId) } }
    FeedbackImagePickerCard(
        attachments = current,
        maximumImageCount = maxImages,
        isBusy = busy,
        onAddImages = onAdd,
        onRemoveImage = onRemove
    )
}

private fun onAddImageClick(
    maxImages: Int,
    launcher: ManagedActivityResultLauncher<String, List<@JvmSuppressWildcards Uri>>,
    images: MutableState<List<FeedbackImageDraft>>,
    imageError: MutableState<String?>,
    noticeShown: MutableState<Boolean>,
    reportId: MutableState<String?>
) {
    // At or above the limit the picker is not opened; the notice explains why instead.
    if (readImages(images).size >= maxImages) {
        writeImageError(imageError, "最多只能提交 $maxImages 张图片。")
        writeNoticeShown(noticeShown, true)
        writeReportId(reportId, null)
        return
    }
    // The picker is limited to image MIME types; its result arrives through the launcher's
    // callback.
    launcher.launch("image/*")
}

private fun removeFeedbackImage(
    draft: FeedbackImageDraft,
    images: MutableState<List<FeedbackImageDraft>>,
    reportId: MutableState<String?>
) {
    // Removal matches by id, so every draft sharing that id is dropped.
    writeImages(images, readImages(images).filterNot { it.id == draft.id })
    writeReportId(reportId, null)
}

private fun submitFeedback(
    submit: (String, List<FeedbackImageDraft>, (Boolean) -> Unit, (String?, Boolean) -> Unit, (String) -> Unit) -> Unit,
    text: MutableState<String>,
    images: MutableState<List<FeedbackImageDraft>>,
    submitting: MutableState<Boolean>,
    imageError: MutableState<String?>,
    noticeShown: MutableState<Boolean>,
    reportId: MutableState<String?>
) {
    // Text is trimmed before sending, while the image list goes as it stands.
    submit(
        readText(text).trim(),
        readImages(images),
        { value -> writeSubmitting(submitting, value) },
        { error, isError ->
            writeImageError(imageError, error)
            writeNoticeShown(noticeShown, isError)
            if (isError) writeReportId(reportId, null)
        },
        { id ->
            writeText(text, "")
            writeImages(images, emptyList())
            writeImageError(imageError, null)
            writeNoticeShown(noticeShown, false)
            writeReportId(reportId, id)
        }
    )
}

/**
 * Static card with two notes in the secondary colour about how attachments are uploaded and
 * handled.
 */
@Composable
private fun FeedbackHeaderCard() {
    SettingsGlassCard {
        Text("无图纯文字反馈直接提交；附图反馈会先 COS 签名并用 PUT 上传，再由服务端确认。", color = SecondaryText)
        Text("图片只作为反馈证据上传，不会加入聊天记录；Token 可能暴露在反馈附件或日志中时，请打码后再提交。", color = SecondaryText)
    }
}

@Composable
private fun FeedbackTextEditor(value: String, enabled: Boolean, onValueChange: (String) -> Unit) {
    // Size and line height match the placeholder so both lines of text line up.
    val textStyle = TextStyle(color = PrimaryText, fontSize = 15.sp, lineHeight = 21.sp)
    // The test tag lets UI tests find this field.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().heightIn(min = 132.dp).clip(RoundedCornerShape(12.dp))
            .background(TertiaryFill).padding(10.dp).testTag("chatSettingsFeedbackTextField"),
        textStyle = textStyle,
        enabled = enabled,
        decorationBox = { inner -> TextEditorDecoration(value, inner) }
    )
}

@Composable
private fun TextEditorDecoration(text: String, inner: @Composable () -> Unit) {
    Box(modifier = Modifier.fillMaxSize()) {
        // Placeholder shown while the field is empty
        if (text.isEmpty()) {
            // The placeholder is faded to 55% alpha of the secondary colour so it reads as a hint.
            Text(
                "写下你遇到的问题、想投诉的内容，或希望开发者改进的地方",
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 8.dp),
                color = SecondaryText.copy(alpha = 0.55f),
                fontSize = 15.sp,
                lineHeight = 21.sp
            )
        }
        // Drawn after the placeholder so the editable text sits on top of it in the Box;
        // BasicTextField expects its decorationBox to call this once.
        inner()
    }
}

/*
 * Renders the image section of a feedback form. A header row holds a title and an add button,
 * which is disabled while isBusy is true. Below it sits either a hint about the image limit or a
 * grid of thumbnails. Adding and removing images are only reported through the callbacks. The
 * caller owns the attachment list, and this code never changes it.
 */
@Composable
private fun FeedbackImagePickerCard(
    attachments: List<FeedbackImageDraft>,
    maximumImageCount: Int,
    isBusy: Boolean,
    onAddImages: () -> Unit,
    onRemoveImage: (FeedbackImageDraft) -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "图片",
            color = PrimaryText,
            fontSize = 15.sp,
            fontWeight = SettingsRowTitleWeight
        )
        // The weighted spacer takes all the leftover width, which pushes the button to the row's
        // right edge.
        Spacer(modifier = Modifier.weight(1f))
        SettingsPillButton(
            text = "添加图片",
            enabled = !isBusy,
            testTag = "feedbackAddImageButton",
            contentDescription = "添加反馈图片",
            leadingText = "+",
            onClick = onAddImages
        )
    }
    Spacer(modifier = Modifier.height(12.dp))
    // With no attachments, the hint only displays maximumImageCount. Nothing here enforces that
    // limit.
    if (attachments.isEmpty()) {
        Text(
            "可上传截图或其它相关图片，最多 ${maximumImageCount} 张；每张会压缩到 900KB 以内。",
            color = secondaryText,
            fontSize = 12.sp,
            lineHeight = 16.sp
        )
    } else {
        // Six attachments give one row of four and one row of two. The last row stays short and is
        // not padded.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Thumbnails are laid out four per row
            attachments.chunked(4).forEach { rowAttachments ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each remove lambda captures its own attachment, so onRemoveImage receives
                    // exactly the draft that was tapped.
                    rowAttachments.forEach { attachment ->
                        FeedbackImageThumbnail(
                            draft = attachment,
                            onRemove = { onRemoveImage(attachment) }
                        )
                    }
                }
            }
        }
    }
}

/** Horizontally scrolling row of attached drafts; onRemove receives the tapped draft's index. */
@Composable
private fun FeedbackImageDraftRow(
    images: List<FeedbackImageDraft>,
    enabled: Boolean,
    keyPrefix: String,
    onRemove: (Int) -> Unit,
    horizontalPadding: Dp,
    itemSize: Dp,
    itemGap: Dp,
    verticalContentPadding: Dp,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = horizontalPadding, vertical = verticalContentPadding)
            .testTag(keyPrefix),
        horizontalArrangement = Arrangement.spacedBy(itemGap),
    ) {
        images.forEachIndexed { index, draft ->
            Box(modifier = Modifier.size(itemSize).testTag("${keyPrefix}Item$index")) {
                FeedbackImageThumbnail(draft = draft, onRemove = { if (enabled) onRemove(index) })
            }
        }
    }
}

/*
 * Renders two parts of the settings feedback form: a thumbnail tile for an attached image draft
 * with a round remove button, and a card showing the submission state. The thumbnail decodes the
 * draft's base64 payload into a bitmap and lays the remove control over its top-end corner.
 * Removal is left entirely to the caller through onRemove. The status card shows exactly one
 * state: submitting comes before a report id, and a report id comes before a plain status message.
 */

@Composable
private fun FeedbackImageThumbnail(
    draft: FeedbackImageDraft,
    onRemove: () -> Unit,
) {
    // Decode once per image payload; undecodable data falls back to a placeholder tile.
    val bitmap = remember(draft.base64Data) {
        // runCatching turns a malformed base64 string, on which decode throws
        // IllegalArgumentException, into null. decodeByteArray returns null for bytes that form no
        // recognized image, so both failures reach the placeholder branch.
        runCatching {
            val bytes = Base64.decode(draft.base64Data, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        }.getOrNull()
    }
    // TopEnd alignment puts the remove button over the image's upper-right corner in left-to-right
    // layouts. The image and placeholder use matchParentSize, so they fill the 76dp box whatever
    // the alignment.
    Box(
        modifier = Modifier.size(76.dp),
        contentAlignment = Alignment.TopEnd,
    ) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .matchParentSize()
                    .clip(RoundedCornerShape(12.dp)),
            )
        } else {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .clip(RoundedCornerShape(12.dp))
                    .background(TertiaryFill),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "图片",
                    color = SecondaryText,
                    fontSize = 12.sp,
                )
            }
        }
        // The button is drawn after the image so it sits on top. clip comes before background and
        // clickable, so both the dark fill and the touch ripple stay circular.
        Box(
            modifier = Modifier
                .padding(4.dp)
                .size(scaledSettingsIconSize(FeedbackImageRemoveButtonSize))
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.72f))
                .clickable(onClick = onRemove)
                .semantics {
                    // The spoken description sits on the clickable box, so the icon inside sets
                    // its own description to null and is not announced twice.
                    contentDescription = "移除图片"
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Outlined.Close,
                contentDescription = null,
                modifier = Modifier.size(scaledSettingsIconSize(FeedbackImageRemoveIconSize)),
                tint = Color.White,
            )
        }
    }
}

@Composable
private fun FeedbackStatusCard(
    isSubmitting: Boolean,
    submittedReportId: String?,
    status: String?,
    statusIsError: Boolean,
) {
    // Branch order sets priority: while isSubmitting is true, any report id or status is ignored.
    // When all three are false or null, nothing is drawn.
    when {
        isSubmitting -> SettingsGlassCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(22.dp))
                Spacer(Modifier.width(10.dp))
                Text("正在确认云端已收录。", color = MaterialTheme.colorScheme.primary)
            }
        }

        submittedReportId != null -> SettingsGlassCard(
            modifier = Modifier.testTag("feedbackSubmitSucceeded"),
        ) {
            Text(
                text = submittedReportId,
                color = MaterialTheme.colorScheme.primary,
                fontSize = 13.sp,
            )
        }

        // statusIsError only matters in this branch, where it chooses both the test tag and the
        // red text color.
        status != null -> SettingsGlassCard(
            modifier = Modifier.testTag(
                if (statusIsError) "feedbackSubmitFailed" else "feedbackSubmitStatus",
            ),
        ) {
            Text(
                text = status,
                color = if (statusIsError) Color.Red else MaterialTheme.colorScheme.primary,
                fontSize = 13.sp,
            )
        }
    }
}

/*
 * Provides small Compose building blocks for a settings screen: one-line status texts for feedback
 * submission and a segmented picker for the chat Markdown render style. The picker holds no state
 * of its own. It draws one segment per ChatMarkdownRenderStyle entry, highlights the entry equal
 * to selectedStyle, and reports taps through onStyleSelect, so the caller must store the choice
 * and pass it back for the highlight to move. Colors come from shared theme getter functions, and
 * the three font weights below set the emphasis levels.
 */

/**
 * Shows a fixed prefix before the label and uses a color literal instead of a theme getter, so
 * this text keeps the same color whatever the theme.
 */
@Composable
private fun feedbackSubmittedText(label: String) {
    Text(
        text = "✓ 已提交：$label",
        color = Color(0xFF34C759),
        fontSize = 12.sp,
        fontWeight = SettingsEmphasisTextWeight,
    )
}

/**
 * When isError is true, the text gets a warning prefix and the destructive color. Otherwise the
 * text is shown unchanged in the secondary color.
 */
@Composable
private fun feedbackStatusText(isError: Boolean, text: String) {
    Text(
        text = if (isError) "⚠ $text" else text,
        color = if (isError) destructiveColor else SecondaryText,
        fontSize = 12.sp,
        lineHeight = 16.sp,
        fontWeight = SettingsEmphasisTextWeight,
    )
}

@Composable
internal fun MarkdownRenderStyleControl(
    selectedStyle: ChatMarkdownRenderStyle,
    onStyleSelect: (ChatMarkdownRenderStyle) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(appearanceMcpSurfaceContainerLow)
                    .padding(4.dp)
                    .testTag("chatSettingsMarkdownRenderStylePicker"),
            horizontalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            // Segments follow enum declaration order, so a new ChatMarkdownRenderStyle entry
            // appears here without other changes to the loop.
            ChatMarkdownRenderStyle.entries.forEach { style ->
                val selected = style == selectedStyle
                // weight(1f) gives every segment an equal share of the row after its 4dp inner
                // padding. With three entries, each segment takes a third. clickable comes before
                // the vertical padding, so the whole 8dp-padded height is tappable.
                Box(
                    modifier =
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(6.dp))
                            .shadow(
                                elevation = if (selected) 1.dp else 0.dp,
                                shape = RoundedCornerShape(6.dp),
                                ambientColor = appearanceMcpShadow,
                                spotColor = appearanceMcpShadow,
                            ).background(
                                if (selected) {
                                    appearanceMcpSelectedControl
                                } else {
                                    Color.Transparent
                                },
                            ).clickable(
                                onClick = { onStyleSelect(style) },
                            ).padding(horizontal = 0.dp, vertical = 8.dp)
                            .testTag(
                                when (style) {
                                    // The when has no else branch, so adding an enum entry fails
                                    // to compile until it gets its own test tag here.
                                    ChatMarkdownRenderStyle.LucyChat -> "chatSettingsMarkdownStyleLucyChat"
                                    ChatMarkdownRenderStyle.Compact -> "chatSettingsMarkdownStyleCompact"
                                    ChatMarkdownRenderStyle.Document -> "chatSettingsMarkdownStyleDocument"
                                },
                            ),
                    contentAlignment = Alignment.Center,
                ) {
                    // One line without wrapping plus an ellipsis keeps a long title from making
                    // one segment taller than the others.
                    Text(
                        text = style.title,
                        color =
                            if (selected) {
                                appearanceMcpOnSurface
                            } else {
                                appearanceMcpOnSurfaceVariant
                            },
                        fontSize = 15.sp,
                        lineHeight = 22.sp,
                        fontWeight =
                            if (selected) {
                                SettingsSelectedControlWeight
                            } else {
                                SettingsUnselectedControlWeight
                            },
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // The description always belongs to the style the caller passed in, not to a tapped
        // segment the caller has not yet applied.
        Text(
            text = selectedStyle.subtitle,
            color = appearanceMcpOnSurfaceVariant,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
    }
}

/*
 * A composable text-size slider that draws a rounded track, a filled part proportional to the
 * current position and a circular thumb, and turns taps and horizontal drags into selections
 * through updateFromPosition. The tap and drag handlers pass the same remembered state holders to
 * that helper: the measured track width, the float visual value and the last emitted raw value.
 * When a new preference arrives, only the emitted value changes during a drag, so the thumb stays
 * under the finger. When the drag ends or is cancelled, the thumb snaps back to the last emitted
 * raw value.
 */
@Composable
internal fun AppTextSizeSlider(
    preference: AppTextSizePreference,
    onTextSizeSelect: (AppTextSizePreference) -> Unit,
    modifier: Modifier = Modifier
)  {
    // Stays 0 until the first layout pass reports the width through onSizeChanged; the handlers
    // rely on it to turn an x offset into a value.
    val trackWidth = remember { mutableStateOf(0) }
    // Held as a Float so the thumb can sit between integer raw values while dragging, whereas
    // emittedRawValue keeps the last integer reported or received.
    val visualValue = remember { mutableStateOf(preference.rawValue.toFloat()) }
    val emittedRawValue = remember { mutableStateOf(preference.rawValue) }
    val isDragging = remember { mutableStateOf(false) }
    val density = LocalDensity.current
    val thumbSize = 24.dp
    // The 24dp thumb size converted to pixels with the current density, passed to sliderThumbOffset.
    val thumbRadiusPx = with(density) { thumbSize.toPx() }
    // Raw values are mapped onto the track as (value + 2) / 4, clamped to the track
    val fraction = (((visualValue.value + 2f) / 4f).coerceIn(0f, 1f))
    // With the fraction mapping above, raw 0 gives (0 + 2) / 4 = 0.5, so half the track is filled;
    // -2 gives 0 and 2 gives 1, and values beyond that are clamped.
    val primary = appearanceMcpPrimary
    val surfaceContainerHigh = appearanceMcpSurfaceContainerHigh

    // Re-runs whenever a different preference arrives; the emitted value always follows it, but
    // the visual value only follows when no drag is active.
    LaunchedEffect(preference) {
        emittedRawValue.value = preference.rawValue
        if (!isDragging.value) {
            visualValue.value = preference.rawValue.toFloat()
        }
    }

    Box(
        modifier = modifier
            .height(24.dp)
            .onSizeChanged { size ->
                trackWidth.value = size.width
            }
            .pointerInput(trackWidth.value) {
                // Both pointerInput blocks are keyed on the track width, so the gesture detectors
                // restart and pick up the new width after a resize.
                detectTapGestures { offset ->
                    updateFromPosition(onTextSizeSelect, trackWidth, visualValue, emittedRawValue, offset.x)
                    visualValue.value = emittedRawValue.value.toFloat()
                }
            }
            .pointerInput(trackWidth.value) {
                // Start and each move push the position through updateFromPosition, and consuming
                // the change keeps enclosing handlers from also acting on the drag; end and cancel
                // both clear the flag and snap to the last emitted integer.
                detectHorizontalDragGestures(
                    onDragStart = { offset ->
                        isDragging.value = true
                        updateFromPosition(onTextSizeSelect, trackWidth, visualValue, emittedRawValue, offset.x)
                    },
                    onDragEnd = {
                        isDragging.value = false
                        visualValue.value = emittedRawValue.value.toFloat()
                    },
                    onDragCancel = {
                        isDragging.value = false
                        visualValue.value = emittedRawValue.value.toFloat()
                    },
                    onHorizontalDrag = { change, _ ->
                        updateFromPosition(onTextSizeSelect, trackWidth, visualValue, emittedRawValue, change.position.x)
                        change.consume()
                    }
                )
            }
            .semantics { contentDescription = "\u5b57\u4f53\u5927\u5c0f\u6ed1\u52a8\u6761\uff1a" + preference.title },
    ) {
        // Background track, full width, 6dp tall and fully rounded.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .height(6.dp)
                .clip(RoundedCornerShape(50))
                .background(surfaceContainerHigh),
        )
        // Filled portion grows from the start edge to the current fraction of the width.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .fillMaxWidth(fraction)
                .height(6.dp)
                .clip(RoundedCornerShape(50))
                .background(primary),
        )
        // Placed from the start edge by sliderThumbOffset; the layer draws a circular shadow with
        // clip off, and the later clip then shapes the thumb itself.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .offset {
                    sliderThumbOffset(thumbRadiusPx, fraction, trackWidth)
                }
                .size(thumbSize)
                .graphicsLayer {
                    shadowElevation = 8f
                    shape = CircleShape
                    clip = false
                }
                .clip(CircleShape)
                .background(appearanceMcpCard)
                .border(2.dp, appearanceMcpPrimary, CircleShape),
        )
    }
}

/*
 * Slider state lives in MutableState holders owned by the caller, and these helpers read and write
 * it. updateFromPosition turns a drag into a position and a step, and calls onChange only when the
 * step changes. sliderThumbOffset reads the same width. A width must be stored with setSliderWidth
 * before any drag has effect.
 */
// Private helpers for the app text size slider: reading and writing its stored width,
// position, step and active flag, mapping a drag position to a preference step, and
// computing the thumb offset.

private fun sliderWidth(widthState: MutableState<Int>): Int = widthState.value

private fun setSliderWidth(widthState: MutableState<Int>, value: Int) {
    widthState.value = value
}

private fun sliderPosition(positionState: MutableState<Float>): Float = positionState.value

private fun setSliderPosition(positionState: MutableState<Float>, value: Float) {
    positionState.value = value
}

private fun sliderStep(stepState: MutableState<Int>): Int = stepState.value

private fun setSliderStep(stepState: MutableState<Int>, value: Int) {
    stepState.value = value
}

private fun isActive(activeState: MutableState<Boolean>): Boolean = activeState.value

private fun setActive(activeState: MutableState<Boolean>, value: Boolean) {
    activeState.value = value
}

// Maps a drag position across the slider width onto the range -2..2 and reports
// a new preference whenever the rounded step changes.
private fun updateFromPosition(
    onChange: (AppTextSizePreference) -> Unit,
    widthState: MutableState<Int>,
    positionState: MutableState<Float>,
    stepState: MutableState<Int>,
    position: Float,
) {
    // While no width is stored, a drag changes nothing and sends no preference, and the division
    // below never sees zero.
    if (sliderWidth(widthState) <= 0) return
    // For example, width 400 and position 300 give 300 / 400 * 4 - 2 = 1.0. Drags past either edge
    // clamp to -2 or 2.
    val clamped = (position / sliderWidth(widthState) * 4f - 2f).coerceIn(-2f, 2f)
    setSliderPosition(positionState, clamped)
    val rounded = clamped.roundToInt().coerceIn(-2, 2)
    // Sub-step drags update only the position, so onChange fires once per step crossed.
    if (rounded != sliderStep(stepState)) {
        setSliderStep(stepState, rounded)
        onChange(AppTextSizePreference.fromRawValue(rounded))
    }
}

private fun Density.sliderThumbOffset(inset: Float, scale: Float, widthState: MutableState<Int>): IntOffset {
    // With width 200, inset 40 and scale 0.5, travel is 160 and x is 80. A width below the inset
    // gives 0 rather than a negative offset.
    val travelPx = (sliderWidth(widthState) - inset).coerceAtLeast(0f)
    return IntOffset((travelPx * scale).roundToInt(), 0)
}

/*
 * Renders a settings preview of a sample chat exchange. The chosen preference's scaleFactor
 * multiplies every sample font size and line height, and the render style supplies the answer's
 * base sizes. The reset row sends Standard through the caller's callback. The preview holds no
 * state, so it changes only when the caller passes back a new preference.
 */

// Shows a sample question bubble and answer paragraph scaled by the chosen text size,
// followed by a reset action that returns to the standard size.
@Composable
internal fun AppTextSizePreview(
    preference: AppTextSizePreference,
    style: ChatMarkdownRenderStyle,
    onTextSizeSelect: (AppTextSizePreference) -> Unit = {},
) {
    // One factor scales both size and line height, so spacing keeps its proportion; at 1.2 the
    // bubble's 15/22 sp become 18/26.4 sp.
    val scale = preference.scaleFactor
    // This spec's body size, line height and paragraph spacing apply only to the answer text,
    // never to the question bubble.
    val spec = previewRenderStyleSpec(style)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("chatSettingsAppTextSizePreview"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            // CenterEnd pushes the bubble to the right edge, and the 280 dp cap makes long text
            // wrap. Clip comes before background so the fill follows the rounded shape.
            Text(
                text = "你为什么叫脑花？",
                color = appearanceMcpOnSurface,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .widthIn(max = 280.dp)
                    .clip(
                        RoundedCornerShape(
                            topStart = 16.dp,
                            topEnd = 4.dp,
                            bottomStart = 16.dp,
                            bottomEnd = 16.dp,
                        )
                    )
                    .background(appearanceMcpSurfaceContainerHigh)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                fontSize = (15f * scale).sp,
                lineHeight = (22f * scale).sp,
            )
        }
        Spacer(Modifier.height(16.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 320.dp),
            verticalArrangement = Arrangement.spacedBy(spec.paragraphSpacingDp.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Answer sizes are the spec values times the scale; a body size of 16 at scale 1.2
            // gives 19.2 sp.
            Text(
                text = "为什么叫脑花？因为它像你的第二个大脑。脑子不想转的时候，它先替你转一会儿：资料太杂帮你理，录音太乱帮你顺，照片太多帮你找，文案没思路帮你写。你只管提需求，脑花负责把事往前推",
                color = appearanceMcpOnSurface,
                fontSize = (spec.bodySizeSp * scale).sp,
                lineHeight = (spec.lineHeightSp * scale).sp,
            )
        }
        Spacer(Modifier.height(24.dp))
        HorizontalDivider(
            thickness = 0.7.dp,
            color = appearanceMcpOutlineVariant,
        )
        Spacer(Modifier.height(16.dp))
        // The row is disabled while Standard is already selected, so a click never reports the
        // current value. Keying remember on the callback keeps one onClick lambda across
        // recompositions until a new callback arrives.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(24.dp)
                .clickable(
                    enabled = preference != AppTextSizePreference.Standard,
                    onClick = remember(onTextSizeSelect) {
                        { onTextSizeSelect(AppTextSizePreference.Standard) }
                    },
                )
                .testTag("chatSettingsAppTextSizeResetButton"),
            contentAlignment = Alignment.Center,
        ) {
            // The label keeps a fixed 14/20 sp, so the reset control does not change with the
            // preview scale.
            Text(
                text = "重置",
                color = appearanceMcpOnSurfaceVariant,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                fontWeight = SettingsActionTextWeight,
            )
        }
    }
}

/*
 * Builds parts of the settings screen in Compose: the saved-account list with an add-account row,
 * a row for one archived thread with restore and delete buttons, and a table of preview sizes for
 * each markdown render style. The composables keep no state of their own. Every action goes out
 * through callbacks from the caller, so switching, logging out, restoring and deleting are all
 * carried out there.
 */
@Composable
private fun SavedAccountRows(
    savedAccounts: List<SavedCephalonAccount>,
    onRequestSwitchAccount: (SavedCephalonAccount) -> Unit,
    onLogoutSavedAccount: (String) -> Unit,
    onRequestCurrentAccountLogout: () -> Unit,
    onAddAccount: () -> Unit,
) {
    // The add row's minimum height is scaled from a base constant by scaledSettingsTextRowHeight,
    // and is worked out once before the column is laid out.
    val addRowHeight = scaledSettingsTextRowHeight(SavedAccountAddRowBaseHeight)

    Column {
        // An empty list shows only placeholder text, but the add-account row below is drawn in
        // both cases, so an account can always be added.
        if (savedAccounts.isEmpty()) {
            Text(
                text = "暂无已保存账号",
                color = SecondaryText,
                fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            )
        } else {
            savedAccounts.forEach { account ->
                SavedAccountSwipeRow(
                    account = account,
                    onRequestSwitchAccount = if (account.isCurrent) null else ({
                        onRequestSwitchAccount(account)
                    }),
                    onLogoutSavedAccount = if (account.isCurrent) onRequestCurrentAccountLogout else ({
                        onLogoutSavedAccount(account.id)
                    }),
                )
                // A divider follows every account, including the last one, so there is always one
                // between the list and the add row.
                FormDivider(indent = 16.dp, endIndent = 16.dp, thickness = 1.dp)
            }
        }

        FormNavigationRow(
            title = "添加账号",
            titleWeight = SettingsRowTitleWeight,
            height = addRowHeight,
            iconFrameSize = AccountActionIconFrameSize,
            iconSize = AccountActionIconSize,
            horizontalPadding = SettingsRowHorizontalPadding,
            iconTextGap = SettingsRowIconTextGap,
            testTag = "chatSettingsAddAccountButton",
            icon = DeviceIconKind.FaUserPlus,
            onClick = onAddAccount,
        )
    }
}

@Composable
private fun ArchivedThreadRow(
    item: SettingsArchivedThreadItem,
    onRestore: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        // The title may wrap to two lines before it is cut off with an ellipsis, while the line
        // below is kept to one.
        Text(
            text = item.title,
            color = PrimaryText,
            fontSize = 17.sp,
            fontWeight = SettingsRowTitleWeight,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(modifier = Modifier.height(3.dp))
        // Subtitle and detail are joined with a middle dot, for example "a · b", and cut off if
        // they do not fit.
        Text(
            text = "${item.subtitle} · ${item.detail}",
            color = SecondaryText,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(modifier = Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SettingsPillButton(
                text = "恢复",
                onClick = onRestore,
            )
            SettingsPillButton(
                text = "删除",
                tone = SettingsButtonTone.Destructive,
                onClick = onDelete,
            )
        }
    }
}

/**
 * Each style maps to four fixed floats that grow from Compact (14, 19, 6, 8) to Document (16, 24,
 * 12, 16). The when has no else branch, so any new style needs its own branch here.
 */
private fun previewRenderStyleSpec(style: ChatMarkdownRenderStyle): PreviewRenderStyleSpec =
    when (style) {
        ChatMarkdownRenderStyle.Compact -> PreviewRenderStyleSpec(14f, 19f, 6f, 8f)

        ChatMarkdownRenderStyle.LucyChat -> PreviewRenderStyleSpec(15f, 22f, 10f, 12f)

        ChatMarkdownRenderStyle.Document -> PreviewRenderStyleSpec(16f, 24f, 12f, 16f)
    }

/*
 * Renders one saved account as a row that can be swiped left to reveal a fixed-width logout action
 * underneath it. The foreground row is shifted by a remembered pixel offset that stays between
 * -actionWidthPx and 0. A hand-written pointer loop moves that offset during horizontal drags and
 * snaps it fully open or fully closed on release. The action's fill opacity follows the same
 * offset, so the action grows more opaque as the row opens. Tapping the row asks to switch
 * accounts when that callback is given, and tapping the revealed action closes the row and then
 * logs the saved account out.
 */
/**
 * When onRequestSwitchAccount is null the row gets no click handler, so only the swipe and the
 * logout action respond.
 */
@Composable
private fun SavedAccountSwipeRow(
    account: SavedCephalonAccount,
    onRequestSwitchAccount: (() -> Unit)?,
    onLogoutSavedAccount: () -> Unit,
) {
    val density = LocalDensity.current
    val rowHeight = scaledSettingsTextRowHeight(SavedAccountRowBaseHeight)
    val actionWidth = 86.dp
    // Pointer positions and the offset are in pixels, so the dp width drives layout while this
    // pixel value drives clamping and snapping.
    val actionWidthPx = with(density) { actionWidth.toPx() }
    val swipeIntentThresholdPx = with(density) { SavedAccountSwipeIntentThreshold.toPx() }
    // 0 means closed and -actionWidthPx means fully open; the clamps below keep the offset inside
    // that range.
    var swipeOffset by remember { mutableStateOf(0f) }
    // For example, with actionWidthPx at 258 (86dp at density 3), an offset of -129 gives a
    // progress of 0.5.
    val swipeProgress = ((-swipeOffset) / actionWidthPx).coerceIn(0f, 1f)
    // Progress 0..1 maps to alpha 0.14..1.0, so 0.5 gives 0.57 and the action stays faintly
    // visible when closed; the animation smooths jumps such as the snap on release.
    val actionColor = animateColorAsState(
        destructiveColor.copy(alpha = swipeProgress * 0.86f + 0.14f),
        label = "savedAccountActionFill",
    )
    Box(
        Modifier
            .fillMaxWidth()
            .height(rowHeight),
    ) {
        // The action is drawn first, at the end edge, so the foreground row covers it until the
        // row slides left.
        Box(
            Modifier
                .align(Alignment.CenterEnd)
                .width(actionWidth)
                .fillMaxHeight()
                .background(actionColor.value)
                .clickable {
                    // The row closes before the callback runs.
                    swipeOffset = 0f
                    onLogoutSavedAccount()
                }
                .testTag("chatSettingsLogoutSavedAccountButton"),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "退出",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = SettingsActionTextWeight,
            )
        }
        // The offset lambda reads swipeOffset during placement, so dragging moves the row without
        // recomposing its contents.
        Row(
            Modifier
                .offset { IntOffset(swipeOffset.roundToInt(), 0) }
                .fillMaxWidth()
                .height(rowHeight)
                .background(CardBackground)
                .pointerInput(account.id, swipeIntentThresholdPx) {
                    // A horizontal drag reveals the logout action; on release the row snaps open or closed.
                    awaitEachGesture {
                        // Passing requireUnconsumed = false lets a gesture begin even if its down
                        // event was already consumed.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        val pointerId = down.id
                        var totalDrag = Offset.Zero
                        var horizontalActive = false
                        while (true) {
                            val event = awaitPointerEvent()
                            // Only the first pointer is followed; if it drops out of the event,
                            // the gesture ends without snapping.
                            val change = event.changes.firstOrNull { it.id == pointerId } ?: break
                            if (!change.pressed) {
                                if (horizontalActive) {
                                    change.consume()
                                    // The row opens if it is past 38% of the action width. With
                                    // actionWidthPx at 258 the boundary is about -98, so a release
                                    // at -100 opens fully and a release at -90 closes.
                                    val opening = swipeOffset <= -actionWidthPx * 0.38f
                                    swipeOffset = if (opening) -actionWidthPx else 0f
                                }
                                break
                            }
                            // Movement that another handler already consumed counts as no
                            // movement.
                            val pan = if (change.isConsumed) Offset.Zero else change.positionChange()
                            totalDrag += pan
                            if (!horizontalActive) {
                                // A drag becomes horizontal once its total x distance reaches the
                                // threshold and its vertical travel is at most 1.35 times that.
                                // For example, x 20 with y 25 qualifies (25 ≤ 27), but y 30 does
                                // not. Until then changes are left unconsumed for other handlers.
                                if (kotlin.math.abs(totalDrag.x) >= swipeIntentThresholdPx &&
                                    kotlin.math.abs(totalDrag.y) <= kotlin.math.abs(totalDrag.x) * 1.35f
                                ) {
                                    horizontalActive = true
                                    change.consume()
                                    // Only this event's pan is applied, not the accumulated drag,
                                    // so the row does not jump by the threshold distance when the
                                    // swipe is recognized.
                                    swipeOffset = (swipeOffset + pan.x).coerceIn(-actionWidthPx, 0f)
                                }
                            } else {
                                // From here on, every change is consumed so that handlers which
                                // check consumption ignore this drag.
                                change.consume()
                                // Dragging right beyond closed, or left beyond fully open, is
                                // clamped away.
                                swipeOffset = (swipeOffset + pan.x).coerceIn(-actionWidthPx, 0f)
                            }
                        }
                    }
                }
                .let { modifier ->
                    if (onRequestSwitchAccount != null) {
                        modifier.clickable(onClick = onRequestSwitchAccount)
                    } else {
                        modifier
                    }
                }
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .testTag(
                    if (account.isCurrent) "chatSettingsSavedAccountRow"
                    else "chatSettingsSwitchAccountRow",
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.drawable.lucy_logo_preview_default),
                contentDescription = null,
                modifier = Modifier
                    .size(SettingsAccountAvatarSize)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f)) {
                SingleLineFittedText(
                    text = account.primaryIdentifier,
                    fontSize = 15.sp,
                    minFontSize = SettingsFittedDenseTextMinSize,
                    color = PrimaryText,
                    fontWeight = SettingsRowTitleWeight,
                )
                Spacer(Modifier.height(2.dp))
                // The current account shows a fixed label here instead of its secondary
                // identifier.
                SingleLineFittedText(
                    text = if (account.isCurrent) "当前账号" else account.secondaryIdentifier,
                    fontSize = 13.sp,
                    minFontSize = SettingsFittedDenseTextMinSize,
                    color = secondaryText,
                )
            }
            Spacer(Modifier.width(8.dp))
            // The current account gets a tinted pill, and other accounts get a switch icon that
            // hints a tap will switch to them.
            if (account.isCurrent) {
                Text(
                    text = "当前",
                    modifier = Modifier
                        .clip(RoundedCornerShape(SettingsPillButtonCorner))
                        .background(PrimaryActionFill.copy(alpha = 0.12f))
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    color = PrimaryActionFill,
                    fontSize = 12.sp,
                    fontWeight = SettingsActionTextWeight,
                )
            } else {
                DeviceIcon(
                    DeviceIconKind.FaRightLeft,
                    secondaryText,
                    scaledSettingsIconSize(SavedAccountSwitchIconSize),
                    2.dp,
                )
            }
        }
    }
}

/*
 * Builds a fixed-height settings row that shows a title and a value, choosing a side-by-side or
 * stacked layout from the width it is given. Both layouts share the same text styling, with the
 * value in a monospace face, and the whole row reports one combined accessibility description.
 */
// Form row that puts the title beside the value, or stacks them when the row is narrow.
@Composable
private fun FormLabelRow(
    title: String,
    value: String,
    testTag: String? = null,
) {
    // BoxWithConstraints measures the width left after the horizontal padding, so the breakpoint
    // test uses the content area. The height is the same in both layouts, and the test tag is
    // attached only when one is given.
    BoxWithConstraints(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(SettingsRowHeight)
                .padding(horizontal = SettingsRowHorizontalPadding)
                .let { modifier ->
                    if (testTag == null) modifier else modifier.testTag(testTag)
                }.semantics(mergeDescendants = false) {
                    // The description joins title and value with a full-width colon, so title Port
                    // and value 8080 give Port：8080. mergeDescendants = false leaves the child
                    // texts as their own semantics nodes.
                    contentDescription = "$title：$value"
                },
    ) {
        // The comparison is strict, so a width exactly equal to the breakpoint still takes the
        // side-by-side Row.
        if (maxWidth < SettingsValueStackBreakpoint) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                SingleLineFittedText(
                    text = title,
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = SettingsRowTitleSize,
                    fontWeight = SettingsRowTitleWeight,
                    color = PrimaryText,
                    minFontSize = SettingsFittedDenseTextMinSize,
                )
                // A 3 dp gap separates the stacked title from the value, and both span the full
                // width, aligned to the start.
                Spacer(modifier = Modifier.height(3.dp))
                SingleLineFittedText(
                    text = value,
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = SettingsRowDetailSize,
                    fontFamily = FontFamily.Monospace,
                    color = secondaryText.copy(alpha = 0.75f),
                    lineHeight = 16.sp,
                    minFontSize = SettingsFittedDenseTextMinSize,
                )
            }
        } else {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The space left after the 12 dp spacer is split 0.8 : 1.8. With 272 dp of content
                // width, the title gets 80 dp and the value gets 180 dp.
                SingleLineFittedText(
                    text = title,
                    modifier = Modifier.weight(0.8f),
                    fontSize = SettingsRowTitleSize,
                    fontWeight = SettingsRowTitleWeight,
                    color = PrimaryText,
                    minFontSize = SettingsFittedDenseTextMinSize,
                )
                Spacer(modifier = Modifier.width(12.dp))
                // The value is end-aligned, so it sits against the trailing edge of its weighted
                // slot.
                SingleLineFittedText(
                    text = value,
                    modifier = Modifier.weight(1.8f),
                    fontSize = SettingsRowDetailSize,
                    fontFamily = FontFamily.Monospace,
                    color = secondaryText.copy(alpha = 0.75f),
                    textAlign = TextAlign.End,
                    lineHeight = 16.sp,
                    minFontSize = SettingsFittedDenseTextMinSize,
                )
            }
        }
    }
}

/*
 * Builds an inline logout confirmation prompt with two buttons that forward to caller callbacks,
 * and masks a phone number for display.
 */
/**
 * Holds no state of its own, so hiding the prompt after either choice is left to the onCancel and
 * onConfirm callbacks.
 */
@Composable
private fun InlineLogoutConfirmation(
    onCancel: () -> Unit,
    onConfirm: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Text(
            text = "退出当前账号？",
            color = PrimaryText,
            fontSize = 15.sp,
            fontWeight = SettingsRowTitleWeight,
        )
        Spacer(Modifier.height(14.dp))
        // Both buttons take weight 1f, so they split the row evenly after the 10dp gap.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Test tags let UI tests find each button.
            SettingsDialogActionButton(
                text = "取消",
                tone = SettingsButtonTone.Neutral,
                onClick = onCancel,
                modifier = Modifier
                    .weight(1f)
                    .testTag("chatProfileCancelLogoutButton"),
            )
            SettingsDialogActionButton(
                text = "确认退出",
                tone = SettingsButtonTone.Destructive,
                onClick = onConfirm,
                modifier = Modifier
                    .weight(1f)
                    .testTag("chatProfileConfirmLogoutButton"),
            )
        }
    }
}

// Keeps the first three and last two of the last 11 digits and masks the rest.
private fun maskPhone(phone: String): String {
    // Spaces, plus signs and dashes are dropped before digits are counted, so a country code in
    // front of 11 digits is cut off.
    val digits = phone.filter { it.isDigit() }.takeLast(11)
    if (digits.isEmpty()) return ""
    // With five or fewer digits nothing would be left between prefix and suffix, so every digit is
    // masked.
    if (digits.length <= 5) return "*".repeat(digits.length)
    val prefix = digits.take(3)
    val suffix = digits.takeLast(2)
    // Example: "13812345678" has 6 hidden digits and becomes "138******78". Length here is always
    // 6 to 11, so the clamp never changes the count.
    val hiddenCount = (digits.length - prefix.length - suffix.length).coerceIn(1, 6)
    return prefix + "*".repeat(hiddenCount) + suffix
}
