package run.lucy.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Used both for each row and for the menu height, so the two must change together or the last
 * visible row gets cut off.
 */
private val SlashMenuRowHeight = 48.dp
private val SkillChipHorizontalInset = 10.dp
private val SlashMenuRadius = 16.dp

/**
 * A pill showing the active skill with a button to clear it. Screen readers read the title from
 * the chip's own description.
 */
@Composable
private fun ComposerSkillChip(
  title: String,
  onClear: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // A fixed colour, not a theme colour. The background tints at 0.16 and 0.2 alpha are derived
  // from it, so all three stay in step.
  val skillColor = Color(red = 1f, green = 0.45f, blue = 0.78f)
  Row(
    modifier =
      modifier
        .height(32.dp)
        .clip(CircleShape)
        .background(skillColor.copy(alpha = 0.16f))
        .padding(
          start = SkillChipHorizontalInset,
          top = 0.dp,
          end = 6.dp,
          bottom = 0.dp,
        ).testTag("chatComposerSkillChip")
        .semantics { contentDescription = "当前技能：$title" },
    horizontalArrangement = Arrangement.spacedBy(6.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    SkillCubeIcon(skillColor)
    // With fill = false the chip only grows as wide as a short title needs. A long title shrinks
    // and ends in an ellipsis, so the remove button always stays visible.
    Text(
      text = title,
      modifier = Modifier.weight(1f, fill = false),
      color = skillColor,
      fontSize = 15.sp,
      fontWeight = FontWeight.Bold,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )
    // Only this 20dp circle clears the skill; tapping the rest of the chip does nothing.
    Box(
      modifier =
        Modifier
          .size(20.dp)
          .clip(CircleShape)
          .background(skillColor.copy(alpha = 0.2f))
          .clickable(
            onClick = onClear,
          ).testTag("chatComposerSkillRemoveButton")
          .semantics {
            contentDescription = "移除当前技能"
            role = Role.Button
          },
      contentAlignment = Alignment.Center,
    ) {
      ComposerMaterialIcon(ComposerIconType.Close, 20.dp, 9.dp, 2.dp, skillColor)
    }
  }
}

@Composable
private fun SkillCubeIcon(tint: Color) {
  // Decorative, so it has no description.
  Icon(
    imageVector = Icons.Outlined.Extension,
    contentDescription = null,
    modifier = Modifier.size(16.dp),
    tint = tint,
  )
}

/**
 * A list of slash commands; tapping a row passes that row's command to onSelect.
 */
@Composable
private fun SlashCommandMenu(
  suggestions: List<ChatSlashCommandSuggestion>,
  onSelect: (ChatSlashCommand) -> Unit,
  modifier: Modifier = Modifier,
) {
  // Height fits between one and five rows, plus the vertical content padding.
  val visibleRows = suggestions.size.coerceIn(1, 5)
  // For example, 3 suggestions give 48 * 3 + 8 = 152dp. Eight suggestions are capped at 248dp and
  // the rest scroll. An empty list still takes 56dp.
  LazyColumn(
    modifier =
      modifier
        .height(SlashMenuRowHeight * visibleRows + 8.dp)
        .clip(RoundedCornerShape(SlashMenuRadius))
        .background(composerSlashMenuFill())
        .border(0.8.dp, composerCardStroke(), RoundedCornerShape(SlashMenuRadius))
        .testTag("chatComposerSlashCommandMenu")
        .semantics { contentDescription = "命令菜单" },
    contentPadding = PaddingValues(vertical = 4.dp),
  ) {
    // LazyColumn needs each command key to be unique; a duplicate key throws at runtime.
    items(
      items = suggestions,
      key = { suggestion ->
        suggestion.command.key
      },
    ) { suggestion ->
      Row(
        modifier =
          Modifier
            .height(SlashMenuRowHeight)
            .fillMaxWidth()
            .clickable(
              onClickLabel = "选择 ${suggestion.command.title}",
              role = Role.Button,
              onClick = { onSelect(suggestion.command) },
            ).testTag(suggestion.command.testTag)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Icon(
          imageVector = Icons.Filled.AutoAwesome,
          contentDescription = null,
          modifier = Modifier.size(20.dp),
          tint = LucyColorPalette.AccentLavender,
        )
        Spacer(Modifier.width(12.dp))
        // The title and subtitle both have weight 1f, so they split the width left after the icon
        // and spacers equally, and each ends in an ellipsis on its own.
        Text(
          text = suggestion.command.title,
          modifier = Modifier.weight(1f),
          style = LucyThemedTypography.body,
          color = LucyColorPalette.NavySlate,
          fontWeight = FontWeight.Medium,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.width(12.dp))
        Text(
          text = suggestion.command.subtitle,
          modifier = Modifier.weight(1f),
          style = LucyThemedTypography.caption,
          color = LucyColorPalette.TextSecondary,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
    }
  }
}
