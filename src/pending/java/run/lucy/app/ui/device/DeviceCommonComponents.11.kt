/*
 * A null target stands for a server entry, so both frames draw the server icon on the server fill;
 * otherwise they draw the drawable that imageResourceId picks for the target. The round frame is a
 * circle with an inset that depends on the target, and the account frame is an 8dp rounded square
 * with a fixed 5dp inset.
 */
package run.lucy.app.ui.device

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import run.lucy.app.R

// Device artwork helpers: a target image that picks its drawable from the
// claim target, and round and account artwork that frame it with a server
// icon or the target image.
@Composable
fun DeviceTargetImage(
    target: DeviceClaimTarget,
    alpha: Float = 1f,
) {
    // contentDescription is null, so accessibility services skip the artwork; Fit keeps the whole
    // drawable visible inside its parent's bounds.
    Image(
        painter = painterResource(id = target.imageResourceId),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Fit,
        alpha = alpha,
    )
}

/**
 * The when has no else branch, so a new DeviceClaimTarget value will not compile until it gets a
 * drawable here.
 */
val DeviceClaimTarget.imageResourceId: Int
    get() = when (this) {
        DeviceClaimTarget.LucyPi -> R.drawable.lucy_pi_device
        DeviceClaimTarget.AiNpc -> R.drawable.lucy_npc_device
        DeviceClaimTarget.CephalonHermes -> R.drawable.lucy_cephalon_hermes
    }

@Composable
fun DeviceRoundArtwork(target: DeviceClaimTarget?, size: Dp) {
    // Clipping comes before background, so the fill takes the circle shape instead of the square
    // bounds.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(if (target == null) deviceServerArtworkFill() else deviceTokens.colors().displayArtworkFill),
        contentAlignment = Alignment.Center,
    ) {
        if (target == null) {
            DeviceIcon(
                DeviceIconKind.FaServer,
                deviceServerArtworkTint(),
                scaledDeviceIconSize(24.dp, 22.dp, 26.dp),
                2.dp,
            )
        } else {
            // CephalonHermes gets an 8dp inset instead of 4dp, so in a 48dp circle its image fits
            // 32dp rather than 40dp.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(if (target == DeviceClaimTarget.CephalonHermes) 8.dp else 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                DeviceTargetImage(target)
            }
        }
    }
}

@Composable
fun DeviceAccountArtwork(target: DeviceClaimTarget?, size: Dp) {
    // Padding comes after background, so the 5dp inset shrinks only the content and not the filled
    // square; a 40dp frame leaves 30dp for the image.
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(8.dp))
            .background(if (target == null) deviceServerArtworkFill() else deviceSecondaryControlFill())
            .padding(5.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (target == null) {
            DeviceIcon(
                DeviceIconKind.FaServer,
                deviceServerArtworkTint(),
                scaledDeviceIconSize(20.dp, 18.dp, 20.dp),
                2.dp,
            )
        } else {
            // alpha = 1f equals the default, so the image is drawn fully opaque.
            DeviceTargetImage(target, alpha = 1f)
        }
    }
}
