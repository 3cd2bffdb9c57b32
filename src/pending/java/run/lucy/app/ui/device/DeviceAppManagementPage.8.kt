package run.lucy.app.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Hermes privilege panel: grant counts, status line, sudo password field and
// the permission switch.
@Composable
private fun DeviceHermesPrivilegePanel(
    app: DeviceAppRecordState,
    actionState: HermesPrivilegeActionState,
    onSetHermesAllPermissions: (Boolean, String) -> Unit,
) {
    var password by remember { mutableStateOf("") }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Each count takes the larger of the stored grant review and the live status, so whichever
    // source has seen more grants wins. A null status counts as 0.
    val requiredCount = maxOf(
        app.grantReview.requiredGrants.size,
        actionState.status?.requiredGrants?.size ?: 0,
    )
    val approvedCount = maxOf(
        app.grantReview.approvedGrants.size,
        actionState.status?.approvedGrants?.size ?: 0,
    )
    // The floor of 1 keeps an app with no required grants from reading as enabled. For example,
    // 0/0 gives false and 3/3 gives true.
    val storedEnabled = approvedCount >= maxOf(requiredCount, 1)
    // Precedence is the pending target first, then the live status, then the stored counts. This
    // lets the switch show the requested state while an apply is in flight.
    val enabled = actionState.targetEnabled ?: actionState.status?.enabled ?: storedEnabled
    val isApplying = actionState.isApplying
    val statusText = hermesPrivilegeStatusText(actionState, enabled)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(deviceSecondaryControlFill())
            .testTag("chatSettingsHermesPrivilegePanel")
            .padding(
                horizontal = deviceTokens.listRowHorizontalPadding,
                vertical = scaledDeviceLayoutSize(12.dp, 10.dp, 12.dp),
            ),
        verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(10.dp, 8.dp, 10.dp)),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(12.dp, 10.dp, 12.dp)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(scaledDeviceIconSize(30.dp, 28.dp, 34.dp))
                    .clip(RoundedCornerShape(10.dp))
                    .background(deviceGroupedBackground()),
                contentAlignment = Alignment.Center,
            ) {
                DeviceIcon(
                    kind = DeviceIconKind.Shield,
                    tint = if (enabled) deviceSuccess() else deviceSecondaryText(),
                    size = scaledDeviceIconSize(16.dp, 15.dp, 18.dp),
                    strokeWidth = 2.1.dp,
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(3.dp, 2.dp, 3.dp)),
            ) {
                Text(
                    text = "Hermes 全权限",
                    color = devicePrimaryText(),
                    fontSize = deviceTokens.listTextSize,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = statusText,
                    color = when {
                        // Failed is checked first, so a failure shows in the destructive colour
                        // even when enabled is true.
                        actionState.phase == HermesPrivilegeActionPhase.Failed -> deviceDestructive()
                        enabled && !isApplying -> deviceSuccess()
                        else -> deviceSecondaryText()
                    },
                    fontSize = deviceTokens.listCaptionSize,
                    lineHeight = 17.sp,
                )
            }
            // While applying, the spinner replaces the switch, so a second toggle cannot start
            // before the current one ends.
            if (isApplying) {
                CircularProgressIndicator(
                    modifier = Modifier.size(scaledDeviceIconSize(18.dp, 16.dp, 20.dp)),
                    color = deviceAccent(),
                    strokeWidth = 2.dp,
                )
            } else {
                DeviceCompactSwitch(
                    checked = enabled,
                    onCheckedChange = remember(onSetHermesAllPermissions) {
                        { checked ->
                            errorMessage = null
                            onSetHermesAllPermissions(checked, password)
                        }
                    },
                    enabled = true,
                    width = deviceAdvancedSwitchWidth,
                    height = deviceAdvancedSwitchHeight,
                    thumbSize = deviceAdvancedSwitchThumbSize,
                )
            }
        }
        CustomModelField(
            label = "sudo 密码",
            value = password,
            placeholder = "输入设备 sudo 密码",
            onValueChange = remember {
                { text ->
                    password = text
                    // Editing the password clears any shown error.
                    errorMessage = null
                }
            },
            enabled = true,
            showPassword = !isApplying,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The denominator is never below the numerator, so 4 approved against 3 required shows
            // "4/4" rather than "4/3".
            Text(
                text = "$approvedCount/${maxOf(requiredCount, approvedCount)}",
                color = deviceSecondaryText(),
                fontSize = deviceTokens.listCaption2Size,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            errorMessage?.let { error ->
                Text(
                    text = error,
                    modifier = Modifier.weight(1f),
                    color = deviceDestructive(),
                    fontSize = deviceTokens.listCaption2Size,
                    lineHeight = 15.sp,
                )
            }
        }
    }
}
