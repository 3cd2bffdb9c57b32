/*
 * Bundles a list of table rows with a nextIndex integer as one value.
 */
package run.lucy.app.ui.chat

internal data class ParsedAssistantMarkdownTable(
    val rows: List<AssistantMarkdownTableRow>,
    val nextIndex: Int,
)
