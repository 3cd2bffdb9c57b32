package run.lucy.app.ui.device

import android.Manifest
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.LucyBluetoothBindInfo
import run.lucy.app.LucyBluetoothDeviceInfo
import run.lucy.app.LucyBluetoothNetworkInterface
import run.lucy.app.LucyBluetoothNetworkStatus
import run.lucy.app.LucyBluetoothPeripheralSummary
import run.lucy.app.LucyBluetoothWiFiConfigStatus
import run.lucy.app.LucyBluetoothWiFiScanNetwork
import run.lucy.app.isDeviceOnlineForBinding
import java.util.Locale

/**
 * A null receiver gives false, because isBound == true fails and a null bindingStatus never equals
 * "bound". Either the boolean flag or a case-insensitive "bound" status is enough.
 */
internal fun LucyBluetoothBindInfo?.isAlreadyBoundForUi(): Boolean {
    return this?.isBound == true || this?.bindingStatus.equals("bound", ignoreCase = true)
}

/**
 * True if the bind info says "online" in any case, or if the separate network status counts as
 * online for binding. A null receiver still falls through to the status check.
 */
internal fun LucyBluetoothBindInfo?.isDeviceNetworkOnline(
    status: LucyBluetoothNetworkStatus?,
): Boolean {
    return this?.networkStatus.equals("online", ignoreCase = true) || status.isDeviceOnlineForBinding()
}

/**
 * Success is recognised only from the message text: after trimming, it must start with the fixed
 * success sentence. A null message gives false.
 */
internal fun nearbyBindingMessageIsSuccess(message: String?): Boolean {
    return message?.trim()?.startsWith("设备绑定成功。") == true
}

/**
 * Treats an error as transient when it contains, ignoring case, any of the listed English or
 * Chinese keywords for timeouts, disconnects, network trouble or retry-later. For example, "Read
 * Timeout" matches "timeout". Null or blank errors never allow a retry.
 */
internal fun nearbyBindingShouldAllowAutomaticRetry(errorMessage: String?): Boolean {
    val message = errorMessage?.trim().orEmpty()
    if (message.isBlank()) return false
    return listOf(
        "服务连接暂时不可用",
        "timeout",
        "timed out",
        "超时",
        "断开",
        "无法连接",
        "网络",
        "稍后重试",
    ).any { message.contains(it, ignoreCase = true) }
}

/**
 * Rewrites public-key read failures as registration failures, covering the wording both with and
 * without the full-width colon. Any other text passes through unchanged.
 */
internal fun normalizedNearbyBindInfoError(error: String): String {
    return error
        .replace("读取设备公钥失败：", "设备注册失败：")
        .replace("读取设备公钥失败", "设备注册失败")
}

internal fun currentBluetoothBindingIdentifiers(
    bindInfo: LucyBluetoothBindInfo?,
    deviceInfo: LucyBluetoothDeviceInfo?,
): List<String> {
    // Order sets matching priority: the bind info's cdi first, then its deviceID, then the device
    // info's deviceID. Blank values and duplicates are skipped, so a cdi equal to the deviceID
    // appears once. The list is empty when every value is absent.
    val identifiers = mutableListOf<String>()

    fun append(raw: String?) {
        val value = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return
        if (value !in identifiers) identifiers.add(value)
    }

    append(bindInfo?.cdi)
    append(bindInfo?.deviceID)
    append(deviceInfo?.deviceID)
    return identifiers
}

/**
 * Uses an exact, case-sensitive match of the trimmed identifier against the row's id, detailText
 * or cdi, ignoring blank row values. A blank identifier never matches.
 */
internal fun bluetoothBindingIdentifierMatchesAccountDevice(
    identifier: String,
    device: DeviceAccountRowState,
): Boolean {
    val value = identifier.trim().takeIf { it.isNotEmpty() } ?: return false
    val remoteValues = listOf(device.id, device.detailText, device.cdi)
        .mapNotNull { raw -> raw?.trim()?.takeIf { it.isNotEmpty() } }
    return remoteValues.any { it == value }
}

