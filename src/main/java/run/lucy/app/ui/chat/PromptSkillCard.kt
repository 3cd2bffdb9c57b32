/*
 * Lays out one full-width row of the composer's skill sheet: a boxed icon on the left, and a title
 * with an optional subtitle filling the rest. The file also defines the side padding constant
 * shared by the composer's sheets. Icons come from promptSuggestionIcon, so an unknown symbol name
 * shows the sparkles icon, and taps go only to onClick.
 */
package run.lucy.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Side padding of the rows in the composer's bottom sheets. */
internal val ComposerSheetHorizontalPadding = 16.dp

/** One skill row of the composer's skill sheet. */
@Composable
internal fun PromptSkillCard(
    item: ChatPromptSuggestionItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Unlike the suggestion cards, this row has no border and is set apart by its fill alone.
    // clickable comes before padding, so the whole padded row responds to taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(composerTertiaryControlFill(), RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .testTag("chatSkillCard")
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A 34 dp tile in a second fill frames the centred 18 dp icon, which leaves 8 dp on each
        // side.
        Box(
            modifier = Modifier.size(34.dp).background(composerSecondaryControlFill(), RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = promptSuggestionIcon(item.symbolName),
                contentDescription = null,
                tint = LucySurfaceColors.InputIcon,
                modifier = Modifier.size(18.dp),
            )
        }
        // weight(1f) gives the text column all the width left after the 34 dp tile and the 12 dp
        // gap. A long title therefore truncates instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.title,
                color = LucySurfaceColors.PrimaryText,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A null or blank subtitle is skipped entirely, so a title-only row stays one line
            // tall. Any other subtitle is shown in up to two lines.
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
}
