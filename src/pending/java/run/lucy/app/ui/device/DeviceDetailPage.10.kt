package run.lucy.app.ui.device

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale

@Composable
private fun DeviceDetailErrorRow(message: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = deviceTokens.listRowHorizontalPadding,
                vertical = scaledDeviceLayoutSize(10.dp, 8.dp, 10.dp),
            ),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DeviceIcon(
            kind = DeviceIconKind.Warning,
            tint = deviceDestructive(),
            size = scaledDeviceIconSize(16.dp, 16.dp, 18.dp),
            strokeWidth = 2.dp,
        )
        Text(
            text = message,
            modifier = Modifier.weight(1f),
            color = deviceDestructive(),
            fontSize = deviceTokens.listCaptionSize,
        )
    }
}

@Composable
private fun DeviceDetailInlineError(message: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DeviceIcon(
            kind = DeviceIconKind.Warning,
            tint = deviceDestructive(),
            size = scaledDeviceIconSize(16.dp, 16.dp, 18.dp),
            strokeWidth = 2.dp,
        )
        Text(
            text = message,
            modifier = Modifier.weight(1f),
            color = deviceDestructive(),
            fontSize = deviceTokens.listCaptionSize,
        )
    }
}

@Composable
private fun DeviceDetailDivider() {
    DeviceDivider(deviceTokens.listRowHorizontalPadding)
}

private fun deviceDetailSummarySubtitle(state: DeviceScreenState): String {
    val parts = listOf(
        state.currentDeviceId,
        state.deviceStatusText.takeIf { it.isNotBlank() },
    ).filterNotNull()
    // Blank status text is dropped so no stray separator appears, e.g. "abc · 在线"; if both parts
    // are missing the joined string is empty and the status detail is shown instead.
    return parts.joinToString(" · ").ifBlank { state.deviceStatusDetail }
}

/**
 * Branch order matters: an active test hides any earlier error or result, and an error outranks a
 * stored result.
 */
private fun deviceDetailSpeedStatusText(state: DeviceScreenState): String = when {
    state.networkSpeedTesting -> "正在测试数据面链路"
    state.networkSpeedError != null -> speedTestFailureText(state.networkSpeedError)
    state.networkSpeedResult != null -> "最近一次测试完成"
    else -> "P2P / Relay 上传、下载、延迟"
}

private fun deviceProcessorText(hardware: DeviceHardwareSnapshotState?): String {
    val brand = hardware?.cpuBrand.trimmedNonEmpty()
    // Zero or negative core counts are omitted; with no brand either, the text is "待检查".
    val cores = hardware?.cpuCores?.takeIf { it > 0 }?.let { "$it 核" }
    return listOfNotNull(brand, cores).joinToString(" · ").ifBlank { "待检查" }
}

private fun deviceSystemVersionText(system: DeviceSystemSnapshotState?, state: DeviceScreenState): String {
    // A display version wins outright; kernel fields come next, then OS name and version, and only
    // if all are blank the resource fallback.
    system?.displayVersion?.trimmedNonEmpty()?.let { return it }
    val kernelName = system?.kernelName?.trimmedNonEmpty()
    val kernelRelease = system?.kernelRelease?.trimmedNonEmpty()
    return when {
        kernelName != null && kernelRelease != null -> "$kernelName $kernelRelease"
        kernelRelease != null -> kernelRelease
        kernelName != null -> kernelName
        else -> listOfNotNull(system?.osName?.trimmedNonEmpty(), system?.osVersion?.trimmedNonEmpty())
            .joinToString(" ")
            .ifBlank { resourceFallbackValue(state) }
    }
}

fun deviceTemperatureText(thermal: DeviceThermalSnapshotState?, state: DeviceScreenState): String {
    if (thermal == null) return runtimeEnvironmentFallbackValue(state)
    val celsius = thermal.temperatureCelsius
    // Readings that are not finite or outside a plausible range fall back to the message.
    if (celsius != null && celsius.isFinite() && celsius in -80.0..150.0) {
        // Locale.US keeps the decimal point a dot whatever the device locale; 36.46 renders as
        // "36.5 ℃".
        return String.format(Locale.US, "%.1f ℃", celsius)
    }
    return thermal.message.trimmedNonEmpty() ?: runtimeEnvironmentFallbackValue(state)
}

fun deviceThermalStatusText(thermal: DeviceThermalSnapshotState?, state: DeviceScreenState): String {
    // Status is trimmed and lowercased first, so " HOT " matches "hot". A null thermal or status
    // uses the fallback, while an unknown non-null status reads as not provided.
    return when (thermal?.status?.trim()?.lowercase(Locale.US)) {
        "hot" -> "过热"
        "warm" -> "偏热"
        "ok" -> "正常"
        "unavailable" -> thermal.message.trimmedNonEmpty() ?: runtimeEnvironmentFallbackValue(state)
        null -> runtimeEnvironmentFallbackValue(state)
        else -> "设备未提供"
    }
}
