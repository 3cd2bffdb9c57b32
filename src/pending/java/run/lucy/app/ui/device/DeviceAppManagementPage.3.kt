package run.lucy.app.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// The row that opens an app's settings, with its icon, name, status text, state pill and chevron.
@Composable
private fun DeviceAppNavigationRow(
    state: DeviceAppRecordState,
    onClick: () -> Unit,
) {
    val stateColor = deviceAppStateColor(state.state)
    // Computed once because the pill uses it twice: solid for the text and at 12% alpha for the
    // fill behind it.
    val rowModifier = Modifier
        .fillMaxWidth()
        .clickable(onClick = onClick)
        .testTag("chatSettingsDeviceAppRow.${state.appId}")
        .semantics {
            // Screen readers hear only the name and the state title, joined by a full-width comma;
            // the health message is not announced.
            contentDescription = "${state.effectiveDisplayName}，${state.state.deviceAppStateTitle()}"
            this.role = Role.Button
        }
        .padding(
            horizontal = scaledDeviceLayoutSize(14.dp, 12.dp, 14.dp),
            vertical = scaledDeviceLayoutSize(11.dp, 10.dp, 12.dp),
        )

    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(12.dp, 10.dp, 12.dp)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(scaledDeviceIconSize(36.dp, 34.dp, 42.dp))
                .clip(RoundedCornerShape(11.dp))
                .background(deviceSecondaryControlFill()),
            contentAlignment = Alignment.Center,
        ) {
            DeviceIcon(
                kind = state.deviceAppIconKind(),
                color = devicePrimaryText(),
                size = scaledDeviceIconSize(18.dp, 16.dp, 21.dp),
                strokeWidth = 2.1.dp,
            )
        }
        // Weight 1 gives this column whatever width is left, so the pill and chevron keep their
        // full size and the long name truncates instead.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(3.dp, 2.dp, 3.dp)),
        ) {
            Text(
                text = state.effectiveDisplayName,
                color = devicePrimaryText(),
                fontSize = deviceTokens.listTextSize,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.MiddleEllipsis,
            )
            // Prefer a non-blank health message, otherwise show the state title.
            val status = state.health
                ?.message
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: state.state.deviceAppStateTitle()
            Text(
                text = status,
                color = deviceSecondaryText(),
                fontSize = deviceTokens.listCaptionSize,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The pill always shows the state title. When there is no health message, the status line
        // above shows the same title too.
        Text(
            text = state.state.deviceAppStateTitle(),
            modifier = Modifier
                .clip(CircleShape)
                .background(stateColor.copy(alpha = 0.12f))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            color = stateColor,
            fontSize = deviceTokens.listCaption2Size,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The chevron is drawn at 62% alpha of the secondary text colour.
        DeviceIcon(
            kind = DeviceIconKind.ChevronRight,
            color = deviceSecondaryText().copy(alpha = 0.62f),
            size = scaledDeviceIconSize(16.dp, 15.dp, 18.dp),
            strokeWidth = 2.2.dp,
        )
    }
}
