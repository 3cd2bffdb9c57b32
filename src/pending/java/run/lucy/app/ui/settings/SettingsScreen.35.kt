/*
 * Renders a settings preview of a sample chat exchange. The chosen preference's scaleFactor
 * multiplies every sample font size and line height, and the render style supplies the answer's
 * base sizes. The reset row sends Standard through the caller's callback. The preview holds no
 * state, so it changes only when the caller passes back a new preference.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.AppTextSizePreference
import run.lucy.app.ChatMarkdownRenderStyle

/**
 * Font weight used only by the reset label below.
 */
private val SettingsActionTextWeight = FontWeight(399)

// Shows a sample question bubble and answer paragraph scaled by the chosen text size,
// followed by a reset action that returns to the standard size.
@Composable
private fun AppTextSizePreview(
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
