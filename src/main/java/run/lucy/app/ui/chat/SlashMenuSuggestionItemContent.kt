/*
 * Renders the slash command row at an index, with a handler that passes that suggestion's command
 * to onSelect.
 */
package run.lucy.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class SlashMenuSuggestionItemContent(
    private val items: List<ChatSlashCommandSuggestion>,
    private val onSelect: (ChatSlashCommand) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val suggestion = items[i]
        // Reused across recompositions until the callback or suggestion changes.
        val select = remember(onSelect, suggestion) { SlashCommandSelectAction(onSelect, suggestion) }
        SlashCommandRow(suggestion, select)
    }
}
