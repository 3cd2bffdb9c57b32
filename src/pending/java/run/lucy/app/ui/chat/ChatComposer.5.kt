package run.lucy.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

private val InlineControlSide = 36.dp
private val ComposerIconSize = 18.dp

// Round, tinted, clickable control that wraps a single composer icon and exposes its
// content description and button role to accessibility services.
@Composable
private fun ComposerIconButton(
    type: ComposerIconType,
    contentDescription: String,
    enabled: Boolean,
    onClick: () -> Unit,
    tint: Color = composerFusedIconForeground(),
    fill: Color = Color.Transparent,
    modifier: Modifier = Modifier,
) {
    // Order matters: clip comes before background and clickable, so the fill and the touch ripple
    // stay inside the circle. Disabled controls fade to 34% opacity and still take their full 36dp
    // slot.
    Box(
        modifier = modifier
            .size(InlineControlSide)
            .alpha(if (enabled) 1f else 0.34f)
            .clip(CircleShape)
            .background(fill)
            .clickable(enabled = enabled, onClick = onClick)
            .semantics {
                // The receiver is needed because the parameter shadows the semantics property of
                // the same name.
                this.contentDescription = contentDescription
                role = Role.Button
            },
        contentAlignment = Alignment.Center,
    ) {
        // The Plus glyph draws 2dp larger than the rest, at 20dp instead of 18dp, inside the same
        // 36dp box.
        ComposerMaterialIcon(
            type,
            InlineControlSide,
            if (type == ComposerIconType.Plus) ComposerIconSize + 2.dp else ComposerIconSize,
            2.dp,
            tint,
        )
    }
}
