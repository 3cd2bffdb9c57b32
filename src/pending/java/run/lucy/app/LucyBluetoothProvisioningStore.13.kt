package run.lucy.app

import android.bluetooth.le.ScanCallback
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private const val LUCY_BLUETOOTH_TAG = "LucyBluetoothProvisioning"
private const val LUCY_BLUETOOTH_WIFI_SSID_MAX_BYTES = 32

private fun LucyBluetoothPeripheralSummary.bindingFlowDescription(): String =
    "id=$id name=$name device_id=$deviceID rssi=$rssi connectable=$isConnectable"

private fun LucyBluetoothDeviceInfo.bindingFlowDescription(): String =
    "device_id=$deviceID display_name=$displayName supports_wifi_config=$supportsWiFiConfig supports_wifi_scan=$supportsWiFiScan supports_network_status=$supportsNetworkStatus supports_pairing_state=$supportsPairingState supports_pairing_command=$supportsPairingCommand supports_bind_info=$supportsBindInfo locally_bound=$locallyBound requires_wifi_recovery_authorization=$requiresWiFiRecoveryAuthorization has_wifi_recovery_authorization=$hasWiFiRecoveryAuthorization wifi_recovery_challenge_present=${!wifiRecoveryChallenge.isNullOrBlank()} wifi_recovery_challenge_expires_at_ms=$wifiRecoveryChallengeExpiresAtMs wifi_recovery_algorithm=$wifiRecoveryAlgorithm local_api_hint=$localAPIHint"

private fun LucyBluetoothBindInfo.bindingFlowDescription(): String =
    "network_status=$networkStatus is_bound=$isBound binding_status=$bindingStatus registration_status=$registrationStatus device_type=$deviceType cdi=$cdi device_id=$deviceID user_id=$userID bound_at_ms=$boundAtMs error=$error"

private fun LucyBluetoothNetworkStatus.bindingFlowDescription(): String =
    "overall=$overall updated_at_ms=$updatedAtMs primary=${primary?.bindingFlowDescription()} wifi=${wifi?.bindingFlowDescription()} ethernet=${ethernet?.bindingFlowDescription()} last_wifi_config=${lastWiFiConfig?.bindingFlowDescription()}"

private fun LucyBluetoothNetworkInterface.bindingFlowDescription(): String =
    "device=$device type=$type state=$state connection=$connection addresses=$addresses gateway=$gateway online=$isOnline"

private fun LucyBluetoothWiFiConfigStatus.bindingFlowDescription(): String =
    "state=$state ssid=$ssid started_at_ms=$startedAtMs updated_at_ms=$updatedAtMs completed_at_ms=$completedAtMs password_provided=$passwordProvided message=$message"

internal fun LucyBluetoothGattOperation.bindingFlowOperationDescription(): String =
    when (this) {
        is LucyBluetoothGattOperation.Write -> "write characteristic=${lucyBluetoothCharacteristicName(characteristic.uuid) ?: characteristic.uuid} payload_bytes=${payload.size}"
        is LucyBluetoothGattOperation.Read -> "read characteristic=${lucyBluetoothCharacteristicName(characteristic.uuid) ?: characteristic.uuid}"
        is LucyBluetoothGattOperation.EnableNotification -> "enable_notification characteristic=${lucyBluetoothCharacteristicName(characteristic.uuid) ?: characteristic.uuid} enabled=$enabled"
    }

