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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun DeviceAppsSummaryPanel(
    state: DeviceScreenState,
    onRefresh: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(scaledDeviceLayoutSize(14.dp, 12.dp, 14.dp)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(12.dp, 10.dp, 12.dp))
    ) {
        Box(
            modifier = Modifier
                .size(scaledDeviceIconSize(42.dp, 38.dp, 46.dp))
                .clip(RoundedCornerShape(12.dp))
                .background(deviceSecondaryControlFill()),
            contentAlignment = Alignment.Center
        ) {
            DeviceIcon(
                DeviceIconKind.Tray,
                devicePrimaryText(),
                scaledDeviceIconSize(22.dp, 20.dp, 24.dp),
                2.2f.dp
            )
        }
        // weight(1f) gives the text column whatever width is left, so the icon tile and refresh
        // button keep fixed sizes and long text is ellipsized.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(4.dp, 3.dp, 4.dp)),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "设备应用",
                color = devicePrimaryText(),
                fontSize = deviceTokens.listTextSize,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The status caption switches to the destructive colour only when the list phase is
            // Failed. It wraps to two lines before it is cut short.
            Text(
                text = deviceAppsSummaryText(state),
                color = if (state.deviceAppListState.phase == DeviceAppListPhase.Failed) {
                    deviceDestructive()
                } else {
                    deviceSecondaryText()
                },
                fontSize = deviceTokens.listCaptionSize,
                lineHeight = 17.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
        // Refresh button. Taps are ignored while the app list is loading, so a second refresh
        // cannot start until the first one finishes. The test tag lets UI tests find this button.
        Box(
            modifier = Modifier
                .size(scaledDeviceIconSize(34.dp, 30.dp, 38.dp))
                .clip(CircleShape)
                .clickable(
                    enabled = !state.deviceAppListState.isLoading,
                    onClick = onRefresh
                )
                .testTag("chatSettingsDeviceAppsRefreshButton")
                .semantics {
                    contentDescription = "刷新应用"
                    role = Role.Button
                    // The disabled semantics follow the same isLoading check as the clickable
                    // above, so accessibility services report the button as disabled exactly when
                    // taps are ignored.
                    if (state.deviceAppListState.isLoading) disabled()
                },
            contentAlignment = Alignment.Center
        ) {
            // While loading, the spinner takes the refresh icon's place at the same size, so the
            // round button keeps its footprint between states.
            if (state.deviceAppListState.isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(scaledDeviceIconSize(16.dp, 15.dp, 18.dp)),
                    color = deviceAccent(),
                    strokeWidth = 2.dp
                )
            } else {
                DeviceIcon(
                    DeviceIconKind.Refresh,
                    deviceAccent(),
                    scaledDeviceIconSize(16.dp, 15.dp, 18.dp),
                    2.2f.dp
                )
            }
        }
    }
}
