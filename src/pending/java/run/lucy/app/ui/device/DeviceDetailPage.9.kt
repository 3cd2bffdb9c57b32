package run.lucy.app.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// A rounded action button that shows a title next to an icon or a loading spinner,
// and handles its enabled state.
@Composable
private fun DeviceDetailActionButton(
    title: String,
    icon: DeviceIconKind,
    dark: Boolean,
    enabled: Boolean,
    loading: Boolean,
    testTag: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Disabled wins over dark. Dark inverts the scheme, with a primary-text fill and card-colored
    // content.
    val background = when {
        !enabled -> deviceDisabledFill()
        dark -> devicePrimaryText()
        else -> deviceSecondaryControlFill()
    }
    val content = when {
        !enabled -> deviceSecondaryText().copy(alpha = 0.55f)
        dark -> deviceCardFill()
        else -> devicePrimaryText()
    }
    // The border takes the fill color when dark or disabled, so it blends in; only the enabled
    // light variant shows a visible soft outline.
    val stroke = if (dark || !enabled) background else deviceSoftStroke()
    // Keyed on title, so the lambda is rebuilt only when the spoken label changes.
    val semantics: SemanticsPropertyReceiver.() -> Unit = remember(title) {
        {
            contentDescription = title
            role = Role.Button
        }
    }

    // Clip comes before background and clickable so the fill and ripple follow the rounded
    // corners; padding comes last so the whole pill stays clickable.
    Row(
        modifier = modifier
            .height(scaledDeviceLayoutSize(42.dp, 40.dp, 44.dp))
            .clip(RoundedCornerShape(14.dp))
            .background(background)
            .border(1.dp, stroke, RoundedCornerShape(14.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .testTag(testTag)
            .semantics(mergeDescendants = false, properties = semantics)
            .padding(horizontal = scaledDeviceLayoutSize(10.dp, 8.dp, 10.dp)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The spinner takes the icon's size so the row keeps its width; clicks still depend on
        // enabled alone.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(scaledDeviceIconSize(16.dp, 15.dp, 17.dp)),
                color = content,
                strokeWidth = 2.dp
            )
        } else {
            DeviceIcon(
                icon = icon,
                tint = content,
                size = scaledDeviceIconSize(16.dp, 15.dp, 17.dp),
                strokeWidth = 2.2.dp
            )
        }
        Spacer(Modifier.width(scaledDeviceLayoutSize(6.dp, 5.dp, 6.dp)))
        // One line with ellipsis keeps long titles within the fixed height.
        Text(
            text = title,
            color = content,
            fontSize = deviceTokens.primaryButtonTextSize,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
