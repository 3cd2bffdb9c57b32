/*
 * Draws one selectable app-logo tile for the settings screen: a square preview image with the
 * choice's title below it, all clickable as one unit. The caller owns the selection, passing
 * whether this tile is selected and receiving clicks through onClick. Selection adds a rounded
 * ring behind the preview and a round check badge in its top-right corner. The preview drawable
 * comes from appLogoDrawable, which maps every AppLogoChoice to a resource.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.AppLogoChoice
import run.lucy.app.R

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
                            .border(2.dp, getAppearanceMcpPrimary(), RoundedCornerShape(18.dp)),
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
                            .background(getAppearanceMcpPrimary())
                            .border(2.dp, getAppearanceMcpCard(), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Check,
                        contentDescription = null,
                        modifier = Modifier.size(11.dp),
                        tint = getAppearanceMcpOnPrimary(),
                    )
                }
            }
        }
        // One line with an ellipsis keeps every tile the same height. When selected, the title
        // switches to the on-surface color and the row-title weight.
        Text(
            text = choice.title,
            color = if (selected) getAppearanceMcpOnSurface() else getAppearanceMcpOnSurfaceVariant(),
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
