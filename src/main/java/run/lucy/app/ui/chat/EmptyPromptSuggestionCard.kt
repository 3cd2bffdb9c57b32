/*
 * Renders one tappable suggestion card for a chat thread that has no messages yet. It also holds
 * the symbol-name-to-icon lookup that the follow-up chip and the skill row call too.
 * promptSuggestionIcon lowercases the name before matching, so "Translate" and "translate" both
 * give the translate icon, while an empty or unknown name such as "rocket" gets the sparkles icon.
 * The card takes its colours from LucySurfaceColors and the composer fill and stroke helpers, and
 * reports taps only through onClick.
 */
package run.lucy.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Summarize
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.ui.isLucyDarkTheme

/** The icon a suggestion's symbolName names; unknown names get the sparkles icon. */
internal fun promptSuggestionIcon(symbolName: String): ImageVector = when (symbolName.lowercase()) {
    "edit" -> Icons.Outlined.Edit
    "lightbulb" -> Icons.Outlined.Lightbulb
    "memory" -> Icons.Outlined.Memory
    "schedule" -> Icons.Outlined.Schedule
    "summarize" -> Icons.Outlined.Summarize
    "translate" -> Icons.Outlined.Translate
    else -> Icons.Outlined.AutoAwesome
}

/** A suggestion card of the empty-thread rail: icon, title and subtitle. */
@Composable
internal fun EmptyPromptSuggestionCard(
    item: ChatPromptSuggestionItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One shape object serves both background and border, so the fill and the 1 dp outline follow
    // the same 18 dp corners.
    val shape = RoundedCornerShape(18.dp)
    // Modifier order matters here: padding comes after clickable, so the whole 156 dp card, its 14
    // dp inset included, is the touch target, and the test tag sits on that clickable node.
    Column(
        modifier = modifier
            .width(156.dp)
            .background(composerCardFill(emptyState = true), shape)
            .border(1.dp, composerSoftStroke(), shape)
            .clickable(onClick = onClick)
            .testTag("chatPromptSuggestion")
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The icon is decorative and has no content description. Its tint switches with the theme
        // instead of always using PrimaryText.
        Icon(
            imageVector = promptSuggestionIcon(item.symbolName),
            contentDescription = null,
            tint = if (isLucyDarkTheme()) LucySurfaceColors.InputIcon else LucySurfaceColors.PrimaryText,
            modifier = Modifier.size(20.dp),
        )
        // The card width is fixed, so a long title is cut to one line with an ellipsis.
        Text(
            text = item.title,
            color = LucySurfaceColors.PrimaryText,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A null, empty or whitespace-only subtitle adds no second Text at all, so the card gets
        // shorter rather than showing a blank line. Any other subtitle gets up to two lines.
        item.subtitle?.takeIf { it.isNotBlank() }?.let { subtitle ->
            Text(
                text = subtitle,
                color = LucySurfaceColors.TertiaryText,
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
