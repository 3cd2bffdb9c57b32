/*
 * Provides Compose building blocks for the device-binding screens: a multi-line input for pasting
 * a bind link and a box that frames a claim target's image. The text field is controlled, so the
 * caller owns the text and must feed each edit back. The three artwork functions are overloads
 * that all end in the four-argument version, filling in equal sides and full opacity. Sizes,
 * colours and text sizes come from `deviceTokens` and the device colour helpers.
 */
package run.lucy.app.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The caller must store the string passed to `onValueChange` and pass it back as `value`, or typed
 * text never appears. The height comes from the tokens, while 2 to 4 lines set how much text is
 * laid out inside it.
 */
@Composable
fun DeviceActivationTextField(
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .height(deviceTokens.activationFieldHeight)
            .testTag("chatSettingsManualBindCodeField")
            .semantics { contentDescription = "绑定链接输入框" },
        enabled = enabled,
        textStyle = TextStyle(
            color = devicePrimaryText(),
            fontSize = deviceTokens.listTextSize,
            fontWeight = FontWeight.Normal,
        ),
        maxLines = 4,
        minLines = 2,
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 9.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Placeholder shown while the field is empty
                if (value.isEmpty()) {
                    Text(
                        text = "lucy://bind?...",
                        color = deviceTokens.colors(false).tertiaryText,
                        fontSize = deviceTokens.listTextSize,
                    )
                }
                // The inner field is drawn after the placeholder, so typed text sits on top of it.
                // Compose needs this call in every decoration box, or the input is never shown.
                innerTextField()
            }
        },
    )
}

/**
 * Square form: for example, a size of 48.dp gives a 48×48 box.
 */
@Composable
fun DeviceTargetArtwork(target: DeviceClaimTarget, size: Dp) {
    DeviceTargetArtwork(target = target, width = size, height = size)
}

/**
 * Uses an alpha of 1f, so the image is drawn fully opaque.
 */
@Composable
fun DeviceTargetArtwork(target: DeviceClaimTarget, width: Dp, height: Dp) {
    DeviceTargetArtwork(target = target, width = width, height = height, alpha = 1f)
}

@Composable
fun DeviceTargetArtwork(
    target: DeviceClaimTarget,
    width: Dp,
    height: Dp,
    alpha: Float,
) {
    // The Box fixes the outer size and centres the image inside it.
    Box(
        modifier = Modifier
            .width(width)
            .height(height)
            .then(
                // Hermes artwork is framed in a rounded, filled card; other targets only get vertical padding
                if (target == DeviceClaimTarget.CephalonHermes) {
                    // Clipping before the background keeps the fill inside the rounded corners.
                    // The padding comes last and insets the image by 18dp on each side, so a
                    // 120dp-wide box leaves 84dp for the image.
                    Modifier
                        .clip(RoundedCornerShape(18.dp))
                        .background(deviceSecondaryControlFill())
                        .border(1.dp, deviceSoftStroke(), RoundedCornerShape(18.dp))
                        .padding(18.dp)
                } else {
                    Modifier.padding(vertical = 2.dp)
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Alpha reaches only the image, so the Hermes card's fill and border stay opaque.
        DeviceTargetImage(target, alpha)
    }
}
