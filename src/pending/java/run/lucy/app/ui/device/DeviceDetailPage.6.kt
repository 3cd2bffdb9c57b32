package run.lucy.app.ui.device

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun DeviceDetailMetadataContent(state: DeviceScreenState) {
    DeviceDetailValueRow("设备类型", state.currentDeviceKindText ?: "设备", testTag = "deviceDetailKindRow")
    DeviceDetailDivider()

    DeviceDetailValueRow("绑定时间", state.claimedAtLabel ?: "未绑定", testTag = "deviceDetailClaimedAtRow")
    DeviceDetailDivider()

    // Without a last-seen time, the row falls back to the general device status text.
    DeviceDetailValueRow("最近在线", state.currentDeviceLastSeenText ?: state.deviceStatusText, testTag = "deviceDetailLastSeenRow")
    DeviceDetailDivider()

    // An empty capability list shows the placeholder text rather than a blank value. No divider
    // follows this row; the optional distribution row adds its own leading divider, so the list
    // never ends on a divider.
    DeviceDetailValueRow(
        "能力",
        state.currentDeviceCapabilities.takeIf { it.isNotEmpty() }?.joinToString("、") ?: "待同步",
        testTag = "deviceDetailCapabilitiesRow",
    )

    // The distribution row only appears when the runtime reports one.
    state.deviceInfo?.runtime?.distributionName?.let { distribution ->
        DeviceDetailDivider()
        DeviceDetailValueRow("发行版", distribution, testTag = "deviceDetailDistributionRow")
    }
}

@Composable
private fun DeviceDetailGroup(
    title: String,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = deviceHorizontalPadding),
        verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(8.dp, 7.dp, 9.dp)),
    ) {
        SectionTitle(title = title)
        DeviceGlassPanel(cornerRadius = 20.dp) {
            // Top arrangement adds no spacing, so rows and dividers stack flush inside the panel.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
            ) {
                content()
            }
        }
    }
}

/**
 * Same panel as DeviceDetailGroup without a title, with the horizontal padding on the panel
 * itself.
 */
@Composable
private fun DeviceDetailCard(
    content: @Composable () -> Unit,
) {
    DeviceGlassPanel(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = deviceHorizontalPadding),
        cornerRadius = 20.dp,
        content = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
            ) {
                content()
            }
        },
    )
}
