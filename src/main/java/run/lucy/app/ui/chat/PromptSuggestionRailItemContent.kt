/*
 * Draws one prompt suggestion in a lazy rail, choosing the empty-state or follow-up card from the
 * fixed style, and passes that item to the selection callback on tap.
 */
package run.lucy.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class PromptSuggestionRailItemContent(
    private val items: List<ChatPromptSuggestionItem>,
    private val style: PromptSuggestionRailStyle,
    private val onPromptSelected: (ChatPromptSuggestionItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, or the lookup throws.
        val item = items[index]
        when (style) {
            PromptSuggestionRailStyle.EmptyState -> {
                // Remembered per callback and item, so recompositions reuse the same click lambda
                // until either changes.
                val onClick = remember(onPromptSelected, item) {
                    { onPromptSelected(item) }
                }
                EmptyPromptSuggestionCard(
                    item = item,
                    onClick = onClick,
                )
            }

            PromptSuggestionRailStyle.FollowUp -> {
                val onClick = remember(onPromptSelected, item) {
                    { onPromptSelected(item) }
                }
                FollowUpPromptSuggestionCard(
                    item = item,
                    onClick = onClick,
                )
            }
        }
    }
}
