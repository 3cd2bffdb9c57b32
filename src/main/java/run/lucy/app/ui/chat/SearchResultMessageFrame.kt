/*
 * Wraps a chat row in a rounded frame whose fill and outline colours animate when the row's state
 * changes. A search hit gets a translucent accent fill and a strong outline, and a scrubber target
 * gets only a fainter outline. Any other row is drawn transparent, so its frame is invisible but
 * still takes up its padding.
 */
package run.lucy.app.ui.chat

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import run.lucy.app.ui.isLucyDarkTheme

private val SearchResultFrameRadius = 18.dp

/**
 * Frames one chat row: a search hit gets a tinted background and outline, the row the timestamp
 * scrubber points at gets the outline alone.
 */
@Composable
internal fun SearchResultMessageFrame(
    highlighted: Boolean,
    timelineTarget: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The accent depends on the theme, and both the fill and the stroke are made from it by
    // changing only alpha.
    val accent = if (isLucyDarkTheme()) Color(0xFFFFD60A) else Color(0xFFFF9F0A)
    // animateColorAsState fades between the old and the new target, so a highlight fades in and
    // out instead of switching at once.
    val fill by animateColorAsState(
        targetValue = if (highlighted) accent.copy(alpha = 0.14f) else Color.Transparent,
        label = "searchResultFill",
    )
    // highlighted is checked first, so a row that is both a search hit and the timeline target
    // gets the 0.7 outline, not the 0.45 one.
    val stroke by animateColorAsState(
        targetValue = when {
            highlighted -> accent.copy(alpha = 0.7f)
            timelineTarget -> accent.copy(alpha = 0.45f)
            else -> Color.Transparent
        },
        label = "searchResultStroke",
    )
    val shape = RoundedCornerShape(SearchResultFrameRadius)
    // The outer padding sets the frame 8 dp by 4 dp apart from its neighbours, and the inner
    // padding keeps the content the same distance inside the outline. Together the content is 32
    // dp narrower than the row.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .background(fill, shape)
            .border(1.dp, stroke, shape)
            .padding(horizontal = 8.dp, vertical = 4.dp),
    ) {
        content()
    }
}
