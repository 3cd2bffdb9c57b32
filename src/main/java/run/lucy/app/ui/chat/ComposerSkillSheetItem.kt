/*
 * Draws the skill card for one index of the sheet list, wires its click to onSkillSelected and
 * pads it horizontally by ComposerSheetHorizontalPadding.
 */
package run.lucy.app.ui.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class ComposerSkillSheetItem(
    private val items: List<Any?>,
    private val onSkillSelected: (ChatPromptSuggestionItem) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every item must be a ChatPromptSuggestionItem, because any other value throws a
        // ClassCastException here.
        val skill = items[index] as ChatPromptSuggestionItem
        PromptSkillCard(
            item = skill,
            onClick = { onSkillSelected(skill) },
            modifier = Modifier.padding(horizontal = ComposerSheetHorizontalPadding),
        )
    }
}