internal fun lucyBluetoothCharacteristicName(uuid: UUID): String? =
    when (uuid) {
        LucyBluetoothGATTProfile.deviceInfoCharacteristicUUID -> "device_info"
        // These names are for operation descriptions and include the 0004 suffix and the
        // emergency_ prefix. The summary labels below use shorter names for the same UUIDs.
        LucyBluetoothGATTProfile.wifiConfigCharacteristicUUID -> "wifi_config(0004)"
        LucyBluetoothGATTProfile.pairingStateCharacteristicUUID -> "pairing_state"
        LucyBluetoothGATTProfile.pairingCommandCharacteristicUUID -> "pairing_command"
        LucyBluetoothGATTProfile.emergencyTerminalCommandCharacteristicUUID -> "emergency_terminal_command"
        LucyBluetoothGATTProfile.emergencyTerminalResultCharacteristicUUID -> "emergency_terminal_result"
        LucyBluetoothGATTProfile.networkStatusCharacteristicUUID -> "network_status"
        LucyBluetoothGATTProfile.bindInfoCharacteristicUUID -> "bind_info"
        LucyBluetoothGATTProfile.wifiScanCharacteristicUUID -> "wifi_scan"
        LucyBluetoothGATTProfile.wifiScanControlCharacteristicUUID -> "wifi_scan_control"
        LucyBluetoothGATTProfile.wifiScanStatusCharacteristicUUID -> "wifi_scan_status"
        else -> null
    }

fun lucyBluetoothProvisioningCharacteristicSummary(
    serviceCharacteristicCount: Int,
    discoveredCharacteristicNames: List<String>,
    hasWiFiConfigCharacteristic: Boolean,
): String {
    // An empty list shows "无" instead of an empty string after the colon.
    val names = discoveredCharacteristicNames.takeIf { it.isNotEmpty() }?.joinToString("、") ?: "无"
    val prefix = if (hasWiFiConfigCharacteristic) {
        "已发现 Wi‑Fi 配网写入口 0004"
    } else {
        "未发现 Wi‑Fi 配网写入口 0004"
    }
    return "$prefix；Lucy 服务特征数 $serviceCharacteristicCount，已识别：$names。"
}

fun lucyBluetoothWiFiProvisioningStatusMessage(
    hasActiveConnection: Boolean,
    provisioningServiceDiscoveryFinished: Boolean,
    hasLucyProvisioningService: Boolean,
    hasWiFiConfigCharacteristic: Boolean,
    deviceInfoSupportsWiFiConfig: Boolean?,
    discoveredCharacteristicNames: List<String>,
): String? {
    if (!hasActiveConnection) {
        return "先连接设备蓝牙，再发送 Wi‑Fi 配置。"
    }
    // This readiness check comes before the discovery-finished check, so a connection that already
    // has both the 0004 characteristic and device_info support reports ready even while discovery
    // is still running. The later branches only run once discovery has finished.
    if (hasWiFiConfigCharacteristic && deviceInfoSupportsWiFiConfig == true) {
        return "已读取 Wi‑Fi 配网写入口。"
    }
    if (!provisioningServiceDiscoveryFinished) {
        return "已连接设备，正在读取配网能力。"
    }
    if (!hasLucyProvisioningService) {
        return "已连接设备，但没有发现 Lucy Device Provisioning 服务。"
    }
    // This branch separates a device whose device_info explicitly denies Wi‑Fi config from one
    // whose device_info has not been read yet (null), which falls through to the next branch.
    if (hasWiFiConfigCharacteristic && deviceInfoSupportsWiFiConfig == false) {
        return "已发现 Wi‑Fi 配网特征 0004，但 device_info 未声明支持 Wi‑Fi 配网。请升级设备端配网服务后重试。"
    }
    if (hasWiFiConfigCharacteristic) {
        return "已发现 Wi‑Fi 配网特征 0004，正在读取 device_info 配网能力。"
    }
    if (discoveredCharacteristicNames.isEmpty()) {
        return "已发现 Lucy 服务，但没有识别到 iOS 蓝图里的配网特征。请重新连接设备或检查设备端 provisioning 服务。"
    }
    return "已发现 Lucy 服务，但本次没有发现 Wi‑Fi 配网特征 0004。已发现：${discoveredCharacteristicNames.joinToString("、")}。"
}

fun lucyBluetoothWiFiSSIDValidationMessage(ssid: String): String? {
    // The limit is counted in UTF‑8 bytes, not characters. Eleven CJK characters take 33 bytes and
    // are rejected, while 32 ASCII characters pass. An empty string gives 0 bytes and the "enter a
    // name" message.
    val byteCount = ssid.toByteArray(Charsets.UTF_8).size
    return when {
        byteCount == 0 -> "请输入 Wi‑Fi 名称。"
        byteCount > LUCY_BLUETOOTH_WIFI_SSID_MAX_BYTES -> "Wi‑Fi 名称长度无效，请输入 1 到 32 字节的 SSID。"
        else -> null
    }
}

