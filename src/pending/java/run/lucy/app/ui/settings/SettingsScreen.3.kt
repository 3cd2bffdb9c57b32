/*
 * Fits a one-line settings label to the width it is given. The label's text is measured off-screen
 * at falling font sizes, and the label is drawn at the first size whose width fits.
 * BoxWithConstraints supplies that width, and the remembered search runs again only when a key
 * changes: the text, style, width, font scale or measurer.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * Default lower bound for the shrink search. The floor drops to the requested size when the
 * requested size is smaller.
 */
private val SettingsFittedTextMinSize = 7.sp

// Shows a single line of text whose font size is reduced in 0.5 sp steps, down to minFontSize,
// until the text fits the width available to it.
@Composable
private fun SingleLineFittedText(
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
