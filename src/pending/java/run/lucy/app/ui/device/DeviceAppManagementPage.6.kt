package run.lucy.app.ui.device

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Uses the same outer framing, inner padding and spacing as the message panel and the app card, so
 * switching between loading, message and app states keeps edges aligned. Change these values
 * together.
 */
@Composable
private fun DeviceAppsLoadingPanel() {
    DeviceGlassPanel(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = deviceHorizontalPadding),
        18.dp,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(scaledDeviceLayoutSize(16.dp, 14.dp, 16.dp)),
            horizontalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(12.dp, 10.dp, 12.dp)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No progress value is passed, so Compose shows an indeterminate spinner.
            CircularProgressIndicator(color = deviceAccentColor)
            Text(
                text = DeviceAppsLoadingText,
                color = devicePrimaryText(),
                fontSize = deviceTokens.listTextSize,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Stacks an icon, a title and a message, all start-aligned, above a single action button.
 */
@Composable
private fun DeviceAppsMessagePanel(
    title: String,
    message: String,
    icon: DeviceIconKind,
    actionTitle: String,
    onAction: () -> Unit,
) {
    DeviceGlassPanel(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = deviceHorizontalPadding),
        18.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(scaledDeviceLayoutSize(16.dp, 14.dp, 16.dp)),
            verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(12.dp, 10.dp, 12.dp)),
            horizontalAlignment = Alignment.Start,
        ) {
            DeviceIcon(
                kind = icon,
                tint = devicePrimaryText(),
                size = scaledDeviceIconSize(24.dp, 22.dp, 26.dp),
                strokeWidth = 2.1.dp,
            )
            // The inner spacing is tighter than the outer spacing, so the title and message read
            // as one group, apart from the icon and the button.
            Column(
                verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(4.dp, 3.dp, 4.dp)),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = title,
                    color = devicePrimaryText(),
                    fontSize = deviceTokens.listTextSize,
                    fontWeight = FontWeight.SemiBold,
                )
                // The line height is a fixed 17.sp rather than derived from the caption size, so
                // wrapped messages keep the same line spacing.
                Text(
                    text = message,
                    color = deviceSecondaryText(),
                    fontSize = deviceTokens.listCaptionSize,
                    lineHeight = 17.sp,
                )
            }
            // The action is always offered as an enabled refresh-style button.
            DeviceAppOperationButton(
                actionTitle,
                DeviceIconKind.Refresh,
                false,
                false,
                false,
                true,
                Modifier.widthIn(min = 112.dp),
                onAction,
            )
        }
    }
}

@Composable
private fun DeviceAppCard(
    app: DeviceAppRecordState,
    remoteTerminalEnabled: Boolean,
    lifecycleState: DeviceAppLifecycleActionState,
    terminalCapabilityState: DeviceTerminalCapabilityActionState,
    hermesPrivilegeState: HermesPrivilegeActionState,
    canSetRemoteTerminalCapability: Boolean,
    terminalCapabilityUnavailableMessage: String?,
    onSetRemoteTerminalCapability: (Boolean) -> Unit,
    onSetHermesAllPermissions: (Boolean, String) -> Unit,
    onRunOperation: (DeviceAppOperationState) -> Unit,
) {
    DeviceGlassPanel(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = deviceHorizontalPadding),
        18.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(scaledDeviceLayoutSize(16.dp, 14.dp, 16.dp)),
            verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(12.dp, 10.dp, 12.dp)),
        ) {
            // The icon is always Refresh, whatever the label says. The button is tonal only for
            // the Refresh action. Enablement and the click handler come straight from
            // lifecycleState.
            DeviceLifecycleActionButton(
                label = deviceLifecycleActionLabelFor(lifecycleState.action),
                iconKind = DeviceIconKind.Refresh,
                primary = false,
                tonal = lifecycleState.action == DeviceLifecycleAction.Refresh,
                enabled = lifecycleState.enabled,
                onClick = lifecycleState.onRun,
            )
        }
    }
}