/**
 * A missing or blank device_id or display_name throws inside runCatching, so the whole payload
 * decodes to null rather than a partial object. Malformed JSON does the same.
 */
fun decodeLucyBluetoothDeviceInfo(payload: String): LucyBluetoothDeviceInfo? =
    runCatching {
        val json = JSONObject(payload)
        // has_wifi_recovery_authorization defaults to the opposite of
        // requires_wifi_recovery_authorization. A device that needs no authorization counts as
        // already authorized, and one that needs it counts as unauthorized until it says
        // otherwise. wifi_recovery_proof_algorithm is read only when wifi_recovery_algorithm is
        // absent or blank.
        LucyBluetoothDeviceInfo(
            deviceID = json.requiredString("device_id"),
            displayName = json.requiredString("display_name"),
            supportsWiFiConfig = json.optBoolean("supports_wifi_config", false),
            supportsWiFiScan = json.optBoolean("supports_wifi_scan", false),
            supportsNetworkStatus = json.optBoolean("supports_network_status", false),
            supportsPairingState = json.optBoolean("supports_pairing_state", false),
            supportsPairingCommand = json.optBoolean("supports_pairing_command", false),
            supportsBindInfo = json.optBoolean("supports_bind_info", false),
            supportsEmergencyTerminal = json.optBoolean("supports_emergency_terminal", false),
            supportsShellTerminal = json.optBoolean("supports_shell_terminal", false),
            locallyBound = json.optBoolean("locally_bound", false),
            requiresWiFiRecoveryAuthorization = json.optBoolean("requires_wifi_recovery_authorization", false),
            hasWiFiRecoveryAuthorization = json.optBoolean(
                "has_wifi_recovery_authorization",
                !json.optBoolean("requires_wifi_recovery_authorization", false),
            ),
            wifiRecoveryChallenge = json.optStringOrNull("wifi_recovery_challenge"),
            wifiRecoveryChallengeExpiresAtMs = json.optLongOrNull("wifi_recovery_challenge_expires_at_ms"),
            wifiRecoveryAlgorithm = json.optStringOrNull("wifi_recovery_algorithm")
                ?: json.optStringOrNull("wifi_recovery_proof_algorithm"),
            localAPIHint = json.optStringOrNull("local_api_hint"),
        )
    }.getOrNull()

internal fun decodeDeviceInfo(payload: String): LucyBluetoothDeviceInfo? = decodeLucyBluetoothDeviceInfo(payload)

/**
 * Refresh keeps going only while no final answer has arrived. It stops once any of these holds: a
 * non-blank cdi, isBound, a binding_status of "bound" in any case, or a non-blank error. A null
 * bindInfo, meaning nothing decoded yet, always continues.
 */
fun lucyBluetoothShouldContinueBindInfoRefresh(bindInfo: LucyBluetoothBindInfo?): Boolean =
    bindInfo == null ||
        !(!bindInfo.cdi.isNullOrBlank() ||
            bindInfo.isBound ||
            bindInfo.bindingStatus.equals("bound", ignoreCase = true) ||
            !bindInfo.error.isNullOrBlank())

fun lucyBluetoothScanFailureMessage(errorCode: Int): String =
    when (errorCode) {
        ScanCallback.SCAN_FAILED_ALREADY_STARTED -> "蓝牙扫描已经在运行，请稍后再试。"
        ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> "蓝牙扫描注册失败，系统蓝牙栈暂时没有接受新的扫描请求。请稍后重试或重启手机蓝牙。"
        ScanCallback.SCAN_FAILED_INTERNAL_ERROR -> "蓝牙扫描内部错误，请稍后重试或重启手机蓝牙。"
        ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED -> "当前手机不支持此蓝牙扫描能力。"
        // This code has no named constant here, so it is matched by value. It keeps its own
        // message instead of the generic fallback.
        5 -> "蓝牙扫描硬件资源不足，请稍后重试或关闭其他蓝牙扫描应用。"
        else -> "蓝牙扫描失败(error=$errorCode)。"
    }

