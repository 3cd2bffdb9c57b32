package run.lucy.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every suggestion row has this fixed height, so a long description cannot make one row taller
 * than the others.
 */
private val SlashMenuRowHeight = 48.dp

@Composable
private fun SlashCommandRow(suggestion: ChatSlashCommandSuggestion, onClick: () -> Unit) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(SlashMenuRowHeight)
                .clickable(onClick = onClick)
                .padding(horizontal = 10.dp)
                .semantics {
                    // The whole row is read as one button, so this label carries all three parts.
                    // A null argumentHint becomes an empty string, leaving two spaces between
                    // alias and description.
                    contentDescription =
                        "${suggestion.command.primaryAlias} " +
                        "${suggestion.command.argumentHint.orEmpty()} " +
                        suggestion.command.chineseDescription
                    role = Role.Button
                },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier =
                Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(composerTertiaryControlFill()),
            contentAlignment = Alignment.Center,
        ) {
            SlashTerminalIcon()
        }
        // Weight 1f lets this inner row fill the space beside the fixed 24dp icon badge. Without
        // it, the description's weight would have no bounded width to divide.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = suggestion.command.primaryAlias,
                color = composerPrimaryText(),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            // The matched alias is shown only when the user typed something other than the primary
            // alias, so a primary-alias match shows the name once.
            if (suggestion.matchedAlias != suggestion.command.primaryAlias) {
                Text(
                    text = suggestion.matchedAlias,
                    color = composerSecondaryText(),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
            suggestion.command.argumentHint?.let { hint ->
                Text(
                    text = hint,
                    color = composerTertiaryText(),
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                )
            }
            // This text alone takes the leftover width and ellipsizes. The alias and hint texts
            // keep their full width, so a long description is cut before they are.
            Text(
                text = suggestion.command.chineseDescription,
                modifier = Modifier.weight(1f),
                color = composerSecondaryText(),
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun SlashTerminalIcon() {
    // The contentDescription is null because the row's semantics already describe the command, so
    // the icon would only add noise to the announced label.
    Icon(
        imageVector = Icons.Outlined.Terminal,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = composerSecondaryText(),
    )
}