/**
 * Priority follows the identifier order, not the row order. For each identifier in turn, the first
 * matching row is taken, and the sequence stops at the first hit. Example: with identifiers [cdiA,
 * dev1] and rows [R1 matching dev1, R2 matching cdiA], the result is R2.
 */
internal fun List<DeviceAccountRowState>.matchedCurrentBluetoothDevice(
    identifiers: List<String>,
): DeviceAccountRowState? {
    return identifiers.asSequence()
        .mapNotNull { identifier ->
            firstOrNull { device ->
                bluetoothBindingIdentifierMatchesAccountDevice(identifier, device)
            }
        }
        .firstOrNull()
}

/**
 * Requires a non-blank currentDeviceId. It is claimed if that ID is itself one of the identifiers,
 * which are already trimmed. Otherwise it is claimed if any row flagged isCurrent matches any
 * identifier.
 */
internal fun currentBluetoothDeviceIsClaimed(
    state: DeviceScreenState,
    identifiers: List<String>,
): Boolean {
    val currentDeviceID = state.currentDeviceId?.trim()?.takeIf { it.isNotEmpty() } ?: return false
    if (currentDeviceID in identifiers) return true
    return state.accountDevices.any { device ->
        device.isCurrent && identifiers.any { identifier ->
            bluetoothBindingIdentifierMatchesAccountDevice(identifier, device)
        }
    }
}

/**
 * CephalonHermes has no type, so nearbyBindingUrl leaves device_type out for that target.
 */
internal val DeviceClaimTarget.defaultDeviceType: String?
    get() = when (this) {
        DeviceClaimTarget.LucyPi -> "lucy_pi5"
        DeviceClaimTarget.AiNpc -> "lucy_npc"
        DeviceClaimTarget.CephalonHermes -> null
    }

/**
 * Peripheral device IDs for a target start with this prefix followed by an underscore; null means
 * no filtering.
 */
internal val DeviceClaimTarget.bluetoothDeviceIDPrefix: String?
    get() = when (this) {
        DeviceClaimTarget.LucyPi -> "lp5"
        DeviceClaimTarget.AiNpc -> "npc"
        DeviceClaimTarget.CephalonHermes -> null
    }

internal fun List<LucyBluetoothPeripheralSummary>.visibleForBindingTarget(
    target: DeviceClaimTarget,
): List<LucyBluetoothPeripheralSummary> {
    // Keeps peripherals whose deviceID starts with the prefix and "_", for example "lp5_…" for
    // LucyPi. If nothing matches, the whole list is returned rather than an empty one.
    val prefix = target.bluetoothDeviceIDPrefix ?: return this
    val filtered = filter { it.deviceID?.startsWith("${prefix}_") == true }
    return filtered.ifEmpty { this }
}

internal fun nearbyBindingUrl(cdi: String?, userCenterBaseUrl: String, deviceType: String?): String {
    return Uri.Builder()
        .scheme("lucy")
        .authority("bind")
        .apply {
            appendQueryParameter("user_center_base_url", userCenterBaseUrl)
            cdi?.trim()?.takeIf { it.isNotEmpty() }?.let { appendQueryParameter("cdi", it) }
            deviceType?.trim()?.takeIf { it.isNotEmpty() }?.let {
                appendQueryParameter("device_type", it)
            }
        }
        .build()
        .toString()
}

@Composable
internal fun DeviceBluetoothNetworkStatusCard(status: LucyBluetoothNetworkStatus) {
    val title = bluetoothNetworkStatusTitle(status)
    // The first line shows the primary interface, or a no-address note. A Wi‑Fi line follows only
    // when its device name differs from the primary's, so a Wi‑Fi primary is not listed twice. The
    // last Wi‑Fi config result comes after that, one item per line.
    val body = buildString {
        status.primary?.let { append(bluetoothNetworkInterfaceLine(it, "主链路")) }
            ?: append("设备当前没有可用网络地址。")
        status.wifi?.takeIf { it.device != status.primary?.device }?.let { wifi ->
            append("\n").append(bluetoothNetworkInterfaceLine(wifi, "Wi‑Fi"))
        }
        status.lastWiFiConfig?.let { wifiConfig ->
            append("\n").append(bluetoothWiFiConfigStatusLine(wifiConfig))
        }
    }
    DeviceConnectivityGuidanceCard(title = title, detail = body)
}