fun decodeLucyBluetoothPairingState(payload: String): LucyBluetoothPairingState? =
    runCatching { decodeLucyBluetoothPairingStateOrThrow(payload) }.getOrNull()

@Throws(JSONException::class)
fun decodeLucyBluetoothPairingStateOrThrow(payload: String): LucyBluetoothPairingState {
    val json = JSONObject(payload)
    // A latest_otp object missing its fields still yields an OTP, with an empty request id, an
    // empty code and an expiry of 0.
    return LucyBluetoothPairingState(
        connected = json.optBoolean("connected", false),
        latestOTP = json.optJSONObject("latest_otp")?.let { otp ->
            LucyBluetoothPairingOTP(
                requestID = otp.optStringOrNull("request_id").orEmpty(),
                otp = otp.optStringOrNull("otp").orEmpty(),
                expiresAtMs = otp.optLongOrNull("expires_at_ms") ?: 0L,
                issuedAtMs = otp.optLongOrNull("issued_at_ms"),
            )
        },
        bindInfo = json.optJSONObject("bind_info")?.let(::decodeLucyBluetoothBindInfoObject),
        lastSyncRequestID = json.optStringOrNull("last_sync_request_id"),
        updatedAtMs = json.optLongOrNull("updated_at_ms"),
    )
}

fun decodeLucyBluetoothBindInfo(payload: String): LucyBluetoothBindInfo? =
    runCatching {
        decodeLucyBluetoothBindInfoObject(JSONObject(payload))
    }.getOrNull()

/**
 * Wi‑Fi config support needs both the discovered characteristic and the device_info flag. Either
 * one alone is not enough.
 */
fun supportsBluetoothWiFiConfigFromProfile(
    discoveredCharacteristicUUIDs: Set<UUID>,
    deviceInfoSupportsWiFiConfig: Boolean,
): Boolean =
    LucyBluetoothGATTProfile.wifiConfigCharacteristicUUID in discoveredCharacteristicUUIDs &&
        deviceInfoSupportsWiFiConfig

/**
 * The same two-part rule applies to scanning, using the wifi_scan characteristic and its
 * device_info flag.
 */
fun supportsBluetoothWiFiScanFromProfile(
    discoveredCharacteristicUUIDs: Set<UUID>,
    deviceInfoSupportsWiFiScan: Boolean,
): Boolean =
    LucyBluetoothGATTProfile.wifiScanCharacteristicUUID in discoveredCharacteristicUUIDs &&
        deviceInfoSupportsWiFiScan

/**
 * The sorting is applied to the labels after mapping, so known names and truncated UUIDs are
 * interleaved alphabetically.
 */
fun bluetoothGattDiscoverySummary(discoveredCharacteristicUUIDs: Set<UUID>): String {
    // Unknown characteristics are shown by the first 8 characters of their UUID.
    val discovered = discoveredCharacteristicUUIDs
        .map { bluetoothCharacteristicLabel(it) ?: it.toString().take(8) }
        .sorted()
        .joinToString("、")
    val prefix = if (discovered.isEmpty()) "未发现 Lucy 特征" else "已发现：$discovered"
    // Only the Wi‑Fi config and scan characteristics are reported as missing. Other absent
    // characteristics do not appear in the summary.
    val missing = listOfNotNull(
        "wifi_config".takeIf { LucyBluetoothGATTProfile.wifiConfigCharacteristicUUID !in discoveredCharacteristicUUIDs },
        "wifi_scan".takeIf { LucyBluetoothGATTProfile.wifiScanCharacteristicUUID !in discoveredCharacteristicUUIDs },
        "wifi_scan_control".takeIf { LucyBluetoothGATTProfile.wifiScanControlCharacteristicUUID !in discoveredCharacteristicUUIDs },
        "wifi_scan_status".takeIf { LucyBluetoothGATTProfile.wifiScanStatusCharacteristicUUID !in discoveredCharacteristicUUIDs },
    )
    return if (missing.isEmpty()) {
        prefix
    } else {
        "$prefix；缺少：${missing.joinToString("、")}"
    }
}

