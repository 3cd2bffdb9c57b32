/*
 * Provides small Compose building blocks for a settings screen: one-line status texts for feedback
 * submission and a segmented picker for the chat Markdown render style. The picker holds no state
 * of its own. It draws one segment per ChatMarkdownRenderStyle entry, highlights the entry equal
 * to selectedStyle, and reports taps through onStyleSelect, so the caller must store the choice
 * and pass it back for the highlight to move. Colors come from shared theme getter functions, and
 * the three font weights below set the emphasis levels.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.ChatMarkdownRenderStyle

/**
 * Weight 600 marks status texts, while 500 and 400 separate the selected picker segment from
 * unselected ones.
 */
private val SettingsEmphasisTextWeight = FontWeight(600)
private val SettingsSelectedControlWeight = FontWeight(500)
private val SettingsUnselectedControlWeight = FontWeight(400)

/**
 * Shows a fixed prefix before the label and uses a color literal instead of a theme getter, so
 * this text keeps the same color whatever the theme.
 */
@Composable
private fun feedbackSubmittedText(label: String) {
    Text(
        text = "✓ 已提交：$label",
        color = Color(0xFF34C759),
        fontSize = 12.sp,
        fontWeight = SettingsEmphasisTextWeight,
    )
}

/**
 * When isError is true, the text gets a warning prefix and the destructive color. Otherwise the
 * text is shown unchanged in the secondary color.
 */
@Composable
private fun feedbackStatusText(isError: Boolean, text: String) {
    Text(
        text = if (isError) "⚠ $text" else text,
        color = if (isError) getDestructiveColor() else getSecondaryText(),
        fontSize = 12.sp,
        lineHeight = 16.sp,
        fontWeight = SettingsEmphasisTextWeight,
    )
}

@Composable
private fun MarkdownRenderStyleControl(
    selectedStyle: ChatMarkdownRenderStyle,
    onStyleSelect: (ChatMarkdownRenderStyle) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(getAppearanceMcpSurfaceContainerLow())
                    .padding(4.dp)
                    .testTag("chatSettingsMarkdownRenderStylePicker"),
            horizontalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            // Segments follow enum declaration order, so a new ChatMarkdownRenderStyle entry
            // appears here without other changes to the loop.
            ChatMarkdownRenderStyle.entries.forEach { style ->
                val selected = style == selectedStyle
                // weight(1f) gives every segment an equal share of the row after its 4dp inner
                // padding. With three entries, each segment takes a third. clickable comes before
                // the vertical padding, so the whole 8dp-padded height is tappable.
                Box(
                    modifier =
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(6.dp))
                            .shadow(
                                elevation = if (selected) 1.dp else 0.dp,
                                shape = RoundedCornerShape(6.dp),
                                ambientColor = getAppearanceMcpShadow(),
                                spotColor = getAppearanceMcpShadow(),
                            ).background(
                                if (selected) {
                                    getAppearanceMcpSelectedControl()
                                } else {
                                    Color.Transparent
                                },
                            ).clickable(
                                onClick = { onStyleSelect(style) },
                            ).padding(horizontal = 0.dp, vertical = 8.dp)
                            .testTag(
                                when (style) {
                                    // The when has no else branch, so adding an enum entry fails
                                    // to compile until it gets its own test tag here.
                                    ChatMarkdownRenderStyle.LucyChat -> "chatSettingsMarkdownStyleLucyChat"
                                    ChatMarkdownRenderStyle.Compact -> "chatSettingsMarkdownStyleCompact"
                                    ChatMarkdownRenderStyle.Document -> "chatSettingsMarkdownStyleDocument"
                                },
                            ),
                    contentAlignment = Alignment.Center,
                ) {
                    // One line without wrapping plus an ellipsis keeps a long title from making
                    // one segment taller than the others.
                    Text(
                        text = style.title,
                        color =
                            if (selected) {
                                getAppearanceMcpOnSurface()
                            } else {
                                getAppearanceMcpOnSurfaceVariant()
                            },
                        fontSize = 15.sp,
                        lineHeight = 22.sp,
                        fontWeight =
                            if (selected) {
                                SettingsSelectedControlWeight
                            } else {
                                SettingsUnselectedControlWeight
                            },
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // The description always belongs to the style the caller passed in, not to a tapped
        // segment the caller has not yet applied.
        Text(
            text = selectedStyle.subtitle,
            color = getAppearanceMcpOnSurfaceVariant(),
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
    }
}
