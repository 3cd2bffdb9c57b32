package run.lucy.app.ui.device

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Text and formatting helpers that the device detail page's sections use to turn device,
// network, runtime and updater state into display strings.

private fun deviceInfoPhaseText(state: DeviceScreenState): String =
    when (state.deviceInfoPhase) {
        DeviceInfoLoadPhase.Loading -> "刷新中"
        DeviceInfoLoadPhase.Failed -> "异常"
        DeviceInfoLoadPhase.Loaded -> "已检查"
        DeviceInfoLoadPhase.Idle -> "待检查"
    }

private fun resourceFallbackValue(state: DeviceScreenState): String =
    when (state.deviceInfoPhase) {
        DeviceInfoLoadPhase.Loading -> "刷新中"
        DeviceInfoLoadPhase.Failed -> "异常"
        DeviceInfoLoadPhase.Loaded -> "设备未提供"
        DeviceInfoLoadPhase.Idle -> "待检查"
    }

fun deviceThermalSourceText(
    thermal: DeviceThermalSnapshotState?,
    state: DeviceScreenState,
): String =
    thermal
        ?.source
        ?.trimmedNonEmpty()
        ?: runtimeEnvironmentFallbackValue(state)

/**
 * Input is trimmed first; empty or unknown labels show "未确认".
 */
fun deviceRealtimePathText(label: String): String =
    when (label.trim()) {
        "P2P" -> "P2P 直连"
        "P2P 直连" -> "P2P 直连"
        "Relay",
        "Relay 中继",
        "Relay 中转" -> "Relay 中转"
        else -> "未确认"
    }

fun deviceLanAddressText(
    network: DeviceNetworkSnapshotState?,
    state: DeviceScreenState,
): String =
    network
        ?.lanAddresses
        ?.mapNotNull { it.trimmedNonEmpty() }
        ?.takeIf { it.isNotEmpty() }
        ?.joinToString("、")
        ?: network?.message?.trimmedNonEmpty()
        ?: runtimeEnvironmentFallbackValue(state)

/**
 * Falls back from the reported default interface to the first non-loopback interface, then to the
 * snapshot message.
 */
fun deviceDefaultInterfaceText(
    network: DeviceNetworkSnapshotState?,
    state: DeviceScreenState,
): String =
    network
        ?.defaultInterface
        ?.trimmedNonEmpty()
        ?: network
            ?.interfaces
            ?.firstOrNull { !it.isLoopback }
            ?.name
            ?.trimmedNonEmpty()
        ?: network?.message?.trimmedNonEmpty()
        ?: runtimeEnvironmentFallbackValue(state)

fun deviceInterfaceAddressText(
    network: DeviceNetworkSnapshotState?,
    state: DeviceScreenState,
): String {
    // Only the first three non-loopback interfaces are taken before empty ones are dropped, so
    // fewer than three rows can appear. The default-route interface is marked with a trailing "*".
    val rows =
        network
            ?.interfaces
            ?.asSequence()
            ?.filterNot { it.isLoopback }
            ?.take(3)
            ?.mapNotNull { item ->
                val addresses = (item.ipv4Addresses + item.ipv6Addresses).mapNotNull { it.trimmedNonEmpty() }
                if (addresses.isEmpty()) {
                    return@mapNotNull null
                }
                val tag = if (item.isDefaultRoute) "${item.name}*" else item.name
                "$tag ${addresses.joinToString(", ")}"
            }?.toList()
            .orEmpty()
    return if (rows.isNotEmpty()) {
        rows.joinToString("；")
    } else {
        network?.message?.trimmedNonEmpty() ?: runtimeEnvironmentFallbackValue(state)
    }
}

/**
 * Unlike resourceFallbackValue, Idle also shows "设备未提供" instead of "待检查".
 */
private fun runtimeEnvironmentFallbackValue(state: DeviceScreenState): String =
    when (state.deviceInfoPhase) {
        DeviceInfoLoadPhase.Loading -> "刷新中"
        DeviceInfoLoadPhase.Failed -> "异常"
        DeviceInfoLoadPhase.Loaded -> "设备未提供"
        DeviceInfoLoadPhase.Idle -> "设备未提供"
    }

private fun String?.trimmedNonEmpty(): String? =
    this?.trim()?.takeIf { it.isNotEmpty() }

private fun formatUsedTotal(total: Long?, available: Long?): String {
    if (total == null || total <= 0L || available == null) {
        return "待检查"
    }
    // Available is clamped into 0..total so used is never negative or larger than total; e.g.
    // total 8 GiB with available reported as 10 GiB shows "0 B / 8.0 GB".
    val used = (total - available.coerceIn(0L, total))
    return "${formatBytes(used)} / ${formatBytes(total)}"
}

/**
 * KB is whole-number division, so 1_536 shows "1 KB", while 1_572_864 shows "1.5 MB". Locale.US
 * keeps a dot as the decimal mark.
 */
private fun formatBytes(bytes: Long): String {
    if (bytes < 1024L) {
        return "$bytes B"
    }
    if (bytes < 1024L * 1024L) {
        return "${bytes / 1024L} KB"
    }
    if (bytes < 1024L * 1024L * 1024L) {
        return String.format(Locale.US, "%.1f MB", bytes.toDouble() / (1024.0 * 1024.0))
    }
    return String.format(Locale.US, "%.1f GB", bytes.toDouble() / (1024.0 * 1024.0 * 1024.0))
}

/**
 * 90_061 s gives 1 day, 1 hour, 1 minute and shows "1天 1小时"; anything under 60 s still shows
 * "1分钟".
 */
private fun formatUptime(seconds: Long): String {
    val days = seconds / 86_400L
    val hours = (seconds % 86_400L) / 3_600L
    val minutes = (seconds % 3_600L) / 60L
    return when {
        days > 0L -> "${days}天 ${hours}小时"
        hours > 0L -> "${hours}小时 ${minutes}分钟"
        else -> "${minutes.coerceAtLeast(1L)}分钟"
    }
}

private fun updaterStatusText(updater: DeviceUpdaterSnapshotState?): String {
    // Status is matched case-insensitively; an unknown status is shown as received.
    val status = updater?.status ?: return "待检查"
    return when (status.lowercase(Locale.US)) {
        "up_to_date" -> "已是最新"
        "update_available" -> "有可用更新"
        "applying",
        "updating" -> "更新中"
        "checking" -> "检查中"
        "blocked_failed_release" ->
            updater.detail
                ?: "同一失败 OTA 已被阻断"
        "not_configured" -> updater.detail ?: "设备未配置 OTA"
        "image_managed" -> updater.detail ?: "容器镜像由外部更新"
        "check_failed" -> updater.detail ?: "检查更新失败"
        else -> status
    }
}

private fun imageManagedUpdateText(runtime: DeviceRuntimeSnapshotState?): String {
    val image = runtime?.distributionImage?.trim()?.takeIf { it.isNotEmpty() }
    val tag = runtime?.distributionImageTag?.trim()?.takeIf { it.isNotEmpty() }
    val platform = runtime?.distributionPlatform?.trim()?.takeIf { it.isNotEmpty() }
    val target = when {
        image != null && tag != null -> "$image:$tag"
        image != null -> image
        tag != null -> tag
        else -> "当前容器镜像"
    }
    val platformText = platform?.let { " · $it" } ?: ""
    return "$target$platformText。此设备通过 Docker/OCI 镜像更新，App 不会触发设备端 OTA。"
}

/**
 * Uses the device's default locale and time zone.
 */
private fun formatDeviceDetailTimestamp(milliseconds: Long): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(milliseconds))
