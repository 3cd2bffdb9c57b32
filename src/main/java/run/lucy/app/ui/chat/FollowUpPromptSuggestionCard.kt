/*
 * Draws a compact one-line chip for a suggested next prompt. It uses the same icon lookup as the
 * empty-thread card but shows no subtitle. The chip grows with its title up to 260 dp and then
 * truncates, and taps go only to onClick.
 */
package run.lucy.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A follow-up chip shown under a finished reply: icon and title on one line. */
@Composable
internal fun FollowUpPromptSuggestionCard(
    item: ChatPromptSuggestionItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Sharing one shape keeps the fill and the outline on identical 16 dp corners.
    val shape = RoundedCornerShape(16.dp)
    // widthIn only caps the width, so a short title yields a narrow chip. Because clickable comes
    // before padding, the padded area is tappable too.
    Row(
        modifier = modifier
            .widthIn(max = 260.dp)
            .background(composerTertiaryControlFill(), shape)
            .border(1.dp, composerSoftStroke(), shape)
            .clickable(onClick = onClick)
            .testTag("chatFollowUpSuggestion")
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The tint is InputIcon in both themes, unlike the empty-state card, which switches tint
        // by theme.
        Icon(
            imageVector = promptSuggestionIcon(item.symbolName),
            contentDescription = null,
            tint = LucySurfaceColors.InputIcon,
            modifier = Modifier.size(16.dp),
        )
        // Past the 260 dp cap, minus the 24 dp of side padding, the 16 dp icon and the 6 dp gap,
        // the single-line title ends in an ellipsis.
        Text(
            text = item.title,
            color = LucySurfaceColors.PrimaryText,
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
