/*
 * Turns raw follow-up suggestions into at most three prompt chips that prefill the input. presets
 * normalizes and de-duplicates the list first, then displayText builds each chip's title and
 * subtitle. To do that it strips leading request phrases and picks a short punctuation-delimited
 * segment as the title. The template keeps the whole normalized suggestion.
 */
package run.lucy.app.ui.chat

internal object ChatFollowUpSuggestionFormatter {
    /**
     * Ids embed the index and the normalized text, which is already unique after de-duplication.
     */
    fun presets(suggestions: List<String>): List<ChatPromptSuggestionItem> =
        uniqueSuggestions(suggestions)
            .take(MAX_SUGGESTION_COUNT)
            .mapIndexed { index, suggestion ->
                val display = displayText(suggestion)
                ChatPromptSuggestionItem(
                    id = "follow-up-$index-$suggestion",
                    symbolName = "arrow_forward",
                    title = display.first,
                    subtitle = display.second,
                    template = suggestion,
                    behavior = ChatPromptSuggestionBehavior.Prefill,
                )
            }

    private fun displayText(suggestion: String): Pair<String, String> {
        val normalized = normalize(suggestion)
        val source = cleanDisplaySource(normalized)
        val segments = source.split(SEPARATORS).map { it.trim() }
        // The title is the first segment of 4 to 14 characters; if none qualifies, the whole
        // cleaned source is used and truncated.
        val title = segments.firstOrNull { it.length in 4..MAX_TITLE_LENGTH } ?: source
        val subtitle = source

        return title.truncated(MAX_TITLE_LENGTH) to subtitle.truncated(MAX_SUBTITLE_LENGTH)
    }

    /**
     * Compares normalized text, so inputs differing only in whitespace count as duplicates; the
     * first occurrence and its order are kept, and blank strings are dropped.
     */
    private fun uniqueSuggestions(suggestions: List<String>): List<String> {
        val seen = linkedSetOf<String>()
        return suggestions
            .asSequence()
            .map(::normalize)
            .filter { it.isNotEmpty() && seen.add(it) }
            .toList()
    }

    /**
     * Collapses each whitespace run into one space; leading whitespace leaves an empty first
     * piece, so the joined result still needs trim.
     */
    private fun normalize(text: String): String =
        text.split(Regex("\\s+")).joinToString(" ").trim()

    // Repeatedly strips leading request phrases; falls back to the input if nothing is left.
    private fun cleanDisplaySource(text: String): String {
        var cleaned = text.trim()
        while (true) {
            cleaned = cleaned.trim()
            // Combined phrases come before their own prefixes in the list, so the longer match
            // wins.
            val matchedPhrase = LEADING_PHRASES.firstOrNull { cleaned.startsWith(it) }
            if (matchedPhrase == null) {
                return cleaned.ifEmpty { text }
            }
            cleaned = cleaned.removePrefix(matchedPhrase).dropLeadingSeparators()
        }
    }

    private fun String.dropLeadingSeparators(): String {
        var index = 0
        // Skips whitespace and any punctuation in SEPARATORS, one character at a time.
        while (index < length && (this[index].isWhitespace() || SEPARATORS.matches(this[index].toString()))) {
            index += 1
        }
        return substring(index)
    }

    /**
     * Keeps the result within maxLength including the ellipsis: a 20-character title with limit 14
     * becomes 13 characters plus "…".
     */
    private fun String.truncated(maxLength: Int): String =
        if (length <= maxLength) this else take(maxLength - 1) + "…"

    private const val MAX_SUGGESTION_COUNT = 3
    private const val MAX_TITLE_LENGTH = 14
    private const val MAX_SUBTITLE_LENGTH = 28
    private val SEPARATORS = Regex("[，,。.!！？?：:；;、]")
    private val LEADING_PHRASES = listOf(
        "基于请给我",
        "把请给我",
        "请给我",
        "基于",
        "围绕",
        "针对",
        "请继续",
        "请帮我",
        "帮我",
        "请",
        "把",
        "将",
    )
}
