package run.lucy.app.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

// Network speed metrics row: path, latency, upload and download, each shown as a
// single metric cell with a title above a value.
@Composable
private fun DeviceDetailSpeedMetricsRow(state: DeviceScreenState) {
    val result = state.networkSpeedResult
    // Placeholder shared by the three measured cells while no result exists; an in-progress test
    // takes priority over a recorded error, and either takes priority over the untested state.
    val emptyValue = if (state.networkSpeedTesting) "测试中" else if (state.networkSpeedError != null) "异常" else "待测试"
    // Equal weights split the row into four equal-width cells.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(8.dp, 6.dp, 8.dp)),
        verticalAlignment = Alignment.Top,
    ) {
        // Path falls back to the current transport label, so this cell never shows the
        // placeholder.
        DeviceDetailSpeedMetric("路径", result?.pathLabel ?: state.transportPathLabel, Modifier.weight(1f))
        DeviceDetailSpeedMetric(
            title = "延迟",
            value = result?.let { String.format(Locale.US, "%.0f", it.latencyMilliseconds) + " ms" } ?: emptyValue,
            modifier = Modifier.weight(1f),
        )
        DeviceDetailSpeedMetric(
            title = "上传",
            value = result?.let { String.format(Locale.US, "%.1f", it.uploadMegabitsPerSecond) + " Mbps" } ?: emptyValue,
            modifier = Modifier.weight(1f),
        )
        DeviceDetailSpeedMetric(
            title = "下载",
            value = result?.let { String.format(Locale.US, "%.1f", it.downloadMegabitsPerSecond) + " Mbps" } ?: emptyValue,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun DeviceDetailSpeedMetric(title: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(deviceSecondaryControlFill())
            .padding(
                horizontal = scaledDeviceLayoutSize(10.dp, 8.dp, 10.dp),
                vertical = scaledDeviceLayoutSize(8.dp, 7.dp, 8.dp),
            ),
        verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(3.dp, 2.dp, 3.dp)),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            color = deviceSecondaryText(),
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // Single line with ellipsis keeps long values from growing taller than neighbouring cells.
        Text(
            text = value,
            color = devicePrimaryText(),
            fontSize = deviceTokens.listCaptionSize,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