private fun bluetoothCharacteristicLabel(uuid: UUID): String? =
    when (uuid) {
        LucyBluetoothGATTProfile.deviceInfoCharacteristicUUID -> "device_info"
        LucyBluetoothGATTProfile.wifiConfigCharacteristicUUID -> "wifi_config"
        LucyBluetoothGATTProfile.pairingStateCharacteristicUUID -> "pairing_state"
        LucyBluetoothGATTProfile.pairingCommandCharacteristicUUID -> "pairing_command"
        LucyBluetoothGATTProfile.emergencyTerminalCommandCharacteristicUUID -> "terminal_command"
        LucyBluetoothGATTProfile.emergencyTerminalResultCharacteristicUUID -> "terminal_result"
        LucyBluetoothGATTProfile.networkStatusCharacteristicUUID -> "network_status"
        LucyBluetoothGATTProfile.bindInfoCharacteristicUUID -> "bind_info"
        LucyBluetoothGATTProfile.wifiScanCharacteristicUUID -> "wifi_scan"
        LucyBluetoothGATTProfile.wifiScanControlCharacteristicUUID -> "wifi_scan_control"
        LucyBluetoothGATTProfile.wifiScanStatusCharacteristicUUID -> "wifi_scan_status"
        else -> null
    }

private fun decodeLucyBluetoothBindInfoObject(json: JSONObject): LucyBluetoothBindInfo {
    val cuk = json.optStringOrNull("cuk")
    val userID = json.optStringOrNull("user_id")
    val boundAtMs = json.optLongOrNull("bound_at_ms")
    val explicitlyBound = json.optBoolOrNull("bound")
    val bindingStatus = json.optStringOrNull("binding_status")
    // isBound is inferred from several signals, so a device that omits "bound" still counts as
    // bound. Any of these is enough: bound == true, binding_status "bound", a non-blank cuk or
    // user_id, or any bound_at_ms value, including 0.
    return LucyBluetoothBindInfo(
        networkStatus = json.optStringOrNull("network_status"),
        cuk = cuk,
        userID = userID,
        isBound = explicitlyBound == true ||
            bindingStatus.equals("bound", ignoreCase = true) ||
            !cuk.isNullOrBlank() ||
            !userID.isNullOrBlank() ||
            boundAtMs != null,
        boundAtMs = boundAtMs,
        cdi = json.optStringOrNull("cdi"),
        deviceID = json.optStringOrNull("device_id"),
        deviceType = json.optStringOrNull("device_type"),
        registrationStatus = json.optStringOrNull("registration_status"),
        bindingStatus = bindingStatus,
        error = json.optStringOrNull("error"),
    )
}

fun decodeLucyBluetoothNetworkStatus(payload: String): LucyBluetoothNetworkStatus? =
    runCatching {
        val json = JSONObject(payload)
        // The overall field defaults to an empty string, and a missing interfaces array gives an
        // empty list, so callers need not check for null on either.
        LucyBluetoothNetworkStatus(
            updatedAtMs = json.optLongOrNull("updated_at_ms"),
            overall = json.optStringOrNull("overall").orEmpty(),
            primary = json.optJSONObject("primary")?.let(::decodeBluetoothNetworkInterface),
            ethernet = json.optJSONObject("ethernet")?.let(::decodeBluetoothNetworkInterface),
            wifi = json.optJSONObject("wifi")?.let(::decodeBluetoothNetworkInterface),
            interfaces = json.optJSONArray("interfaces").toBluetoothNetworkInterfaces(),
            lastWiFiConfig = json.optJSONObject("last_wifi_config")?.let(::decodeBluetoothWiFiConfigStatus),
        )
    }.getOrNull()

