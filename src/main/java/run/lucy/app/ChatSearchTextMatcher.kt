/*
 * Finds case-insensitive matches of a trimmed query in chat text, giving highlight ranges, a match
 * test and a short preview around the first hit.
 */
package run.lucy.app

import kotlin.ranges.IntRange

object ChatSearchTextMatcher {
    fun containsMatch(text: String, query: String): Boolean {
        return matchRanges(text = text, query = query).isNotEmpty()
    }

    fun matchRanges(text: String, query: String): List<IntRange> {
        val normalizedQuery = query.trim()
        if (text.isEmpty() || normalizedQuery.isEmpty()) {
            return emptyList()
        }

        val ranges = mutableListOf<IntRange>()
        var fromIndex = 0
        // Matches never overlap, because the search resumes after each one, e.g. "aaaa" with query
        // "aa" gives 0..1 and 2..3; maxOf guarantees forward progress.
        while (fromIndex <= text.length - normalizedQuery.length) {
            val matchIndex = text.indexOf(normalizedQuery, fromIndex, ignoreCase = true)
            if (matchIndex < 0) {
                break
            }
            val endExclusive = matchIndex + normalizedQuery.length
            ranges += matchIndex until endExclusive
            fromIndex = maxOf(endExclusive, matchIndex + 1)
        }
        return ranges
    }

    fun previewSnippet(text: String, query: String, contextLength: Int = 28): String? {
        val normalizedQuery = query.trim()
        if (normalizedQuery.isEmpty()) {
            return null
        }

        val normalizedText = text
            .replace('\n', ' ')
            .replace('\t', ' ')
            .trim()
        val firstRange = matchRanges(normalizedText, normalizedQuery).firstOrNull() ?: return null
        // Keeps contextLength characters on each side and adds ellipses where text is cut; a match
        // at 40..44 in 100 characters with 28 gives 12 until 73, with both ellipses.
        val start = maxOf(firstRange.first - contextLength, 0)
        val endExclusive = minOf(firstRange.last + 1 + contextLength, normalizedText.length)
        val prefix = if (start > 0) "……" else ""
        val suffix = if (endExclusive < normalizedText.length) "……" else ""
        return prefix + normalizedText.substring(start, endExclusive) + suffix
    }
}
