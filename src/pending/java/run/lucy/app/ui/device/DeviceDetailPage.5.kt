package run.lucy.app.ui.device

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun DeviceDetailNetworkSection(
    state: DeviceScreenState,
    onSpeedTestClick: () -> Unit,
) {
    DeviceDetailGroup("数据测速") {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = deviceTokens.listRowHorizontalPadding,
                    vertical = scaledDeviceLayoutSize(12.dp, minimum = 10.dp, maximum = 12.dp),
                ),
            horizontalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(10.dp, minimum = 8.dp, maximum = 10.dp)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text the width left beside the fixed-width button; longer text
            // is cut to one ellipsized line.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(4.dp, minimum = 3.dp, maximum = 4.dp)),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "数据测速",
                    color = devicePrimaryText(),
                    fontSize = deviceTokens.listTextSize,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    text = deviceDetailSpeedStatusText(state),
                    color = if (state.networkSpeedError == null) deviceSecondaryText() else deviceDestructive(),
                    fontSize = deviceTokens.listCaptionSize,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // Disabled while a test runs so a second one can't start, and its fixed 96.dp width
            // keeps the row from shifting when the label swaps between "测试" and "测试中".
            DeviceDetailActionButton(
                label = if (state.networkSpeedTesting) "测试中" else "测试",
                kind = DeviceIconKind.Speedometer,
                isFilled = false,
                enabled = !state.networkSpeedTesting,
                isLoading = state.networkSpeedTesting,
                testTag = "deviceDetailSpeedTestButton",
                modifier = Modifier.width(96.dp),
                onClick = onSpeedTestClick,
            )
        }
        DeviceDetailDivider()
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(deviceTokens.listRowHorizontalPadding),
            verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(10.dp, minimum = 8.dp, maximum = 10.dp)),
            horizontalAlignment = Alignment.Start,
        ) {
            DeviceDetailSpeedMetricsRow(state)
            // The inline error is drawn only for a non-null networkSpeedError; otherwise the
            // column holds just the metrics row.
            state.networkSpeedError?.let { error ->
                DeviceDetailInlineError(speedTestFailureText(error))
            }
        }
    }
}

@Composable
private fun DeviceDetailMetadataSection(state: DeviceScreenState) {
    DeviceDetailGroup("设备信息") {
        DeviceDetailMetadataSectionContent(state)
    }
}
