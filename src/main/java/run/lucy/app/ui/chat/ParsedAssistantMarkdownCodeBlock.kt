/*
 * Bundles an optional language, the code text, and a nextIndex integer as one value.
 */
package run.lucy.app.ui.chat

internal data class ParsedAssistantMarkdownCodeBlock(
    val language: String?,
    val code: String,
    val nextIndex: Int,
)