private fun decodeBluetoothNetworkInterface(json: JSONObject): LucyBluetoothNetworkInterface =
    LucyBluetoothNetworkInterface(
        device = json.optStringOrNull("device").orEmpty(),
        type = json.optStringOrNull("type").orEmpty(),
        state = json.optStringOrNull("state").orEmpty(),
        connection = json.optStringOrNull("connection"),
        addresses = json.optJSONArray("addresses").toBluetoothStringList(),
        gateway = json.optStringOrNull("gateway"),
    )

private fun decodeBluetoothWiFiConfigStatus(json: JSONObject): LucyBluetoothWiFiConfigStatus =
    LucyBluetoothWiFiConfigStatus(
        state = json.optStringOrNull("state").orEmpty(),
        ssid = json.optStringOrNull("ssid"),
        startedAtMs = json.optLongOrNull("started_at_ms"),
        updatedAtMs = json.optLongOrNull("updated_at_ms"),
        completedAtMs = json.optLongOrNull("completed_at_ms"),
        passwordProvided = json.optBoolOrNull("password_provided"),
        message = json.optStringOrNull("message"),
    )

fun decodeLucyBluetoothWiFiScan(payload: String): LucyBluetoothWiFiScan? =
    runCatching {
        val json = JSONObject(payload)
        val networks = json.optJSONArray("networks").toBluetoothWiFiScanNetworks()
        val cursor = json.optIntOrNull("cursor") ?: 0
        // When the device omits paging fields, they are derived from this page. For example,
        // cursor 20 with 5 networks gives nextCursor 25, and total falls back to the page size.
        // hasMore defaults to false, so a payload with no paging data is treated as the last page.
        LucyBluetoothWiFiScan(
            scanID = json.optStringOrNull("scan_id"),
            updatedAtMs = json.optLongOrNull("updated_at_ms"),
            source = json.optStringOrNull("source"),
            cursor = cursor,
            nextCursor = json.optIntOrNull("next_cursor") ?: (cursor + networks.size),
            hasMore = json.optBoolOrNull("has_more") ?: false,
            total = json.optIntOrNull("total") ?: networks.size,
            networks = networks,
        )
    }.getOrNull()

fun decodeLucyBluetoothWiFiScanStatus(payload: String): LucyBluetoothWiFiScanStatus? =
    runCatching {
        var json = JSONObject(payload)
        LucyBluetoothWiFiScanStatus(
            status = json.optStringOrNull("status").orEmpty(),
            scanID = json.optStringOrNull("scan_id"),
            updatedAtMs = json.optLongOrNull("updated_at_ms"),
            startedAtMs = json.optLongOrNull("started_at_ms"),
            source = json.optStringOrNull("source"),
            total = json.optIntOrNull("total") ?: 0,
            nextRefreshAllowedAtMs = json.optLongOrNull("next_refresh_allowed_at_ms"),
            error = json.optStringOrNull("error"),
        )
    }.getOrNull()

internal fun decodeEmergencyTerminalResult(payload: String): LucyBluetoothEmergencyTerminalResult? =
    runCatching {
        val json = JSONObject(payload)
        // A payload without "ok" is not treated as a result, so null is returned instead of an
        // object with ok = false.
        if (!json.has("ok")) {
            return@runCatching null
        }
        LucyBluetoothEmergencyTerminalResult(
            ok = json.optBoolean("ok", false),
            requestID = json.optStringOrNull("request_id"),
            command = json.optStringOrNull("command"),
            startedAtMs = json.optLongOrNull("started_at_ms"),
            completedAtMs = json.optLongOrNull("completed_at_ms"),
            durationMs = json.optIntOrNull("duration_ms"),
            exitCode = json.optIntOrNull("exit_code"),
            stdout = json.optStringOrNull("stdout"),
            stderr = json.optStringOrNull("stderr"),
            message = json.optStringOrNull("message"),
            ownerConfigured = json.optBoolOrNull("owner_configured"),
            ownerID = json.optStringOrNull("owner_id"),
            challenge = json.optStringOrNull("challenge"),
            shellCommand = json.optStringOrNull("shell_command"),
        )
    }.getOrNull()