// A titled note in the device panel style, used for the device's network state.
@Composable
internal fun DeviceConnectivityGuidanceCard(title: String, detail: String) {
    DeviceGlassPanel(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = title,
                color = devicePrimaryText(),
                fontSize = deviceTokens.listTextSize,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = detail,
                color = deviceSecondaryText(),
                fontSize = deviceTokens.listCaptionSize,
                lineHeight = 16.sp,
            )
        }
    }
}

// A one-line note where a list has nothing to show.
@Composable
internal fun DeviceConnectivityPlaceholderCard(text: String) {
    DeviceTextCard(text)
}

@Composable
internal fun DeviceBluetoothBindingResultCard(status: NearbyBindingResultStatus) {
    // The tone picks the accent color. The row uses that color at 8% alpha as its fill and 22%
    // alpha as its border.
    val accent = when (status.tone) {
        NearbyBindingResultTone.Info -> deviceAccent()
        NearbyBindingResultTone.Success -> deviceSuccess()
        NearbyBindingResultTone.Warning -> deviceWarning()
        NearbyBindingResultTone.Error -> deviceDestructive()
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(accent.copy(alpha = 0.08f))
            .border(width = 1.dp, color = accent.copy(alpha = 0.22f), shape = RoundedCornerShape(14.dp))
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The spinner and the icon share the same 20dp box, so the text column does not shift when
        // progress ends.
        Box(
            modifier = Modifier.size(20.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (status.showProgress) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                    color = accent,
                )
            } else {
                DeviceIcon(
                    status.icon,
                    accent,
                    20.dp,
                    2.dp,
                )
            }
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = status.title,
                color = devicePrimaryText(),
                fontSize = deviceTokens.listTextSize,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = status.detail,
                color = deviceSecondaryText(),
                fontSize = deviceTokens.listCaptionSize,
                lineHeight = 16.sp,
            )
        }
    }
}

