/*
 * Turns an assistant reply's markdown text into Compose UI. parseAssistantMarkdown walks the lines
 * once, trying a fenced code block and then a pipe table at each index before the single-line
 * patterns, and builds a flat list of blocks. AssistantMarkdownText remembers that list for each
 * markdown string and renders every block. Paragraphs, headings, list items, quotes and table
 * cells go through assistantInlineMarkdown, which applies inline styles and the search highlight;
 * code blocks are shown as plain monospace text. assistantMarkdownStyleSpec picks sizes and
 * colours from the render style and the dark theme, and the same spec is passed to every block.
 * Code blocks and tables scroll horizontally instead of wrapping.
 */
package run.lucy.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.ChatMarkdownRenderStyle
import run.lucy.app.ChatSearchTextMatcher
import run.lucy.app.ui.isLucyDarkTheme

/** One block of an assistant reply after markdown parsing. */
internal sealed class AssistantMarkdownBlock {
    data class Paragraph(val text: String) : AssistantMarkdownBlock()
    data class Heading(val level: Int, val text: String) : AssistantMarkdownBlock()
    /**
     * marker is "•" for bullets, or the number with its dot or paren for ordered items; depth is
     * the leading whitespace length divided by two, so four spaces give depth 2 and three spaces
     * give depth 1.
     */
    data class ListItem(val marker: String, val text: String, val depth: Int) : AssistantMarkdownBlock()
    data class Quote(val text: String) : AssistantMarkdownBlock()
    data class Code(val block: ParsedAssistantMarkdownCodeBlock) : AssistantMarkdownBlock()
    data class Table(val table: ParsedAssistantMarkdownTable) : AssistantMarkdownBlock()
    /**
     * Carries no data, so the renderer matches it by equality rather than with is.
     */
    data object ThematicBreak : AssistantMarkdownBlock()
}

/**
 * Matched against the trimmed line, so indented headings count. Seven hashes or a lone "#" with no
 * text fail to match and fall through to a paragraph.
 */
private val HeadingPattern = Regex("^(#{1,6})\\s+(.*)$")
/**
 * The leading whitespace group is kept so its length can set the list depth.
 */
private val BulletPattern = Regex("^(\\s*)([-*+])\\s+(.*)$")
/**
 * Accepts "1." and "1)" alike, and the marker text is kept as shown.
 */
private val OrderedPattern = Regex("^(\\s*)(\\d+[.)])\\s+(.*)$")
/**
 * The backreference requires the same character each time: "- - -" and "***" match, but "-*-" does
 * not.
 */
private val ThematicBreakPattern = Regex("^\\s*([-*_])(\\s*\\1){2,}\\s*$")
/**
 * Each separator cell needs at least three dashes with optional colons, so "|---|:---:|" matches
 * and "|--|" does not.
 */
private val TableSeparatorPattern = Regex("^\\s*\\|?\\s*:?-{3,}:?\\s*(\\|\\s*:?-{3,}:?\\s*)*\\|?\\s*$")

/**
 * Splits markdown into blocks: fenced code, pipe tables, headings, list items, quotes, thematic
 * breaks and paragraphs (consecutive plain lines joined by newlines).
 */
