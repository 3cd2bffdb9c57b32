package run.lucy.app.ui.chat

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

private val InputFontSize = 17.sp
private val ComposerStatusRadius = 16.dp
private const val ComposerStatusPlaceholderInterval = 3200L

@Composable
private fun ComposerStatusStrip(text: String, isError: Boolean) {
    Text(
        text = text,
        color = if (isError) Color(0xFF9A3412) else composerSecondaryText(),
        fontSize = 13.sp,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ComposerStatusRadius))
            .background(if (isError) Color(0xFFFFF7ED) else composerSecondaryControlFill())
            .border(
                1.dp,
                if (isError) Color(0xFFFDBA74) else composerSoftStroke(),
                RoundedCornerShape(ComposerStatusRadius),
            )
            .padding(horizontal = 12.dp, vertical = 9.dp)
            .semantics(mergeDescendants = false) {
                // Errors and plain status get different spoken prefixes, so screen readers tell
                // them apart.
                contentDescription = if (isError) "聊天输入错误：$text" else "聊天输入状态：$text"
            },
    )
}

@Composable
private fun RotatingComposerPlaceholderText(
    prompts: List<String>,
    fontSize: TextUnit = InputFontSize,
    emptyState: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Blank prompts are dropped and an empty result falls back to one default prompt, so the list
    // is never empty.
    val safePrompts = prompts.filter { it.isNotBlank() }.ifEmpty { listOf("问问 Lucy") }
    // Keyed on the filtered list, so a new prompt list recreates the index at 0 instead of
    // carrying over an index from the old list.
    var activeIndex by remember(safePrompts) { mutableIntStateOf(0) }

    LaunchedEffect(safePrompts) {
        activeIndex = 0
        // A single prompt, including the fallback, never rotates, so no timer loop runs.
        if (safePrompts.size <= 1) return@LaunchedEffect
        while (true) {
            delay(ComposerStatusPlaceholderInterval)
            // Wraps to the first prompt after the last, e.g. with 3 prompts the index goes 0, 1,
            // 2, 0 every 3.2 seconds. The loop ends only when the effect is cancelled by leaving
            // composition or by a new prompt list.
            activeIndex = (activeIndex + 1) % safePrompts.size
        }
    }

    // Clamped so a stale index can never read past the end of the current list during the frame
    // before the effect resets it.
    val activePrompt = safePrompts[activeIndex.coerceIn(0, safePrompts.lastIndex)]
    // Keyed on the prompt text, so two equal adjacent prompts produce no animation. The new text
    // slides up from below while the old one exits upward.
    AnimatedContent(
        targetState = activePrompt,
        modifier = modifier.fillMaxWidth(),
        transitionSpec = {
            (
                slideInVertically(tween(280)) { it } + fadeIn(tween(280))
                ) togetherWith (
                slideOutVertically(tween(280)) { -it } + fadeOut(tween(280))
                ) using SizeTransform(clip = false)
        },
        label = "chatComposerPlaceholderRotation",
    ) { prompt ->
        val fontSizeValue = fontSize.value
        // Fonts of 20sp or more get a 28sp line height whatever the empty state.
        val lineHeight = when {
            fontSizeValue >= 20f -> 28.sp
            emptyState -> 24.sp
            else -> 22.sp
        }
        Text(
            text = prompt,
            color = composerPlaceholderText(emptyState),
            fontSize = fontSize,
            fontWeight = FontWeight.Normal,
            lineHeight = lineHeight,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