internal fun decodeEmergencyTerminalResultChunk(payload: String): EmergencyTerminalResultChunk? =
    runCatching {
        val json = JSONObject(payload)
        // A chunk needs a type "t", data "d", request id "id" and sequence "s". Any missing field,
        // or "d" that is not valid Base64, makes the decoder return null. "e" marks the final
        // chunk and defaults to false.
        val type = json.optStringOrNull("t") ?: return@runCatching null
        val encodedData = json.requiredString("d")
        val requestID = json.requiredString("id")
        val seq = json.optIntOrNull("s") ?: return@runCatching null
        val isLast = json.optBoolean("e", false)
        val data = Base64.getDecoder().decode(encodedData)
        EmergencyTerminalResultChunk(
            type = type,
            requestID = requestID,
            seq = seq,
            isLast = isLast,
            data = data,
        )
    }.getOrNull()

/**
 * Blank values count as missing. The thrown exception is caught by the runCatching in each caller
 * and becomes a null result.
 */
private fun JSONObject.requiredString(key: String): String =
    optStringOrNull(key)?.takeIf(String::isNotBlank)
        ?: throw IllegalArgumentException("missing $key")

private fun JSONObject.optStringOrNull(key: String): String? {
    if (!has(key) || isNull(key)) return null
    // Values are trimmed, and whitespace-only strings become null, so callers never see "" from
    // this helper. Non-string values come back as their string form.
    return optString(key, "").trim().takeIf(String::isNotEmpty)
}

private fun JSONObject.optLongOrNull(key: String): Long? {
    if (!has(key) || isNull(key)) return null
    // A present value of the wrong type yields null for this one field instead of failing the
    // whole decode.
    return runCatching { getLong(key) }.getOrNull()
}

private fun JSONObject.optIntOrNull(key: String): Int? {
    if (!has(key) || isNull(key)) return null
    return runCatching { getInt(key) }.getOrNull()
}

private fun JSONObject.optBoolOrNull(key: String): Boolean? {
    if (!has(key) || isNull(key)) return null
    return runCatching { getBoolean(key) }.getOrNull()
}

private fun JSONArray?.toBluetoothStringList(): List<String> {
    val raw = this ?: return emptyList()
    return buildList {
        for (index in 0 until raw.length()) {
            // Non-string entries are kept in their string form, and blank entries are dropped.
            raw.opt(index)?.toString()?.trim()?.takeIf(String::isNotEmpty)?.let(::add)
        }
    }
}

private fun JSONArray?.toBluetoothNetworkInterfaces(): List<LucyBluetoothNetworkInterface> {
    val raw = this ?: return emptyList()
    return buildList {
        for (index in 0 until raw.length()) {
            raw.optJSONObject(index)?.let(::decodeBluetoothNetworkInterface)?.let(::add)
        }
    }
}

private fun JSONArray?.toBluetoothWiFiScanNetworks(): List<LucyBluetoothWiFiScanNetwork> {
    val raw = this ?: return emptyList()
    return buildList {
        for (index in 0 until raw.length()) {
            // Entries that are not objects, or that have no usable ssid, are skipped, so networks
            // may be shorter than the raw array. signal defaults to 0 when absent.
            val json = raw.optJSONObject(index) ?: continue
            val ssid = json.optStringOrNull("ssid") ?: continue
            add(
                LucyBluetoothWiFiScanNetwork(
                    ssid = ssid,
                    security = json.optStringOrNull("security"),
                    signal = json.optIntOrNull("signal") ?: 0,
                    inUse = json.optBoolean("in_use", false),
                ),
            )
        }
    }
}

/**
 * The names are tried in argument order, and the first one that normalizes to a device ID wins.
 * Null and blank names are skipped.
 */
fun inferredLucyBluetoothDeviceIDFromNames(vararg names: String?): String? =
    names.firstNotNullOfOrNull { normalizedLucyBluetoothDeviceIDFromName(it) }

