/*
 * Emulates a small terminal screen fed by a byte stream. Bytes are decoded as UTF-8, with an
 * incomplete trailing sequence carried over to the next feed, and then each char passes through a
 * five-state escape parser. That parser either writes printable text at the cursor or applies a
 * CSI command to a grid of fixed-width char rows. Rows scrolled off the top of the main screen go
 * into a bounded scrollback deque, and visibleText joins the scrollback with the screen. Private
 * modes 47, 1047 and 1049 swap in a blank alternate screen and keep the main one in a snapshot
 * until the mode is turned off; while the alternate screen is active, scrolling adds nothing to
 * scrollback.
 */
package run.lucy.app

import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import kotlin.collections.ArrayDeque
import kotlin.math.max
import kotlin.math.min

/**
 * Size arguments below the minimums are raised to them, so a 0x0 request gives a 2x1 grid.
 */
internal class RemoteTerminalScreenBuffer(
    columns: Int = 80,
    rows: Int = 25,
    private val maxScrollbackLines: Int = 1_000,
) {
    var columns: Int = columns.coerceAtLeast(MinColumns)
        private set
    var rows: Int = rows.coerceAtLeast(MinRows)
        private set

    /**
     * Invariant: screen holds exactly rows arrays, each columns long; every edit below indexes
     * into it without bounds growth.
     */
    private var screen = MutableList(this.rows) { blankLine() }
    /**
     * Oldest line first; lines are stored with trailing spaces trimmed.
     */
    private val scrollback = ArrayDeque<String>()
    private var cursorRow = 0
    /**
     * After the last cell of a row is written this equals columns, a pending-wrap state that the
     * next printable resolves by wrapping first.
     */
    private var cursorColumn = 0
    private var savedCursorRow = 0
    private var savedCursorColumn = 0
    /**
     * Parser state and the sequence buffers persist across feed calls, so an escape sequence split
     * between two feeds is still recognised.
     */
    private var parserState = ParserState.Ground
    private val csiBuffer = StringBuilder()
    private val oscBuffer = StringBuilder()
    /**
     * A non-null value means the alternate screen is active; it holds the main screen to restore.
     */
    private var alternateSnapshot: Snapshot? = null
    private var pendingUtf8Bytes = byteArrayOf()

    val visibleText: String
        get() {
            // Trailing spaces per row and trailing empty rows are dropped, so a screen whose rows
            // read "ab  " then "    " yields just "ab".
            val body = screen.map { it.concatToString().trimEnd() }
                .dropLastWhile { it.isEmpty() }
            // Scrollback belongs to the main screen, so it is left out while the alternate screen
            // is shown.
            return if (alternateSnapshot == null) {
                (scrollback.toList() + body).joinToString("\n")
            } else {
                body.joinToString("\n")
            }
        }

    fun resize(size: RemoteTerminalSize) = resize(size.columns, size.rows)

    fun resize(nextColumns: Int, nextRows: Int) {
        val safeColumns = nextColumns.coerceAtLeast(MinColumns)
        val safeRows = nextRows.coerceAtLeast(MinRows)
        if (safeColumns == columns && safeRows == rows) return
        val old = screen
        // Content is kept anchored top-left with no reflow: going from 80x25 to 40x30 keeps the
        // first 40 chars of each row and adds five blank rows.
        screen = MutableList(safeRows) { row ->
            CharArray(safeColumns) { column -> old.getOrNull(row)?.getOrNull(column) ?: ' ' }
        }
        columns = safeColumns
        rows = safeRows
        // Clamping also moves a pending-wrap column back onto the last cell.
        cursorRow = cursorRow.coerceIn(0, rows - 1)
        cursorColumn = cursorColumn.coerceIn(0, columns - 1)
        savedCursorRow = savedCursorRow.coerceIn(0, rows - 1)
        savedCursorColumn = savedCursorColumn.coerceIn(0, columns - 1)
    }

    fun feed(bytes: ByteArray) {
        if (bytes.isEmpty()) return
        decodeUtf8(bytes).forEach(::processChar)
    }

    /**
     * Also reached through ESC c; it keeps the current size but drops any alternate-screen
     * snapshot, so the saved main screen is lost.
     */
    fun clear() {
        screen = MutableList(rows) { blankLine() }
        scrollback.clear()
        cursorRow = 0
        cursorColumn = 0
        savedCursorRow = 0
        savedCursorColumn = 0
        parserState = ParserState.Ground
        csiBuffer.clear()
        oscBuffer.clear()
        pendingUtf8Bytes = byteArrayOf()
        alternateSnapshot = null
    }

    private fun processChar(char: Char) {
        when (parserState) {
            ParserState.Ground -> processGroundChar(char)
            ParserState.Escape -> processEscapeChar(char)
            ParserState.Csi -> processCsiChar(char)
            ParserState.Osc -> processOscChar(char)
            ParserState.OscEscape -> processOscEscapeChar(char)
        }
    }

    private fun processGroundChar(char: Char) {
        when {
            char == Null -> Unit
            char == '\r' -> cursorColumn = 0
            char == '\n' -> lineFeed()
            char == Escape -> parserState = ParserState.Escape
            char == '\b' -> cursorColumn = max(0, cursorColumn - 1)
            // Pads with spaces up to the next multiple of 8, overwriting cells: from column 5 it
            // writes 3 spaces, and from column 8 it writes a full 8.
            char == '\t' -> repeat(8 - (cursorColumn % 8)) { putPrintable(' ') }
            char == Bell -> Unit
            char == Delete -> Unit
            // Any remaining control char is dropped without effect.
            char.isISOControl() -> Unit
            else -> putPrintable(char)
        }
    }

    private fun processEscapeChar(char: Char) {
        when (char) {
            '[' -> {
                csiBuffer.clear()
                parserState = ParserState.Csi
            }
            ']' -> {
                oscBuffer.clear()
                parserState = ParserState.Osc
            }
            '7' -> {
                saveCursor()
                parserState = ParserState.Ground
            }
            '8' -> {
                restoreCursor()
                parserState = ParserState.Ground
            }
            'c' -> {
                clear()
                parserState = ParserState.Ground
            }
            // A repeated ESC keeps waiting for the char that follows it; any unknown char ends the
            // sequence and is itself discarded.
            Escape -> parserState = ParserState.Escape
            else -> parserState = ParserState.Ground
        }
    }

    private fun processCsiChar(char: Char) {
        // A char in '@'..'~' is the CSI final byte; everything before it, parameters and
        // intermediates alike, sits in csiBuffer.
        if (char in '@'..'~') {
            val raw = csiBuffer.toString()
            handleCsi(raw, char)
            csiBuffer.clear()
            parserState = ParserState.Ground
            return
        }
        // A sequence longer than 4096 chars is abandoned, and the chars after it are then treated
        // as plain text.
        if (csiBuffer.length < MaxControlSequenceLength) {
            csiBuffer.append(char)
        } else {
            csiBuffer.clear()
            parserState = ParserState.Ground
        }
    }

    /**
     * OSC content is collected but never interpreted; either BEL or ESC backslash ends it.
     */
    private fun processOscChar(char: Char) {
        if (char == Bell) {
            oscBuffer.clear()
            parserState = ParserState.Ground
            return
        }
        if (char == Escape) {
            parserState = ParserState.OscEscape
            return
        }
        if (oscBuffer.length < MaxControlSequenceLength) {
            oscBuffer.append(char)
        } else {
            oscBuffer.clear()
            parserState = ParserState.Ground
        }
    }

    private fun processOscEscapeChar(char: Char) {
        // ESC followed by anything other than backslash is not a terminator; the ESC is dropped
        // and the char is handled as OSC content.
        if (char == '\\') {
            oscBuffer.clear()
            parserState = ParserState.Ground
        } else {
            parserState = ParserState.Osc
            processOscChar(char)
        }
    }

    private fun handleCsi(raw: String, final: Char) {
        val privateMode = raw.startsWith("?")
        val params = parseCsiParameters(raw)
        // The default of 1 applies only when there are no parameters at all: "ESC[A" moves up one
        // row, while "ESC[0A" parses to 0 and does not move.
        val first = params.firstOrNull() ?: 1
        when (final) {
            'A' -> cursorRow = max(0, cursorRow - first)
            'B' -> cursorRow = min(rows - 1, cursorRow + first)
            'C' -> cursorColumn = min(columns - 1, cursorColumn + first)
            'D' -> cursorColumn = max(0, cursorColumn - first)
            'G' -> cursorColumn = (first - 1).coerceIn(0, columns - 1)
            'H', 'f' -> moveCursor((params.getOrNull(0) ?: 1) - 1, (params.getOrNull(1) ?: 1) - 1)
            'd' -> cursorRow = (first - 1).coerceIn(0, rows - 1)
            'J' -> eraseDisplay(params.firstOrNull() ?: 0)
            'K' -> eraseLine(params.firstOrNull() ?: 0)
            '@' -> insertCharacters(first)
            'X' -> eraseCharacters(first)
            'P' -> deleteCharacters(first)
            'L' -> insertLines(first)
            'M' -> deleteLines(first)
            'S' -> repeat(min(first.toLong(), rows.toLong() + maxScrollbackLines.coerceAtLeast(0)).toInt()) { scrollUp() }
            'T' -> repeat(first.coerceAtMost(rows)) { scrollDown() }
            's' -> saveCursor()
            'u' -> restoreCursor()
            'h' -> if (privateMode) setPrivateMode(params, enabled = true)
            'l' -> if (privateMode) setPrivateMode(params, enabled = false)
            else -> Unit
        }
    }

    private fun parseCsiParameters(raw: String): List<Int> {
        val clean = raw.trimStart('?', '>', '=', '<')
        if (clean.isBlank()) return emptyList()
        // Each ';' field keeps only its leading digits; empty, non-numeric or Int-overflowing
        // fields become 0, so "5;x" gives [5, 0] and "12:3" gives [12].
        return clean.split(';').map { part -> part.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
    }

    // Modes 47, 1047 and 1049 switch between the main and the alternate screen.
    private fun setPrivateMode(params: List<Int>, enabled: Boolean) {
        // Other private modes, such as cursor visibility, are ignored.
        if (params.none { it == 47 || it == 1047 || it == 1049 }) return
        if (enabled) {
            // Entering again while already on the alternate screen keeps the first snapshot, so
            // the main screen is not replaced by alternate content; the alternate screen is still
            // blanked.
            if (alternateSnapshot == null) {
                alternateSnapshot = Snapshot(
                    screen = screen.map { it.copyOf() },
                    cursorRow = cursorRow,
                    cursorColumn = cursorColumn,
                    savedCursorRow = savedCursorRow,
                    savedCursorColumn = savedCursorColumn,
                )
            }
            screen = MutableList(rows) { blankLine() }
            cursorRow = 0
            cursorColumn = 0
        } else {
            // The snapshot is fitted to the current size, since a resize may have happened
            // meanwhile: columns are cut or padded with spaces, and rows are padded or truncated.
            alternateSnapshot?.let { snapshot ->
                screen = snapshot.screen.map { old ->
                    CharArray(columns) { column -> old.getOrNull(column) ?: ' ' }
                }.toMutableList()
                while (screen.size < rows) screen.add(blankLine())
                if (screen.size > rows) screen = screen.take(rows).toMutableList()
                cursorRow = snapshot.cursorRow.coerceIn(0, rows - 1)
                cursorColumn = snapshot.cursorColumn.coerceIn(0, columns - 1)
                savedCursorRow = snapshot.savedCursorRow.coerceIn(0, rows - 1)
                savedCursorColumn = snapshot.savedCursorColumn.coerceIn(0, columns - 1)
            }
            alternateSnapshot = null
        }
    }

    private fun putPrintable(char: Char) {
        // Deferred wrap: a full row only wraps when another printable arrives, so text that ends
        // exactly at the edge does not create an empty line.
        if (cursorColumn >= columns) {
            cursorColumn = 0
            lineFeed()
        }
        screen[cursorRow][cursorColumn] = char
        cursorColumn += 1
    }

    /**
     * Only moves down; the column stays as it is, and '\r' is needed to return to column 0.
     */
    private fun lineFeed() {
        if (cursorRow >= rows - 1) {
            scrollUp()
        } else {
            cursorRow += 1
        }
    }

    private fun scrollUp() {
        if (alternateSnapshot == null) {
            // Only the main screen feeds scrollback; lines scrolled off the alternate screen are
            // discarded.
            pushScrollback(screen.first().concatToString().trimEnd())
        }
        screen.removeAt(0)
        screen.add(blankLine())
        cursorRow = min(cursorRow, rows - 1)
    }

    private fun scrollDown() {
        // The bottom row is lost, and nothing is taken back from scrollback.
        screen.add(0, blankLine())
        if (screen.size > rows) screen.removeAt(screen.lastIndex)
        // The cursor moves down with the text it was on, and stops at the last row.
        cursorRow = min(cursorRow + 1, rows - 1)
    }

    private fun moveCursor(row: Int, column: Int) {
        cursorRow = row.coerceIn(0, rows - 1)
        cursorColumn = column.coerceIn(0, columns - 1)
    }

    private fun saveCursor() {
        savedCursorRow = cursorRow
        savedCursorColumn = cursorColumn
    }

    private fun restoreCursor() {
        cursorRow = savedCursorRow.coerceIn(0, rows - 1)
        cursorColumn = savedCursorColumn.coerceIn(0, columns - 1)
    }

    /**
     * Mode 0 and any unknown value erase from the cursor to the end, 1 erases from the start
     * through the cursor cell, 2 erases everything, and 3 also empties scrollback.
     */
    private fun eraseDisplay(mode: Int) {
        when (mode) {
            1 -> {
                for (row in 0 until cursorRow) screen[row].fill(' ')
                screen[cursorRow].fill(' ', 0, min(columns, cursorColumn + 1))
            }
            2 -> screen.forEach { row -> row.fill(' ') }
            3 -> {
                scrollback.clear()
                screen.forEach { row -> row.fill(' ') }
            }
            else -> {
                screen[cursorRow].fill(' ', cursorColumn, columns)
                for (row in cursorRow + 1 until rows) screen[row].fill(' ')
            }
        }
    }

    private fun eraseLine(mode: Int) {
        when (mode) {
            1 -> screen[cursorRow].fill(' ', 0, min(columns, cursorColumn + 1))
            2 -> screen[cursorRow].fill(' ')
            else -> screen[cursorRow].fill(' ', cursorColumn, columns)
        }
    }

    private fun eraseCharacters(count: Int) {
        val end = min(columns, cursorColumn + count.coerceAtLeast(1))
        screen[cursorRow].fill(' ', cursorColumn, end)
    }

    /**
     * Shifts the tail right and drops what passes the edge: in "abcdef" with the cursor at 1,
     * inserting 2 gives "a  bcd".
     */
    private fun insertCharacters(count: Int) {
        val row = screen[cursorRow]
        val insert = count.coerceAtLeast(1).coerceAtMost(columns - cursorColumn)
        for (column in columns - 1 downTo cursorColumn + insert) {
            row[column] = row[column - insert]
        }
        row.fill(' ', cursorColumn, cursorColumn + insert)
    }

    /**
     * Shifts the tail left and blanks the end: in "abcdef" with the cursor at 1, deleting 2 gives
     * "adef  ".
     */
    private fun deleteCharacters(count: Int) {
        val row = screen[cursorRow]
        val delete = count.coerceAtLeast(1).coerceAtMost(columns - cursorColumn)
        for (column in cursorColumn until columns - delete) {
            row[column] = row[column + delete]
        }
        row.fill(' ', columns - delete, columns)
    }

    /**
     * Rows from the cursor down shift down, and rows pushed past the bottom are dropped without
     * going to scrollback.
     */
    private fun insertLines(count: Int) {
        val insert = count.coerceAtLeast(1).coerceAtMost(rows - cursorRow)
        repeat(insert) {
            screen.add(cursorRow, blankLine())
            screen.removeAt(screen.lastIndex)
        }
    }

    /**
     * Rows below the removed ones move up, and blank rows fill the bottom.
     */
    private fun deleteLines(count: Int) {
        val delete = count.coerceAtLeast(1).coerceAtMost(rows - cursorRow)
        repeat(delete) {
            screen.removeAt(cursorRow)
            screen.add(blankLine())
        }
    }

    private fun pushScrollback(line: String) {
        scrollback.add(line)
        // A limit of 0 or less keeps no lines at all.
        while (scrollback.size > maxScrollbackLines) scrollback.removeFirst()
    }

    /**
     * Built with the current columns, so it must be called only after columns already holds the
     * new width.
     */
    private fun blankLine(): CharArray = CharArray(columns) { ' ' }

    // Bytes of an incomplete trailing UTF-8 sequence are kept for the next feed.
    private fun decodeUtf8(bytes: ByteArray): String {
        val input = pendingUtf8Bytes + bytes
        val byteBuffer = ByteBuffer.wrap(input)
        // UTF-8 never yields more chars than bytes, so twice the byte count always fits the
        // output.
        val charBuffer = CharBuffer.allocate(input.size.coerceAtLeast(1) * 2)
        val decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
        // Passing false for end of input leaves an incomplete trailing sequence unread instead of
        // replacing it; malformed bytes become U+FFFD.
        decoder.decode(byteBuffer, charBuffer, false)
        pendingUtf8Bytes = if (byteBuffer.hasRemaining()) {
            ByteArray(byteBuffer.remaining()).also(byteBuffer::get)
        } else {
            byteArrayOf()
        }
        (charBuffer as Buffer).flip()
        return charBuffer.toString()
    }

    /**
     * Ground writes text; Escape follows an ESC; Csi and Osc collect sequence bodies; OscEscape
     * follows an ESC inside an OSC.
     */
    private enum class ParserState {
        Ground,
        Escape,
        Csi,
        Osc,
        OscEscape,
    }

    /**
     * Holds the main screen and both cursor positions while the alternate screen is active.
     */
    private data class Snapshot(
        val screen: List<CharArray>,
        val cursorRow: Int,
        val cursorColumn: Int,
        val savedCursorRow: Int,
        val savedCursorColumn: Int,
    )

    private companion object {
        const val Null = '\u0000'
        const val Bell = '\u0007'
        const val Escape = '\u001B'
        const val Delete = '\u007F'
        const val MaxControlSequenceLength = 4_096
        /**
         * Two columns is the smallest width allowed.
         */
        const val MinColumns = 2
        const val MinRows = 1
    }
}