internal fun parseAssistantMarkdown(markdown: String): List<AssistantMarkdownBlock> {
    // CRLF is normalised first so a trailing "\r" does not stay on each line and block the
    // end-anchored patterns.
    val lines = markdown.replace("\r\n", "\n").split('\n')
    val blocks = mutableListOf<AssistantMarkdownBlock>()
    // Collects consecutive plain lines until a blank line or any other block ends the paragraph.
    val paragraph = mutableListOf<String>()
    fun flushParagraph() {
        if (paragraph.isNotEmpty()) {
            blocks += AssistantMarkdownBlock.Paragraph(paragraph.joinToString("\n"))
            paragraph.clear()
        }
    }
    var index = 0
    while (index < lines.size) {
        val line = lines[index]
        // Fences are checked first, so heading, list or table lines inside a fence stay code. The
        // index then jumps to nextIndex, past the closing fence.
        val codeBlock = parseAssistantMarkdownCodeBlock(lines, index)
        if (codeBlock != null) {
            flushParagraph()
            blocks += AssistantMarkdownBlock.Code(codeBlock)
            index = codeBlock.nextIndex
            continue
        }
        // Tables come next because they need two lines, a header and a separator, both read from
        // the current index.
        val table = parseAssistantMarkdownTable(lines, index)
        if (table != null) {
            flushParagraph()
            blocks += AssistantMarkdownBlock.Table(table)
            index = table.nextIndex
            continue
        }
        val heading = HeadingPattern.matchEntire(line.trim())
        val bullet = BulletPattern.matchEntire(line)
        val ordered = OrderedPattern.matchEntire(line)
        when {
            // Branch order matters: blank lines end a paragraph, and the thematic break is tested
            // before bullets, so "* * *" becomes a break and not a bullet with text "* *".
            line.isBlank() -> flushParagraph()
            ThematicBreakPattern.matches(line) -> {
                flushParagraph()
                blocks += AssistantMarkdownBlock.ThematicBreak
            }
            heading != null -> {
                flushParagraph()
                blocks += AssistantMarkdownBlock.Heading(heading.groupValues[1].length, heading.groupValues[2].trim())
            }
            bullet != null -> {
                flushParagraph()
                blocks += AssistantMarkdownBlock.ListItem("•", bullet.groupValues[3], bullet.groupValues[1].length / 2)
            }
            ordered != null -> {
                flushParagraph()
                blocks += AssistantMarkdownBlock.ListItem(ordered.groupValues[2], ordered.groupValues[3], ordered.groupValues[1].length / 2)
            }
            // Strips one ">" only, so ">> x" is shown as "> x". Each quoted line becomes its own
            // Quote block; consecutive quote lines are not merged.
            line.trimStart().startsWith(">") -> {
                flushParagraph()
                blocks += AssistantMarkdownBlock.Quote(line.trimStart().removePrefix(">").trim())
            }
            else -> paragraph += line
        }
        // Each line handled here uses exactly one line, unlike code blocks and tables, which set
        // the index themselves.
        index++
    }
    // Emits a paragraph still open at the end of the text.
    flushParagraph()
    return blocks
}

/**
 * A fence of three or more backticks or tildes starting at start; an unclosed fence runs to the
 * end of the text, which is how a reply still streaming shows its code.
 */
internal fun parseAssistantMarkdownCodeBlock(lines: List<String>, start: Int): ParsedAssistantMarkdownCodeBlock? {
    // An index past the end returns null. The line is trimmed so an indented fence still opens a
    // block.
    val opening = lines.getOrNull(start)?.trimStart() ?: return null
    // The marker is the whole run, so "````kotlin" gives marker "````" and language "kotlin".
    val fence = Regex("^(`{3,}|~{3,})(.*)$").matchEntire(opening) ?: return null
    val marker = fence.groupValues[1]
    val language = fence.groupValues[2].trim().takeIf { it.isNotEmpty() }
    val body = mutableListOf<String>()
    var index = start + 1
    while (index < lines.size) {
        // A closing line must start with the full marker and contain only that character, so a
        // block opened with ``` is closed by ``` or `````, while "````" cannot be closed by "```"
        // and a "```js" line stays in the body.
        if (lines[index].trim().startsWith(marker) && lines[index].trim().trim(marker[0]).isEmpty()) {
            // nextIndex points past the closing fence so the caller skips it.
            return ParsedAssistantMarkdownCodeBlock(language, body.joinToString("\n"), index + 1)
        }
        body += lines[index]
        index++
    }
    // With no closing fence the loop reaches lines.size, and that becomes nextIndex, so parsing
    // stops.
    return ParsedAssistantMarkdownCodeBlock(language, body.joinToString("\n"), index)
}

/** A pipe table: a header row, a separator row of dashes, then rows while lines contain a pipe. */
internal fun parseAssistantMarkdownTable(lines: List<String>, start: Int): ParsedAssistantMarkdownTable? {
    val header = lines.getOrNull(start) ?: return null
    val separator = lines.getOrNull(start + 1) ?: return null
    // The header only needs a pipe somewhere, while the separator must match the dash pattern; "a
    // | b" followed by "---|---" starts a table.
    if (!header.contains('|') || !TableSeparatorPattern.matches(separator)) return null
    val rows = mutableListOf(AssistantMarkdownTableRow(splitTableCells(header), isHeader = true))
    var index = start + 2
    // Body rows run until a blank line or a line without a pipe. That line is not consumed, so the
    // caller parses it normally.
    while (index < lines.size && lines[index].contains('|') && lines[index].isNotBlank()) {
        rows += AssistantMarkdownTableRow(splitTableCells(lines[index]), isHeader = false)
        index++
    }
    return ParsedAssistantMarkdownTable(rows, index)
}

