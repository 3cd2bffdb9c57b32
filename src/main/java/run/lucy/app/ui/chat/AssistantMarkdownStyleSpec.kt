/*
 * Groups into one immutable value the text sizes, spacing, widths and colors for rendering
 * markdown blocks, code, headings, breaks and tables, keeping sizes as plain sp and dp floats.
 */
package run.lucy.app.ui.chat

import androidx.compose.ui.graphics.Color

/**
 * Because headingTextSizeMultipliers is a
 * FloatArray, the generated equals and hashCode compare it by reference, so two specs with
 * identical multiplier contents in separate arrays are unequal.
 */
internal data class AssistantMarkdownStyleSpec(
    val textSizeSp: Float,
    val lineHeightSp: Float,
    val lineSpacingExtraDp: Float,
    val lineSpacingMultiplier: Float,
    val blockMarginDp: Float,
    val blockQuoteWidthDp: Float,
    val bulletWidthDp: Float,
    val bulletStrokeWidthDp: Float,
    val codeTextSizeSp: Float,
    val codeBlockTextSizeSp: Float,
    val codeBlockMarginDp: Float,
    val headingBreakHeightDp: Float,
    val thematicBreakHeightDp: Float,
    val tableCellPaddingDp: Float,
    val tableBorderWidthDp: Float,
    val headingTextSizeMultipliers: FloatArray,
    val linkColor: Color,
    val blockQuoteColor: Color,
    val listItemColor: Color,
    val codeTextColor: Color,
    val codeBackgroundColor: Color,
    val codeBlockTextColor: Color,
    val codeBlockBackgroundColor: Color,
    val headingBreakColor: Color,
    val thematicBreakColor: Color,
    val tableBorderColor: Color,
    val tableHeaderRowBackgroundColor: Color,
    val tableOddRowBackgroundColor: Color,
    val tableEvenRowBackgroundColor: Color,
)
