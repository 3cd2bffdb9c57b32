/*
 * Private building blocks for settings screens: a full-width block action button and a
 * center-aligned top bar, both drawing colors from the device design tokens and text through
 * SingleLineFittedText. SettingsDetailTopBar wraps SettingsTopAppBar with a back control and no
 * actions. The top-level constants fix the button height, corner radius and font weights so every
 * button and bar on these screens looks the same.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.ui.LucyDesignTokens

/**
 * Fixed height for every block button; fillMaxWidth sets the width, so only this value controls
 * button size.
 */
private val SettingsPrimaryButtonHeight = 44.dp
private val SettingsActionButtonCorner = 13.dp
private val SettingsTopBarTitleWeight = FontWeight.Medium
private val SettingsActionTextWeight = FontWeight.SemiBold

/**
 * Block action button. When disabled, the fill becomes the tertiary fill and the text becomes
 * secondary, whatever the tone. An outline is drawn only when the button is both disabled and
 * showDisabledBorder is set. Clicks are switched off while disabled, so onClick never fires then.
 * The caller's modifier is applied before the fixed width and height.
 */
@Composable
private fun SettingsBlockButton(
    text: String,
    tone: SettingsButtonTone = SettingsButtonTone.Accent,
    enabled: Boolean = true,
    showDisabledBorder: Boolean = false,
    modifier: Modifier = Modifier,
    testTag: String? = null,
    onClick: () -> Unit,
) {
    // Colors are always taken for the enabled state; the disabled look is applied below.
    val (background, content) = settingsButtonColors(tone, enabled = true)
    // One shape is shared by clip and border, so the optional outline follows the same rounded
    // corners as the fill.
    val shape = RoundedCornerShape(SettingsActionButtonCorner)
    // Clip comes before background so the fill is cut to the rounded shape. Clickable comes after
    // clip, so the press ripple also stays inside the corners.
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .height(SettingsPrimaryButtonHeight)
                .clip(shape)
                .background(if (enabled) background else getTertiaryFill())
                .then(if (!enabled && showDisabledBorder) Modifier.border(1.dp, settingsCardStroke, shape) else Modifier)
                .clickable(enabled = enabled, onClick = onClick)
                .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The 10 dp horizontal padding keeps fitted text off the rounded edges, and singleLine
        // stops long labels from wrapping past the fixed height.
        SingleLineFittedText(
            text = text,
            fontSize = 15.sp,
            color = if (enabled) content else getSecondaryText(),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp),
            weight = SettingsActionTextWeight,
            align = TextAlign.Center,
            singleLine = true,
        )
    }
}

/**
 * Zero window insets mean the bar adds no status-bar padding, so the hosting screen must handle
 * insets itself.
 */
@Composable
private fun SettingsTopAppBar(
    title: String,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Size, family and line height come from the theme's titleLarge, but the weight is replaced
    // with SettingsTopBarTitleWeight.
    CenterAlignedTopAppBar(
        title = {
            SingleLineFittedText(
                text = title,
                fontSize = MaterialTheme.typography.titleLarge.fontSize,
                color = LucyDesignTokens.Device.colors().primaryText,
                modifier = Modifier.fillMaxWidth(),
                weight = SettingsTopBarTitleWeight,
                fontFamily = MaterialTheme.typography.titleLarge.fontFamily,
                align = TextAlign.Center,
                lineHeight = MaterialTheme.typography.titleLarge.lineHeight,
                singleLine = true,
            )
        },
        navigationIcon = navigationIcon,
        actions = actions,
        windowInsets = WindowInsets(0.dp),
        colors =
            TopAppBarDefaults.centerAlignedTopAppBarColors(
                containerColor = LucyDesignTokens.Device.colors().groupedBackground,
                titleContentColor = LucyDesignTokens.Device.colors().primaryText,
                navigationIconContentColor = LucyDesignTokens.Device.colors().primaryText,
                actionIconContentColor = LucyDesignTokens.Device.colors().primaryText,
            ),
    )
}

/**
 * Detail-screen bar: the back target is a square toolButton-sized box that carries the caller's
 * test tag and calls onBack; the actions slot is left empty.
 */
@Composable
private fun SettingsDetailTopBar(
    title: String,
    testTag: String,
    onBack: () -> Unit,
) {
    SettingsTopAppBar(
        title = title,
        navigationIcon = {
            val heights = LucyDesignTokens.shellHeights
            Box(
                modifier =
                    Modifier
                        .size(heights.toolButton, heights.toolButton)
                        .testTag(testTag)
                        .clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                // The accessibility label is built from the a11y.back_to copy key and the title,
                // so the spoken text changes with each screen.
                Icon(
                    imageVector = LucyDesignTokens.Icons.back,
                    contentDescription = LucyDesignTokens.Copy.format("a11y.back_to", title),
                    tint = LucyDesignTokens.Device.colors().primaryText,
                    modifier = Modifier.size(heights.glyphAccessory),
                )
            }
        },
        actions = {},
    )
}
