/*
 * Data for one markdown table row: its cell texts and whether it is the header row.
 */
package run.lucy.app.ui.chat

internal data class AssistantMarkdownTableRow(
  val cells: List<String>,
  val isHeader: Boolean,
)
