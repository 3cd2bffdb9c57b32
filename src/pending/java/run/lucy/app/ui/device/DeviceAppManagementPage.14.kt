package run.lucy.app.ui.device

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Status colours and icons for app states and health, the timestamp formatter and the first-value lookup.

@Composable
private fun deviceAppStateColor(value: String): Color = when (value.trim().lowercase(Locale.US)) {
    "installed", "discovered" -> deviceAccent()
    "running" -> deviceSuccess()
    "failed" -> deviceDestructive()
    else -> deviceSecondaryText()
}

/**
 * Unrecognised values are shown as given, untrimmed.
 */
internal fun deviceAppHealthTitle(value: String): String = when (value.trim().lowercase(Locale.US)) {
    "healthy" -> "健康"
    "degraded" -> "异常"
    "stopped" -> "已停止"
    "unavailable" -> "不可用"
    "unknown" -> "未知"
    else -> value
}

private fun deviceAppHealthIcon(value: String): DeviceIconKind = when (value.trim().lowercase(Locale.US)) {
    "healthy" -> DeviceIconKind.CheckCircle
    "degraded" -> DeviceIconKind.Warning
    "unavailable" -> DeviceIconKind.Warning
    "stopped" -> DeviceIconKind.Pause
    else -> DeviceIconKind.Info
}

@Composable
private fun deviceAppHealthColor(value: String): Color = when (value.trim().lowercase(Locale.US)) {
    "healthy" -> deviceSuccess()
    "degraded", "unavailable" -> deviceDestructive()
    else -> deviceSecondaryText()
}

/**
 * Unlike the state and health lookups, operation is matched exactly, so case and surrounding
 * spaces matter.
 */
private fun DeviceAppOperationState.deviceIconKind(): DeviceIconKind = when (operation) {
    "discover" -> DeviceIconKind.Search
    "health_check" -> DeviceIconKind.CheckCircle
    "install" -> DeviceIconKind.Upload
    "upgrade" -> DeviceIconKind.Upload
    "uninstall" -> DeviceIconKind.Delete
    "start" -> DeviceIconKind.Play
    "stop" -> DeviceIconKind.Stop
    else -> DeviceIconKind.Settings
}

private fun formatDeviceAppTimestamp(value: Long): String {
    // Each call builds its own SimpleDateFormat, which is not thread-safe. Output uses the device
    // locale and time zone, with value read as epoch milliseconds.
    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    return formatter.format(Date(value))
}

/**
 * Keys are tried in order, and blank values are skipped. For example, {"a": " ", "b": " x "} with
 * keys "a", "b" gives "x". Returns null when no key has text.
 */
internal fun Map<String, String>.firstValue(vararg keys: String): String? = keys
    .asSequence()
    .mapNotNull { key -> this[key]?.trim()?.takeIf { value -> value.isNotEmpty() } }
    .firstOrNull()