private fun normalizedLucyBluetoothDeviceIDFromName(name: String?): String? {
    val raw = name?.trim().orEmpty()
    if (raw.isEmpty()) return null

    // Canonical device IDs look like prefix_shortcode or prefix_shortcode_hex8.
    val parts = raw.split("_")
    // A name already in canonical form is returned unchanged, with no case folding, so only
    // lowercase prefixes and codes match here.
    if (isValidLucyDeviceIDParts(parts)) return raw

    // Hyphenated short names (prefix-shortcode) are mapped to the canonical underscore form.
    val hyphenParts = raw.split("-", limit = 2)
    // The hyphen form allows only a prefix and a 7-character code. Unlike the underscore form, it
    // has no hex8 suffix. For example, "LucyPi-abc2345" becomes "lp5_abc2345".
    if (hyphenParts.size == 2) {
        // Prefix matching here ignores case and surrounding spaces, but the code after the hyphen
        // must still be lowercase.
        val prefix = legacyLucyBluetoothPrefix(hyphenParts[0]) ?: return null
        val tail = hyphenParts[1]
        if (isValidLucyDeviceShortCode(tail)) {
            return "${prefix}_$tail"
        }
    }
    return null
}

private fun isValidLucyDeviceIDParts(parts: List<String>): Boolean {
    if (parts.size != 2 && parts.size != 3) return false
    val familyPrefix = parts.firstOrNull()
    if (familyPrefix !in setOf("lp5", "npc", "usr")) return false
    val tail = parts.getOrNull(1).orEmpty()
    if (!isValidLucyDeviceShortCode(tail)) return false
    // The optional third part must be exactly 8 lowercase hex digits.
    if (parts.size == 3 && !parts[2].matches(Regex("^[0-9a-f]{8}$"))) return false
    return true
}

private fun isValidLucyDeviceShortCode(raw: String): Boolean {
    // The alphabet has no 0, 1, i, l or o, so a code containing any of those is rejected even if
    // it is 7 characters long.
    val lowercase = "23456789abcdefghjkmnpqrstuvwxyz"
    return raw.length == 7 && raw.all { it in lowercase }
}

private fun legacyLucyBluetoothPrefix(raw: String): String? =
    when (raw.trim().lowercase()) {
        "lucypi", "lp5" -> "lp5"
        "npc", "lucynpc" -> "npc"
        "usr", "lucy" -> "usr"
        else -> null
    }

/**
 * The status is shown in uppercase hex, padded to at least two digits. For example, 8 becomes
 * "0x08" and 133 becomes "0x85".
 */
internal fun formatGattStatus(status: Int): String =
    "0x${status.toString(16).uppercase().padStart(2, '0')}"

/**
 * Bind info also needs both the characteristic and the device_info flag, on a live connection.
 */
fun lucyBluetoothBindInfoAvailable(
    hasActiveConnection: Boolean,
    hasBindInfoCharacteristic: Boolean,
    deviceInfoSupportsBindInfo: Boolean,
): Boolean =
    hasActiveConnection &&
        hasBindInfoCharacteristic &&
        deviceInfoSupportsBindInfo

/**
 * State sync needs both pairing characteristics, since a command written to one is answered
 * through the other.
 */
fun lucyBluetoothBindingStateSyncAvailable(
    hasActiveConnection: Boolean,
    hasPairingCommandCharacteristic: Boolean,
    hasPairingStateCharacteristic: Boolean,
): Boolean =
    hasActiveConnection &&
        hasPairingCommandCharacteristic &&
        hasPairingStateCharacteristic

fun lucyBluetoothGattFeatureAvailable(
    hasActiveConnection: Boolean,
    hasCharacteristic: Boolean,
): Boolean =
    hasActiveConnection && hasCharacteristic

/**
 * A restart is only suggested for these two failures. Every other code, including unknown ones, is
 * reported without a retry.
 */
fun lucyBluetoothScanFailureCanRestart(errorCode: Int): Boolean =
    errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED ||
        errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED
