/*
 * Draws a compact toggle switch for device screens and supplies its default unchecked colours. It
 * nests three boxes: an outer hit area that handles clicks and accessibility, a centred track of
 * the requested size, and a thumb that an animated start padding pushes to the right. Track and
 * border colours come from the checked and enabled flags. The colour helpers read shared device
 * tokens, so they run only inside composition.
 */
package run.lucy.app.ui.device

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun DeviceCompactSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    width: Dp,
    height: Dp,
    thumbSize: Dp,
    checkedTrackColor: Color = deviceAccent(),
    uncheckedTrackColor: Color = deviceInactiveSwitchTrack(),
    uncheckedBorderColor: Color = deviceInactiveSwitchBorder()
) {
    // The touch target is never smaller than the minimum hit size, even when the visible track is.
    val hitWidth = maxOf(width, DeviceSwitchHitSize)
    val hitHeight = maxOf(height, DeviceSwitchHitSize)
    // Disabled states keep the same colour but lower its alpha, so a disabled switch that is on
    // still looks on.
    val trackColor = when {
        checked && enabled -> checkedTrackColor
        checked -> checkedTrackColor.copy(alpha = 0.42f)
        enabled -> uncheckedTrackColor
        else -> uncheckedTrackColor.copy(alpha = 0.62f)
    }
    val borderColor = when {
        checked && enabled -> checkedTrackColor
        checked -> checkedTrackColor.copy(alpha = 0.30f)
        enabled -> uncheckedBorderColor
        else -> uncheckedBorderColor.copy(alpha = 0.62f)
    }
    // The thumb travels the track width minus its own size and both inner paddings. For example,
    // width 44, thumb 20 and padding 2 give 44 − 20 − 4 = 20dp at the end of its travel, reached
    // over 160 ms.
    val thumbOffset by animateDpAsState(
        targetValue = if (checked) width - thumbSize - DeviceSwitchInnerPadding * 2f else 0.dp,
        animationSpec = tween(160),
        label = "deviceCompactSwitchThumb"
    )
    // A click reports the inverted value but changes nothing itself, so the thumb moves only once
    // the caller passes a new checked value.
    Box(
        modifier = Modifier
            .size(hitWidth, hitHeight)
            .clip(RoundedCornerShape(hitHeight / 2))
            .clickable(enabled = enabled) { onCheckedChange(!checked) }
            .semantics(mergeDescendants = false) {
                role = Role.Switch
                // The state text follows checked, and disabled() marks the switch as unavailable
                // to accessibility services whenever enabled is false.
                stateDescription = if (checked) "已开启" else "已关闭"
                if (!enabled) disabled()
            },
        contentAlignment = Alignment.Center
    ) {
        // requiredHeight keeps the track at exactly the given height inside the hit box. The
        // border is drawn only while the switch is unchecked.
        Box(
            modifier = Modifier
                .width(width)
                .requiredHeight(height)
                .clip(RoundedCornerShape(height / 2))
                .background(trackColor)
                .border(
                    width = if (checked) 0.dp else 1.dp,
                    color = borderColor,
                    shape = RoundedCornerShape(height / 2)
                )
                .padding(DeviceSwitchInnerPadding),
            contentAlignment = Alignment.CenterStart
        ) {
            // The shadow is drawn unclipped before the circle clip. A disabled thumb drops its
            // shadow and fades its white fill.
            Box(
                modifier = Modifier
                    .padding(start = thumbOffset)
                    .size(thumbSize)
                    .shadow(elevation = if (enabled) 1.5.dp else 0.dp, shape = CircleShape, clip = false)
                    .clip(CircleShape)
                    .background(if (enabled) Color.White else Color.White.copy(alpha = 0.68f))
            )
        }
    }
}

@Composable
fun deviceInactiveSwitchTrack(): Color =
    // With white primary text the empty track gets a soft white overlay
    // instead of the disabled fill.
    if (deviceTokens.colors().primaryText == Color.White) Color.White.copy(alpha = 0.20f)
    else deviceDisabledFill()

/**
 * Unlike the track default, the border default is a fixed colour that does not depend on the
 * tokens.
 */
@Composable
fun deviceInactiveSwitchBorder(): Color = DeviceBorderColor
