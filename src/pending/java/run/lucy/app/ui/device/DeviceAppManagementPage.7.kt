package run.lucy.app.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
private fun DeviceTerminalHelperSwitchRow(
    app: DeviceAppRecordState,
    remoteTerminalEnabled: Boolean,
    actionState: DeviceTerminalCapabilityActionState,
    enabled: Boolean,
    unavailableMessage: String?,
    onSetRemoteTerminalCapability: (Boolean) -> Unit,
) {
    val isLoading = actionState.loading
    // Blocks both the row tap and the switch while a request is pending, so a second toggle cannot
    // be sent mid-flight.
    val rowEnabled = enabled && !isLoading
    // Tapping the row requests the opposite of the current capability state.
    val targetEnabled = !remoteTerminalEnabled
    val pendingMessage = when {
        !isLoading -> null
        // While loading, the text follows the requested target rather than remoteTerminalEnabled.
        // A null target falls through to the "closing" wording.
        actionState.targetEnabled == true -> "正在开启远程终端能力"
        else -> "正在关闭远程终端能力"
    }
    // Status text priority: an in-flight request first, then the last error, then the last
    // success, and only then the state-derived hint. An error or success message therefore stays
    // until actionState clears it.
    val statusText = pendingMessage
        ?: actionState.errorMessage
        ?: actionState.successMessage
        ?: when {
            !enabled -> unavailableMessage ?: "当前设备暂时无法修改远程终端能力。"
            // The helper-not-running hints are checked before the plain on/off hints, so they take
            // precedence whenever the helper is stopped.
            !isTerminalHelperRunning(app) && remoteTerminalEnabled -> "能力已开启，但 Terminal Helper 未启动；启动应用后才可连接。"
            !isTerminalHelperRunning(app) -> "已关闭。开启后还需启动 Terminal Helper 才可连接。"
            remoteTerminalEnabled -> "已开启。关闭后远程终端会保持不可连接。"
            else -> "已关闭。开启后远程终端才可连接。"
        }
    // An unavailable device uses the destructive colour even without an error; a success message
    // keeps the secondary colour.
    val statusColor = if (actionState.errorMessage != null || !enabled) {
        deviceDestructive()
    } else {
        deviceSecondaryText()
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(deviceSecondaryControlFill())
            .clickable(enabled = rowEnabled, onClick = { onSetRemoteTerminalCapability(targetEnabled) })
            .testTag("chatSettingsTerminalHelperToggleRow")
            .semantics {
                val accessibilityLabel = "远程终端能力"
                contentDescription = accessibilityLabel
                role = Role.Switch
                if (!rowEnabled) {
                    disabled()
                }
            }
            .padding(
                horizontal = deviceTokens.listRowHorizontalPadding,
                vertical = scaledDeviceLayoutSize(12.dp, 10.dp, 12.dp),
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(12.dp, 10.dp, 12.dp)),
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(3.dp, 2.dp, 3.dp)),
        ) {
            Text(
                text = "远程终端能力",
                color = devicePrimaryText(),
                fontSize = deviceTokens.listTextSize,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = statusText,
                color = statusColor,
                fontSize = deviceTokens.listCaptionSize,
                lineHeight = 17.sp,
            )
        }
        // The spinner takes the switch's place while loading, so the switch is not shown during a
        // request.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(scaledDeviceIconSize(18.dp, 16.dp, 20.dp)),
                color = deviceAccent(),
                strokeWidth = 2.dp,
            )
        } else {
            // The switch passes its own new value, which equals targetEnabled used by the row tap.
            DeviceCompactSwitch(
                checked = remoteTerminalEnabled,
                onCheckedChange = { onSetRemoteTerminalCapability(it) },
                enabled = rowEnabled,
                width = deviceAdvancedSwitchWidth,
                height = deviceAdvancedSwitchHeight,
                thumbSize = deviceAdvancedSwitchThumbSize,
            )
        }
    }
}