/**
 * Only one outer pipe is trimmed on each side, so "| a | b |" and "a|b" both give ["a", "b"], and
 * "a||b" keeps an empty middle cell.
 */
private fun splitTableCells(line: String): List<String> =
    line.trim().removePrefix("|").removeSuffix("|").split('|').map { it.trim() }

/**
 * Inline markdown: **bold**, *italic*, `code`, ~~strike~~ and [label](url); search hits are marked
 * over the resulting plain text.
 */
internal fun assistantInlineMarkdown(
    text: String,
    spec: AssistantMarkdownStyleSpec,
    searchHighlightQuery: String?,
): AnnotatedString {
    // Scans left to right: at each index it tries one inline pattern anchored at the start of the
    // rest of the text, and otherwise copies a single character.
    val built = buildAnnotatedString {
        var index = 0
        while (index < text.length) {
            val rest = text.substring(index)
            // Groups are 1 bold delimiter, 2 bold text, 3 code, 4 strike, 5 link label, 6 url, 7
            // italic. Bold comes first so "**a**" is not read as italic, and italic needs a
            // non-space after "*", so "* x*" stays literal.
            val inline = Regex("^(\\*\\*|__)(.+?)\\1|^`([^`]+)`|^~~(.+?)~~|^\\[([^\\]]+)]\\(([^)\\s]+)\\)|^\\*([^*\\s][^*]*)\\*")
                .find(rest)
            if (inline == null) {
                append(text[index])
                index++
                continue
            }
            val groups = inline.groupValues
            when {
                // Every content group needs at least one character, so the first non-empty group
                // identifies the alternative. Content is appended as is, so markers nested inside
                // a span show literally.
                groups[2].isNotEmpty() -> pushStyle(SpanStyle(fontWeight = FontWeight.SemiBold)).also { append(groups[2]) }
                groups[3].isNotEmpty() -> pushStyle(
                    SpanStyle(
                        fontFamily = FontFamily.Monospace,
                        fontSize = spec.codeTextSizeSp.sp,
                        color = spec.codeTextColor,
                        background = spec.codeBackgroundColor,
                    ),
                ).also { append(groups[3]) }
                groups[4].isNotEmpty() -> pushStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)).also { append(groups[4]) }
                // Only the label is appended, styled as a link; the url group is not added to the
                // text.
                groups[5].isNotEmpty() -> pushStyle(
                    SpanStyle(color = spec.linkColor, textDecoration = TextDecoration.Underline),
                ).also { append(groups[5]) }
                else -> pushStyle(SpanStyle(fontStyle = FontStyle.Italic)).also { append(groups[7]) }
            }
            // Closes the one style each branch pushed, so styles never nest across matches.
            pop()
            // Skips the whole match, delimiters included, so "**hi**" advances 6 characters and
            // adds 2.
            index += inline.value.length
        }
    }
    // Matches run on the rendered text with the markers removed, so the ranges line up with what
    // is shown.
    val ranges = searchHighlightQuery?.let { ChatSearchTextMatcher.matchRanges(built.text, it) }.orEmpty()
    // A null query or no matches returns the styled text unchanged.
    if (ranges.isEmpty()) return built
    return buildAnnotatedString {
        append(built)
        // The highlight is added on top of the inline styles. Each range is treated as inclusive,
        // so last + 1 gives the exclusive end.
        ranges.forEach { range -> addStyle(SpanStyle(background = Color(0x66FFD60A)), range.first, range.last + 1) }
    }
}