@Composable
internal fun DeviceBluetoothWiFiScanList(
    networks: List<LucyBluetoothWiFiScanNetwork>,
    selectedSSID: String,
    hasScan: Boolean,
    connectedSSID: String? = null,
    onSelect: (LucyBluetoothWiFiScanNetwork) -> Unit,
) {
    // Nothing is drawn until a scan has happened. A finished scan with no results shows the
    // placeholder instead of an empty column.
    if (!hasScan) return
    if (networks.isEmpty()) {
        DeviceConnectivityPlaceholderCard("没有扫描到附近 Wi‑Fi。")
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A network counts as connected when it reports inUse, or when the trimmed connectedSSID
        // equals its ssid ignoring case. Rows stay clickable even when connected.
        networks.forEach { network ->
            val isConnected = network.inUse ||
                connectedSSID?.trim()?.equals(network.ssid, ignoreCase = true) == true
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(deviceSecondaryControlFill())
                    .clickable { onSelect(network) }
                    .padding(horizontal = 12.dp, vertical = 10.dp)
                    .semantics {
                        // Screen readers hear the SSID and signal percentage, and the whole row is
                        // announced as a button.
                        contentDescription =
                            "Wi‑Fi 网络：${network.ssid}；信号 ${network.signal}%"
                        role = Role.Button
                    },
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                DeviceIcon(
                    if (isConnected) DeviceIconKind.CheckCircle else DeviceIconKind.Wifi,
                    wifiScanSignalColor(network.signal),
                    20.dp,
                    2.dp,
                )
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        text = network.ssid,
                        color = devicePrimaryText(),
                        fontSize = deviceTokens.listTextSize,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Text(
                        text = wifiScanNetworkDetail(network, isConnected = isConnected),
                        color = deviceSecondaryText(),
                        fontSize = deviceTokens.listCaptionSize,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                // The label is chosen in priority order: connected, then selected (an exact,
                // case-sensitive SSID match), then the plain select prompt.
                Text(
                    text = when {
                        isConnected -> "已连接"
                        selectedSSID == network.ssid -> "已选择"
                        else -> "选择"
                    },
                    color = deviceSecondaryText(),
                    fontSize = deviceTokens.listCaptionSize,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Shows a connected title only when the primary interface reports online. The type is lowercased
 * with Locale.US so locale casing rules cannot change the match. Unknown types get a generic
 * title, and a null or offline primary reads as offline.
 */
internal fun bluetoothNetworkStatusTitle(status: LucyBluetoothNetworkStatus): String {
    val primary = status.primary
    if (primary?.isOnline() == true) {
        return when (primary.type.lowercase(Locale.US)) {
            "wifi" -> "Wi‑Fi 已连接"
            "ethernet" -> "有线网络已连接"
            else -> "设备网络已连接"
        }
    }
    return "设备网络离线"
}

internal fun bluetoothNetworkInterfaceLine(
    iface: LucyBluetoothNetworkInterface,
    prefix: String,
): String {
    // Prefers the first address containing a dot, which is IPv4 form, over others. An empty
    // address list drops the address part.
    val address = iface.addresses.firstOrNull { it.contains(".") } ?: iface.addresses.firstOrNull()
    val addressText = address?.let { " · $it" }.orEmpty()
    val ssidText = iface.connection?.trim()?.takeIf { it.isNotEmpty() }?.let { " · $it" }.orEmpty()
    return "$prefix：${iface.device} ${networkStateLabel(iface.state)}$ssidText$addressText"
}

internal fun networkStateLabel(state: String): String {
    // Order matters. "connected" is a prefix test, so "disconnected", which contains it, falls
    // through to the later checks. States that match none of the patterns are shown unchanged.
    return when {
        state.startsWith("connected", ignoreCase = true) -> "在线"
        state.contains("connecting", ignoreCase = true) -> "连接中"
        state.contains("disconnected", ignoreCase = true) -> "未连接"
        else -> state
    }
}

internal fun bluetoothWiFiConfigStatusLine(status: LucyBluetoothWiFiConfigStatus): String {
    val ssidText = status.ssid?.trim()?.takeIf { it.isNotEmpty() }?.let { " $it" }.orEmpty()
    // State names are matched exactly and case-sensitively. A failed state shows its message when
    // non-blank, and any unknown state is shown raw.
    return when (status.state) {
        "applying" -> "正在写入 Wi‑Fi$ssidText"
        "applied" -> "Wi‑Fi 已切换$ssidText。"
        "failed" -> status.message?.trim()?.takeIf { it.isNotEmpty() }?.let { "Wi‑Fi 配置失败：$it" }
            ?: "Wi‑Fi 配置失败。"
        else -> "Wi‑Fi 配网状态：${status.state}"
    }
}

internal fun lucyBluetoothWiFiSSIDValidationMessage(ssid: String): String? {
    // Counts UTF-8 bytes, not characters, because the SSID limit is in bytes. For example, 11
    // Chinese characters take 33 bytes and are rejected. The value is not trimmed, so spaces
    // count. Returns null when the SSID is valid.
    val byteCount = ssid.toByteArray(Charsets.UTF_8).size
    return when {
        byteCount == 0 -> "请输入 Wi‑Fi 名称。"
        byteCount > LUCY_BLUETOOTH_WIFI_SSID_MAX_BYTES -> "Wi‑Fi 名称长度无效，请输入 1 到 32 字节的 SSID。"
        else -> null
    }
}

internal fun wifiScanNetworkDetail(
    network: LucyBluetoothWiFiScanNetwork,
    isConnected: Boolean = network.inUse,
): String {
    // A blank or missing security value is shown as an open network. isConnected defaults to
    // inUse, but the scan list passes in its wider connected check.
    val security = network.security?.trim()?.takeIf { it.isNotEmpty() } ?: "开放网络"
    val connectedText = if (isConnected) " · 当前连接" else ""
    return "$security · 信号 ${network.signal}%$connectedText"
}

@Composable
internal fun wifiScanSignalColor(signal: Int): Color {
    // Takes a 0–100 percentage: 67 and above is success, 40–66 is warning, and anything lower is
    // destructive.
    return when {
        signal >= 67 -> deviceSuccess()
        signal >= 40 -> deviceWarning()
        else -> deviceDestructive()
    }
}

internal fun bluetoothScanPermissions(): Array<String> {
    // From Android 12 (API S), BLE scanning needs the runtime Bluetooth scan and connect
    // permissions. Earlier versions need fine location to get scan results.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
}

internal fun bluetoothConnectPermissions(): Array<String> {
    // Before API S there is no runtime connect permission to request, so the array is empty.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        emptyArray()
    }
}

internal fun bluetoothPermissionDeniedMessage(permissions: Array<String>): String {
    // Any Bluetooth permission in the array selects the Bluetooth wording. Otherwise, including
    // for an empty array, the location wording is used.
    val isBluetoothPermission = permissions.any {
        it == Manifest.permission.BLUETOOTH_SCAN || it == Manifest.permission.BLUETOOTH_CONNECT
    }
    return if (isBluetoothPermission) "没有蓝牙权限，无法扫描或连接附近 Lucy 设备。" else "没有位置权限，无法扫描附近蓝牙设备。"
}

internal fun resolveBluetoothDeviceDisplayName(
    deviceInfo: LucyBluetoothDeviceInfo,
    state: DeviceScreenState,
): String {
    // Uses the account's device title only when a device is bound and this peripheral's ID equals
    // currentDeviceId. A blank title falls back to the peripheral's own name.
    if (!state.hasBoundDevice || !deviceInfo.matchesClaimedDevice(state)) return deviceInfo.displayName
    return state.deviceTitle.trim().takeIf { it.isNotBlank() } ?: deviceInfo.displayName
}

internal fun LucyBluetoothDeviceInfo?.matchesClaimedDevice(
    state: DeviceScreenState,
): Boolean {
    // Both IDs are trimmed and must be non-empty, and the comparison is exact and case-sensitive.
    val peripheralDeviceID = this?.deviceID?.trim()?.takeIf { it.isNotEmpty() } ?: return false
    val currentDeviceID = state.currentDeviceId?.trim()?.takeIf { it.isNotEmpty() } ?: return false
    return peripheralDeviceID == currentDeviceID
}

internal fun resolveLocalDeviceDisplayName(
    deviceID: String,
    fallback: String,
    state: DeviceScreenState,
): String {
    // Unlike matchesClaimedDevice, this compares deviceID with currentDeviceId without trimming
    // either side.
    if (!state.hasBoundDevice || deviceID != state.currentDeviceId) return fallback
    return state.deviceTitle.trim().takeIf { it.isNotBlank() } ?: fallback
}

internal fun signalStrengthPercent(rssi: Int): Int {
    val minRssi = -90
    val maxRssi = -45
    // Maps -90..-45 dBm linearly onto 0..1 after clamping. Example: -60 gives (−60+90)/45 ≈ 0.667,
    // so 66%. Anything at or above -45 gives 100, and anything at or below -90 gives 0.
    val normalized = (rssi.coerceIn(minRssi, maxRssi) - minRssi).toFloat() / (maxRssi - minRssi).toFloat()
    return (normalized * 100).toInt().coerceIn(0, 100)
}

internal fun signalStrengthDescription(rssi: Int): String {
    // Thresholds are checked from strongest down, and the first match wins. For example, -70 fails
    // -67 but passes -80, so it is described as weak.
    return when {
        rssi >= -55 -> "信号很强"
        rssi >= -67 -> "信号良好"
        rssi >= -80 -> "信号较弱"
        else -> "信号很弱"
    }
}

@Composable
internal fun signalStrengthColor(rssi: Int): Color {
    // Uses coarser bands than signalStrengthDescription. Both "very strong" and "good" readings (≥
    // -67) are colored as success.
    return when {
        rssi >= -67 -> deviceSuccess()
        rssi >= -80 -> deviceWarning()
        else -> deviceDestructive()
    }
}

/**
 * The 802.11 SSID limit is 32 bytes, matching the range given in the validation message.
 */
private const val LUCY_BLUETOOTH_WIFI_SSID_MAX_BYTES = 32