/** Sizes and colours for each render style; Compact tightens spacing, Document widens code and tables. */
@Composable
internal fun assistantMarkdownStyleSpec(style: ChatMarkdownRenderStyle): AssistantMarkdownStyleSpec {
    // Compact and Document are separate checks; any other style gets the default values in each
    // branch. For example, Compact uses 15sp text with 21sp lines, and the others use 16sp and
    // 25sp.
    val dark = isLucyDarkTheme()
    val compact = style == ChatMarkdownRenderStyle.Compact
    val document = style == ChatMarkdownRenderStyle.Document
    return AssistantMarkdownStyleSpec(
        textSizeSp = if (compact) 15f else 16f,
        lineHeightSp = if (compact) 21f else 25f,
        lineSpacingExtraDp = if (compact) 2f else 4f,
        lineSpacingMultiplier = 1f,
        blockMarginDp = if (compact) 4f else 10f,
        blockQuoteWidthDp = 3f,
        bulletWidthDp = if (compact) 14f else 18f,
        bulletStrokeWidthDp = 1f,
        codeTextSizeSp = if (document) 13f else 14f,
        codeBlockTextSizeSp = 13f,
        codeBlockMarginDp = if (compact) 6f else 12f,
        headingBreakHeightDp = if (document) 1f else 0f,
        thematicBreakHeightDp = 1f,
        tableCellPaddingDp = if (compact) 6f else 8f,
        tableBorderWidthDp = 1f,
        headingTextSizeMultipliers = floatArrayOf(1.5f, 1.3f, 1.15f, 1.05f, 1f, 0.95f),
        linkColor = if (dark) Color(0xFF64D2FF) else Color(0xFF0A84FF),
        blockQuoteColor = if (dark) Color(0xFF48484A) else Color(0xFFD1D1D6),
        listItemColor = if (dark) Color(0xFFAEAEB2) else Color(0xFF636366),
        codeTextColor = if (dark) Color(0xFFFF9F0A) else Color(0xFFC93400),
        codeBackgroundColor = if (dark) Color(0x33FFFFFF) else Color(0x14000000),
        codeBlockTextColor = if (dark) Color(0xFFE5E5EA) else Color(0xFF1C1C1E),
        codeBlockBackgroundColor = if (dark) Color(0xFF1C1C1E) else Color(0xFFF2F2F7),
        headingBreakColor = if (dark) Color(0xFF38383A) else Color(0xFFE5E5EA),
        thematicBreakColor = if (dark) Color(0xFF38383A) else Color(0xFFD1D1D6),
        tableBorderColor = if (dark) Color(0xFF38383A) else Color(0xFFD1D1D6),
        tableHeaderRowBackgroundColor = if (dark) Color(0xFF2C2C2E) else Color(0xFFF2F2F7),
        tableOddRowBackgroundColor = Color.Transparent,
        tableEvenRowBackgroundColor = if (dark) Color(0x0FFFFFFF) else Color(0x08000000),
    )
}

/** Renders an assistant reply's markdown as Compose blocks. */
@Composable
internal fun AssistantMarkdownText(
    markdown: String,
    markdownRenderStyle: ChatMarkdownRenderStyle,
    searchHighlightQuery: String?,
    modifier: Modifier = Modifier,
    textColor: Color = LucySurfaceColors.PrimaryText,
) {
    // The spec is rebuilt on each composition so theme changes apply. The parse is remembered by
    // markdown alone, so it reruns only when the text changes, such as while a reply streams in.
    val spec = assistantMarkdownStyleSpec(markdownRenderStyle)
    val blocks = remember(markdown) { parseAssistantMarkdown(markdown) }
    // Block spacing comes from the spec: 4dp in Compact, 10dp otherwise.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(spec.blockMarginDp.dp)) {
        blocks.forEach { block ->
            when (block) {
                is AssistantMarkdownBlock.Paragraph -> Text(
                    text = assistantInlineMarkdown(block.text, spec, searchHighlightQuery),
                    color = textColor,
                    fontSize = spec.textSizeSp.sp,
                    lineHeight = spec.lineHeightSp.sp,
                )
                is AssistantMarkdownBlock.Heading -> Column {
                    // The level is 1 to 6 from the parser, and coerceIn keeps the array index in
                    // 0..5 anyway. An H2 in Compact gets 15 × 1.3 = 19.5sp.
                    val multiplier = spec.headingTextSizeMultipliers[(block.level - 1).coerceIn(0, 5)]
                    Text(
                        text = assistantInlineMarkdown(block.text, spec, searchHighlightQuery),
                        color = textColor,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = (spec.textSizeSp * multiplier).sp,
                        lineHeight = (spec.lineHeightSp * multiplier).sp,
                    )
                    // Only Document has a non-zero headingBreakHeightDp, so the rule appears under
                    // H1 and H2 in that style alone.
                    if (spec.headingBreakHeightDp > 0f && block.level <= 2) {
                        Box(
                            Modifier.fillMaxWidth().padding(top = 4.dp).height(spec.headingBreakHeightDp.dp)
                                .background(spec.headingBreakColor),
                        )
                    }
                }
                is AssistantMarkdownBlock.ListItem -> Row(modifier = Modifier.padding(start = (block.depth * spec.bulletWidthDp).dp)) {
                    // A minimum marker width keeps item text aligned across markers. Indentation
                    // is depth × bulletWidthDp, so depth 2 outside Compact is 36dp.
                    Text(
                        text = block.marker,
                        color = spec.listItemColor,
                        fontSize = spec.textSizeSp.sp,
                        lineHeight = spec.lineHeightSp.sp,
                        modifier = Modifier.widthIn(min = spec.bulletWidthDp.dp),
                    )
                    Text(
                        text = assistantInlineMarkdown(block.text, spec, searchHighlightQuery),
                        color = textColor,
                        fontSize = spec.textSizeSp.sp,
                        lineHeight = spec.lineHeightSp.sp,
                    )
                }
                is AssistantMarkdownBlock.Quote -> Row {
                    // The bar has a fixed height equal to the line-height number in dp; it is not
                    // stretched to fit the quote text.
                    Box(Modifier.width(spec.blockQuoteWidthDp.dp).height(spec.lineHeightSp.dp).background(spec.blockQuoteColor))
                    Text(
                        text = assistantInlineMarkdown(block.text, spec, searchHighlightQuery),
                        color = spec.listItemColor,
                        fontSize = spec.textSizeSp.sp,
                        lineHeight = spec.lineHeightSp.sp,
                        modifier = Modifier.padding(start = 10.dp),
                    )
                }
                is AssistantMarkdownBlock.Code -> Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(spec.codeBlockBackgroundColor, RoundedCornerShape(12.dp))
                        .padding(spec.codeBlockMarginDp.dp),
                ) {
                    // The label appears only when the opening fence had text after the marker.
                    block.block.language?.let { language ->
                        Text(text = language, color = spec.listItemColor, fontSize = 11.sp, modifier = Modifier.padding(bottom = 4.dp))
                    }
                    // Code skips inline markdown and search highlighting. softWrap false keeps
                    // long lines intact, and the horizontal scroll lets them be read.
                    Text(
                        text = block.block.code,
                        color = spec.codeBlockTextColor,
                        fontFamily = FontFamily.Monospace,
                        fontSize = spec.codeBlockTextSizeSp.sp,
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        softWrap = false,
                    )
                }
                is AssistantMarkdownBlock.Table -> AssistantMarkdownTable(block.table, spec, searchHighlightQuery, textColor)
                AssistantMarkdownBlock.ThematicBreak -> Box(
                    Modifier.fillMaxWidth().height(spec.thematicBreakHeightDp.dp).background(spec.thematicBreakColor),
                )
            }
        }
    }
}

@Composable
private fun AssistantMarkdownTable(
    table: ParsedAssistantMarkdownTable,
    spec: AssistantMarkdownStyleSpec,
    searchHighlightQuery: String?,
    textColor: Color,
) {
    // The widest row sets the column count, and shorter rows are filled with empty cells. There is
    // always a header row, so the fallback 0 is only a guard.
    val columns = table.rows.maxOfOrNull { it.cells.size } ?: 0
    Column(
        modifier = Modifier
            .horizontalScroll(rememberScrollState())
            .border(spec.tableBorderWidthDp.dp, spec.tableBorderColor, RoundedCornerShape(8.dp)),
    ) {
        // Counts body rows only, so the header does not shift the stripes: the first body row uses
        // the odd colour and the second the even one.
        var bodyIndex = 0
        table.rows.forEach { row ->
            val background = when {
                row.isHeader -> spec.tableHeaderRowBackgroundColor
                // Post-increment compares the old value, so body rows 0, 2, 4 take the odd colour.
                bodyIndex++ % 2 == 0 -> spec.tableOddRowBackgroundColor
                else -> spec.tableEvenRowBackgroundColor
            }
            Row(modifier = Modifier.background(background)) {
                // Each cell is a fixed 120dp wide and wraps inside that width, so a four-column
                // table is 480dp wide plus the outer scroll. Cell text is one sp smaller than body
                // text.
                repeat(columns) { column ->
                    Text(
                        text = assistantInlineMarkdown(row.cells.getOrElse(column) { "" }, spec, searchHighlightQuery),
                        color = textColor,
                        fontSize = (spec.textSizeSp - 1f).sp,
                        fontWeight = if (row.isHeader) FontWeight.SemiBold else FontWeight.Normal,
                        modifier = Modifier.width(120.dp).padding(spec.tableCellPaddingDp.dp),
                    )
                }
            }
        }
    }
}
