/*
 * Talks to a User Center HTTP service to adopt the app into the cloud, check a mission's
 * device-binding status, and bind, list and unbind devices. Every public call moves to the IO
 * dispatcher and goes through perform. perform builds the URL from baseUrl and sends the request
 * through a transport that adds JSON headers and the current authorization. It rejects non-2xx
 * statuses and unaccepted business codes, then unwraps the data field into a JSONObject. The
 * top-level helpers read loosely typed JSON fields and sort failures into kinds.
 * bindDeviceAndConfirm falls back to matching the payload against the account's device list when
 * the bind reports a duplicate or no cdi is given.
 */
package run.lucy.app

import java.io.IOException
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Rejects a response whose bootstrapMissionId is null or blank with an IOException, so callers can
 * rely on that id being present.
 */
private fun parseCloudAdoptionResponse(payload: JSONObject): LucyCloudAdoptionResponse {
  val response = LucyCloudAdoptionResponse.fromJson(payload)
  val bootstrapMissionId = response.bootstrapMissionId
  if (bootstrapMissionId.isNullOrBlank()) {
    throw IOException("端脑云领养响应缺少引导任务 ID。")
  }
  return response
}

/**
 * Trims rawValue and throws IOException when the result is empty or contains '/', '?' or '#'. The
 * value is spliced into a URL path, where those characters would change the path or start a query
 * or fragment. Example: ' m1 ' becomes 'm1', while 'a/b' throws.
 */
private fun normalizedPathComponent(rawValue: String, fieldName: String, operation: String): String {
  val candidate = rawValue.trim()
  if (candidate.isEmpty()) {
    throw IOException("$operation 缺少$fieldName。")
  }
  if (candidate.any { it == '/' || it == '?' || it == '#' }) {
    throw IOException("$operation 的${fieldName}不能包含路径或查询分隔符。")
  }
  return candidate
}

/**
 * The owner install id is logged only as a presence flag, never its value, and a missing or blank
 * cdi shows as <missing>.
 */
private fun describeBindingPayload(payload: LucyCdiBindPayload): String {
  return "cdi=${payload.cdi?.trim()?.takeIf(String::isNotEmpty) ?: "<missing>"}, " +
    "device_type=${payload.deviceType}, " +
    "control_device_id=${payload.controlDeviceId}, " +
    "display_name=${payload.deviceDisplayName}, " +
    "owner_install_id_present=${payload.ownerInstallId.isNullOrBlank().not()}, " +
    "user_center_base_url=${payload.userCenterBaseUrl}"
}

/**
 * Both install id fields are reported only as present or absent, so their values stay out of the
 * log.
 */
private fun describeBindingRequestBody(body: JSONObject): String {
  val cdi = body.optStringStrictOrNull("cdi", "User Center 设备绑定请求")?.trim().orEmpty().ifEmpty { "<missing>" }
  val type = body.optStringStrictOrNull("type", "User Center 设备绑定请求") ?: "<missing>"
  val ownerPresent = body.optStringStrictOrNull("owner_install_id", "User Center 设备绑定请求")?.isNotBlank() == true
  val installPresent = body.optStringStrictOrNull("install_id", "User Center 设备绑定请求")?.isNotBlank() == true
  return "cdi=$cdi, type=$type, owner_install_id_present=$ownerPresent, install_id_present=$installPresent"
}

/**
 * An absent code counts as 200, while a JSON null or any non-numeric value throws. A numeric
 * string such as "40000" is parsed, and a Number is truncated by toInt, so 200.9 gives 200.
 */
@Throws(IOException::class)
private fun JSONObject.optionalStrictCode(context: String): Int {
  if (!has("code")) {
    return 200
  }
  if (isNull("code")) {
    throw IOException("$context 响应 code 不是数字")
  }
  return when (val raw = opt("code")) {
    is Number -> raw.toInt()
    is String -> raw.toIntOrNull() ?: throw IOException("$context 响应 code 不是数字")
    else -> throw IOException("$context 响应 code 不是数字")
  }
}

/**
 * Accepts strings, which are trimmed, and numbers, so 42 becomes "42". A missing or null field, or
 * one that is empty after trimming, gives null. Any other type, such as an object, array or
 * boolean, throws IOException.
 */
internal fun JSONObject.optFlexibleStringOrNull(name: String, context: String): String? {
  if (!has(name) || isNull(name)) {
    return null
  }
  val value = when (val raw = opt(name)) {
    is String -> raw.trim()
    is Number -> raw.toString()
    else -> throw IOException("$context 字段 $name 不是字符串")
  }
  return value.takeIf(String::isNotEmpty)
}

/**
 * Accepts a Number or a trimmed numeric string, and a missing or null field gives null.
 * Non-numeric strings and other types throw, and a fractional Number such as 3.7 is truncated to
 * 3.
 */
internal fun JSONObject.optLongFlexibleOrNull(name: String, context: String): Long? {
  if (!has(name) || isNull(name)) {
    return null
  }
  return when (val raw = opt(name)) {
    is Number -> raw.toLong()
    is String -> raw.trim().toLongOrNull() ?: throw IOException("$context 字段 $name 不是数字")
    else -> throw IOException("$context 字段 $name 不是数字")
  }
}

/**
 * Narrows the Long with toInt, so values outside the Int range wrap instead of throwing.
 */
internal fun JSONObject.optIntFlexibleOrNull(name: String, context: String): Int? {
  return optLongFlexibleOrNull(name, context)?.toInt()
}

/**
 * Keys are tried in the order msg, message, error, detail, so a body carrying both msg and detail
 * reports msg.
 */
private fun JSONObject.firstErrorMessage(context: String): String? {
  return listOf("msg", "message", "error", "detail").firstNotNullOfOrNull { key ->
    optStringStrictOrNull(key, "$context 响应")
  }
}

/**
 * Case-insensitive substring check against token-expiry phrasings in English and Chinese. perform
 * applies it only together with business code 40000.
 */
private fun String.isTokenExpiredBusinessMessage(): Boolean {
  val normalized = trim().lowercase(Locale.ROOT)
  return normalized.contains("token 失效") ||
    normalized.contains("token失效") ||
    normalized.contains("token expired") ||
    normalized.contains("token invalid") ||
    normalized.contains("invalid token") ||
    normalized.contains("登录已失效") ||
    normalized.contains("登录失效") ||
    normalized.contains("token 过期") ||
    normalized.contains("token过期") ||
    normalized.contains("token 无效") ||
    normalized.contains("无效 token")
}

/**
 * Unauthorized statuses never count and HTTP 409 always counts. Otherwise only an IOException
 * qualifies, and its lowercased message must contain both a duplicate hint and a device hint.
 * Example: 'Device already exists' matches 'already exists' and 'device', but 'duplicate request'
 * contains no device hint and fails.
 */
private fun Throwable.isDuplicateDeviceBindFailure(): Boolean {
  if (isUnauthorizedHttpStatus()) {
    return false
  }
  if (this is LucyServiceHttpException && statusCode == 409) {
    return true
  }
  if (this !is IOException) {
    return false
  }
  val message = this.message.orEmpty().lowercase(Locale.ROOT)
  if (message.isBlank()) {
    return false
  }
  val duplicateHints = listOf(
    "already bound",
    "already_bound",
    "already exists",
    "duplicate",
    "conflict",
    "已绑定",
    "重复"
  )
  val deviceHints = listOf("device", "bind", "bound", "设备", "绑定")
  // Only a duplicate hint that also refers to the device binding counts.
  return duplicateHints.any(message::contains) && deviceHints.any(message::contains)
}

/**
 * The provider is queried on every request, so a token refreshed by the caller is picked up
 * without rebuilding the client. The primary constructor is private, so callers use the
 * fixed-token constructor or withAuthorizationProvider.
 */
class UserCenterDeviceClient private constructor(
    private val baseUrl: String,
    private val authorizationProvider: () -> String?,
    private val httpClient: LucyHttpClient
) {
    /**
     * The authorization interceptor reads currentAuthorization when each request is sent, not when
     * the client is built.
     */
    private val transport = httpClient.withInterceptors(
        listOf(
            LucyHttpJsonHeadersInterceptor(LucyHttpContentTypeMode.Always),
            LucyHttpAuthorizationInterceptor { currentAuthorization() }
        )
    )

    /**
     * Captures a single authorization string; currentAuthorization still trims it and drops it
     * when blank.
     */
    constructor(
        baseUrl: String,
        authorization: String,
        httpClient: LucyHttpClient = LucyHttpClient.default
    ) : this(
        baseUrl = baseUrl,
        authorizationProvider = { authorization },
        httpClient = httpClient
    )

    /**
     * Business code 40088 is accepted here in addition to the default success codes, and the
     * response must then carry a bootstrap mission id.
     */
    suspend fun connectLucyAppCloud(): LucyCloudAdoptionResponse = withContext(Dispatchers.IO) {
        parseCloudAdoptionResponse(
            perform(
                path = "/v1/channels/lucy-app/connect",
                method = "GET",
                body = null,
                context = "",
                acceptedBusinessCodes = setOf(40088)
            )
        )
    }

    /**
     * The mission id is validated before it enters the path. The normalized id is then passed as
     * fallbackMissionId for parsing, and business code 20070 is accepted alongside the defaults.
     */
    suspend fun fetchMissionDeviceBindingStatus(
        missionId: String
    ): MissionDeviceBindingStatus = withContext(Dispatchers.IO) {
        val normalizedMissionId = normalizedPathComponent(missionId, fieldName = "", operation = "")
        MissionDeviceBindingStatus.fromJson(
            payload = perform(
                path = "/v1/user/missions/$normalizedMissionId/device-binding-status",
                method = "GET",
                body = null,
                context = "",
                acceptedBusinessCodes = setOf(20070)
            ),
            fallbackMissionId = normalizedMissionId
        )
    }

    /**
     * A blank cdi fails before any network call. The parsed device comes from parseBoundDevice,
     * which looks for it in several wrapper keys.
     */
    suspend fun bindDevice(payload: LucyCdiBindPayload): ClaimedLucyDevice = withContext(Dispatchers.IO) {
        val cdi = payload.cdi?.trim().orEmpty()
        if (cdi.isEmpty()) {
            logBindingFlowWarning("${describeBindingPayload(payload)}")
            throw IOException("")
        }
        logBindingFlowInfo(
            "${baseUrl.trimEnd('/')} payload=${describeBindingPayload(payload)}"
        )
        val requestBody = JSONObject().put("", cdi)
        payload.deviceType?.let { deviceType ->
            requestBody.put("type", deviceType)
        }
        // A non-blank owner install id is sent under both owner_install_id and install_id.
        payload.ownerInstallId?.trim()?.takeIf { it.isNotEmpty() }?.let { installId ->
            requestBody.put("owner_install_id", installId)
            requestBody.put("install_id", installId)
        }
        logBindingFlowInfo(
            "${describeBindingRequestBody(requestBody)}"
        )
        // No extra business codes are accepted, so any other code surfaces as an exception that
        // bindDeviceAndConfirm may classify as a duplicate bind.
        val response = perform(
            path = "/v1/devices/bind",
            method = "POST",
            body = requestBody,
            context = ""
        )
        val boundDevice = parseBoundDevice(response)
        logBindingFlowInfo(
            "${boundDevice.controlDeviceId} channel_device_id=${boundDevice.channelDeviceId} display_name=${boundDevice.effectiveDisplayName} device_type=${boundDevice.deviceType} capabilities=${boundDevice.capabilities}"
        )
        boundDevice
    }

    /**
     * When the bind succeeds directly, the result holds only the claimed device and an empty
     * device list. When the bind fails as a duplicate, ownership is confirmed from the account's
     * device list, and the result also carries the matched registered device and the whole list.
     */
    suspend fun bindDeviceAndConfirm(
        payload: LucyCdiBindPayload,
        accountId: String
    ): ConfirmedUserCenterDeviceBinding {
        logBindingFlowInfo(
            "$accountId payload=${describeBindingPayload(payload)}"
        )
        // Without a cdi no bind request can be made, so the device is looked up in the account's
        // list at once. duplicateBindError is null, which selects the matching failure message.
        if (payload.cdi.isNullOrBlank()) {
            return confirmCurrentUserAlreadyBoundDevice(
                payload = payload,
                accountId = accountId,
                duplicateBindError = null
            )
        }
        return try {
            val claimedDevice = bindDevice(payload)
            ConfirmedUserCenterDeviceBinding(
                claimedDevice = claimedDevice,
                registeredDevice = null,
                devices = emptyList()
            ).also {
                logBindingFlowInfo(
                    "\u7ed1\u5b9a\u8d26\u53f7\u786e\u8ba4\u6210\u529f\uff1a/v1/devices/bind \u5df2\u8fd4\u56de claimed device\uff0ccontrol_device_id=${it.claimedDevice.controlDeviceId}"
                )
            }
        } catch (error: Throwable) {
            // Every failure not recognised as a duplicate bind, including cancellation and
            // unauthorized responses, is logged and rethrown unchanged.
            if (!error.isDuplicateDeviceBindFailure()) {
                logBindingFlowError("", error)
                throw error
            }
            logBindingFlowWarning(
                "${error.message}",
                error
            )
            confirmCurrentUserAlreadyBoundDevice(
                payload = payload,
                accountId = accountId,
                duplicateBindError = error
            )
        }
    }

    /**
     * When nothing matches, it throws IOException with a message chosen by whether a duplicate
     * bind caused the lookup, and chains that error as the cause. A match is converted to a
     * ClaimedLucyDevice stamped with the current time.
     */
    private suspend fun confirmCurrentUserAlreadyBoundDevice(
        payload: LucyCdiBindPayload,
        accountId: String,
        duplicateBindError: Throwable?
    ): ConfirmedUserCenterDeviceBinding {
        logBindingFlowInfo(
            "$accountId payload=${describeBindingPayload(payload)}"
        )
        val devices = listCurrentUserDevices(accountId)
        val matchingDevice = matchingRegisteredDevice(devices, payload)
        if (matchingDevice == null) {
            val message = if (duplicateBindError != null) {
                "User Center \u8fd4\u56de\u8bbe\u5907\u5df2\u7ed1\u5b9a\uff0c\u4f46\u5f53\u524d\u8d26\u53f7\u8bbe\u5907\u5217\u8868\u672a\u5339\u914d\u5230\u8fd9\u53f0\u8bbe\u5907\uff0c\u65e0\u6cd5\u786e\u8ba4\u91cd\u590d\u7ed1\u5b9a\u5c5e\u4e8e\u5f53\u524d\u8d26\u53f7\u3002"
            } else {
                "\u8bbe\u5907\u672c\u5730\u663e\u793a\u5df2\u7ed1\u5b9a\uff0c\u4f46\u5f53\u524d\u8d26\u53f7\u8bbe\u5907\u5217\u8868\u672a\u5339\u914d\u5230\u84dd\u7259\u8fd4\u56de\u7684\u8bbe\u5907\u6807\u8bc6\uff1b\u7f3a\u5c11 CDI\uff0c\u65e0\u6cd5\u91cd\u65b0\u7ed1\u5b9a\u3002"
            }
            logBindingFlowError(
                "${devices.size} payload=${describeBindingPayload(payload)} device_ids=${devices.joinToString { it.deviceId }}"
            )
            throw IOException(message, duplicateBindError)
        }
        logBindingFlowInfo(
            "${matchingDevice.deviceId} channel_device_id=${matchingDevice.channelDeviceId}${matchingDevice.cdi} display_name=${matchingDevice.displayName} online=${matchingDevice.isOnline}"
        )
        return ConfirmedUserCenterDeviceBinding(
            claimedDevice = matchingDevice.toClaimedLucyDevice(
                cachedDevice = null,
                nowMilliseconds = System.currentTimeMillis()
            ),
            registeredDevice = matchingDevice,
            devices = devices
        )
    }

    /**
     * The first device matching the payload wins. Only if none matches is a display-name match
     * tried, and only when exactly one device has that name. Two devices sharing a name therefore
     * give null rather than a guess.
     */
    private fun matchingRegisteredDevice(
        devices: List<RegisteredLucyDevice>,
        payload: LucyCdiBindPayload
    ): RegisteredLucyDevice? =
        devices.firstOrNull { it.matchesBindingPayload(payload) }
            ?: devices
                .filter { it.matchesBindingPayloadDisplayName(payload) }
                .singleOrNull()

    /**
     * The response must hold a devices array, which perform also builds when data is a bare array.
     * Each element must be a JSON object, and the first bad element throws with its 1-based
     * position. Elements are normalized and given accountId before parsing.
     */
    suspend fun listCurrentUserDevices(accountId: String): List<RegisteredLucyDevice> =
        withContext(Dispatchers.IO) {
            logBindingFlowInfo("$accountId")
            val payload = perform(
                path = "/v1/channels/lucy-app/current-user/devices",
                method = "GET",
                body = null,
                context = "User Center \u5f53\u524d\u7528\u6237\u8bbe\u5907\u5217\u8868"
            )
            val devices = payload.optJSONArrayStrictOrNull(
                name = "devices",
                context = "User Center \u5f53\u524d\u7528\u6237\u8bbe\u5907\u5217\u8868"
            ) ?: throw IOException("User Center \u5f53\u524d\u7528\u6237\u8bbe\u5907\u5217\u8868\u54cd\u5e94\u7f3a\u5c11 devices")
            List(devices.length()) { index ->
                val deviceObject = devices.opt(index) as? JSONObject
                    ?: throw IOException("User Center \u5f53\u524d\u7528\u6237\u8bbe\u5907\u5217\u8868 devices \u7b2c ${index + 1}")
                RegisteredLucyDevice.fromJson(
                    payload = normalizeRegisteredDevicePayload(deviceObject, accountId)
                )
            }.also { listedDevices ->
                logBindingFlowInfo(
                    "${listedDevices.size} ${listedDevices.joinToString(prefix = "[", postfix = "]") {
                        "device_id=${it.deviceId},channel_device_id=${it.channelDeviceId}${it.cdi},display_name=${it.displayName},online=${it.isOnline}"
                    }}"
                )
            }
        }

    /**
     * Applies the same empty and separator checks as normalizedPathComponent before the id goes
     * into the DELETE path. The parsed response is discarded.
     */
    suspend fun unbindDevice(deviceId: String): Unit = withContext(Dispatchers.IO) {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isEmpty()) {
            logBindingFlowWarning("")
            throw IOException("\u8bbe\u5907\u89e3\u7ed1\u9700\u8981\u6709\u6548\u8bbe\u5907 ID\u3002")
        }
        if (normalizedDeviceId.any { it == '/' || it == '?' || it == '#' }) {
            logBindingFlowWarning("")
            throw IOException("")
        }
        logBindingFlowInfo(
            "$normalizedDeviceId/user baseUrl=${baseUrl.trimEnd('/')}"
        )
        perform(
            path = "/v1/devices/$normalizedDeviceId/user",
            method = "DELETE",
            body = null,
            context = ""
        )
        logBindingFlowInfo("$normalizedDeviceId")
    }

    /**
     * Non-2xx statuses throw LucyServiceHttpException carrying the first 240 characters of the
     * body. A 2xx body that is not a JSON object throws IOException.
     */
    private fun perform(
        path: String,
        method: String,
        body: JSONObject?,
        context: String,
        acceptedBusinessCodes: Set<Int> = emptySet()
    ): JSONObject {
        val url = URL("${baseUrl.trimEnd('/')}/${path.trimStart('/')}")
        // Read here only to log whether it is present; the interceptor reads it again when the
        // request is sent.
        val authorization = currentAuthorization()
        logBindingFlowInfo(
            "$method $url authorization_present=${!authorization.isNullOrBlank()} body_present=${body != null}"
        )
        body?.let { requestBody ->
            logBindingFlowDebugLong(prefix = "$method $path", text = requestBody.toString())
        }
        val response = transport.execute(
            LucyHttpRequest(
                url = url,
                method = method,
                body = body?.toString()?.toByteArray(Charsets.UTF_8)
            )
        )
        val statusCode = response.statusCode
        val bodyText = response.bodyText
        logBindingFlowInfo("$context HTTP $statusCode url=$url")
        logBindingFlowDebugLong(prefix = context, text = bodyText)
        if (statusCode !in 200..299) {
            logBindingFlowError(
                "$context HTTP $statusCode\uff0c\u54cd\u5e94\u4f53\u5df2\u6253\u5370\u5230\u4e0a\u4e00\u6761\u65e5\u5fd7\u3002"
            )
            throw LucyServiceHttpException(
                statusCode = statusCode,
                message = "$context HTTP $statusCode: ${bodyText.take(240)}"
            )
        }
        // runCatching lets the parse failure be logged with its cause before a plain IOException
        // replaces it.
        val result = runCatching { JSONObject(bodyText) }
            .onFailure { error ->
                logBindingFlowError("$context \u8fd4\u56de\u4e86\u65e0\u6cd5\u89e3\u6790\u7684 JSON\uff1a${error.message}", error)
            }
            .getOrElse {
                throw IOException("$context \u8fd4\u56de\u4e86\u65e0\u6cd5\u89e3\u6790\u7684 JSON\u3002")
            }
        logBindingFlowDebugLong(prefix = context, text = result.toString())
        logBindingFlowDebug("$context \u89e3\u6790\u540e\u7684\u9876\u5c42 data: ${bindingFlowSanitizedJsonValue(result.opt("data"))}")
        val code = result.optionalStrictCode(
            context = context
        )
        // Accepted codes are 0, 200, 20000, an absent code (read as 200) and
        // acceptedBusinessCodes. Anything else fails with the first error message found in the
        // body.
        if (code != 0 && code != 200 && code != 20000 && code !in acceptedBusinessCodes) {
            val message = result.firstErrorMessage(context) ?: "$context"
            logBindingFlowError("$context$code$message")
            // Only code 40000 with a token-expiry message becomes CephalonServiceException. Code
            // 40000 with 'Token expired' qualifies, but code 40001 with the same text becomes a
            // plain IOException.
            if (code == 40000 && message.isTokenExpiredBusinessMessage()) {
                throw CephalonServiceException(
                    message = message,
                    businessCode = code
                )
            }
            throw IOException(message)
        }
        // An object is returned as it is, an array is wrapped under devices, and missing or JSON
        // null data gives an empty object. Any other value, such as a string, makes the whole
        // envelope the payload.
        val data = result.opt("data")
        val payload = when (data) {
            is JSONObject -> data
            is JSONArray -> JSONObject().put("devices", data)
            null, JSONObject.NULL -> JSONObject()
            else -> result
        }
        // The accepted business code is written into the returned object, so parsers can see it,
        // for example 40088 from the connect call.
        payload.put("__lucy_business_code", code)
        return payload
    }

    /**
     * Null or blank after trimming means no authorization.
     */
    private fun currentAuthorization(): String? =
        authorizationProvider()?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Wrapper keys are tried in the order claimed_device, device, bound_device, and the payload
     * itself is used when none holds an object. Missing ids, name and capabilities are filled
     * before parsing.
     */
    private fun parseBoundDevice(payload: JSONObject): ClaimedLucyDevice {
        logBindingFlowDebugLong(
            prefix = "\u7ed1\u5b9a\u8d26\u53f7\u63a5\u53e3\u7528\u4e8e\u89e3\u6790 ClaimedLucyDevice \u7684 payload\uff1a",
            text = payload.toString()
        )
        // The device may be nested under one of several wrapper keys.
        val devicePayload = payload.optJSONObjectStrictOrNull("claimed_device", "")
            ?: payload.optJSONObjectStrictOrNull("device", "")
            ?: payload.optJSONObjectStrictOrNull("bound_device", "")
            ?: payload
        val normalizedPayload = normalizeDevicePayload(devicePayload)
        logBindingFlowDebugLong(prefix = "", text = normalizedPayload.toString())
        return ClaimedLucyDevice.fromJson(normalizedPayload)
    }

    /**
     * Works on a new object parsed from the payload's string form, so the caller's object is left
     * as it was. Blank or missing control_device_id, channel_device_id and display_name are filled
     * from fallbacks. Capabilities becomes an empty array when absent or null.
     */
    private fun normalizeDevicePayload(payload: JSONObject): JSONObject {
        val normalized = JSONObject(payload.toString())
        val channelDeviceId = normalized.optStringStrictOrNull("", "")
        val deviceId = normalized.optStringStrictOrNull("device_id", "")
            ?: normalized.optStringStrictOrNull("", "")
            ?: channelDeviceId
        // Falls back through name and device_name to the device id, so a device with only
        // device_id 'd1' gets display name 'd1'.
        val displayName = normalized.optStringStrictOrNull("display_name", "")
            ?: normalized.optStringStrictOrNull("name", "")
            ?: normalized.optStringStrictOrNull("device_name", "")
            ?: deviceId
        if (normalized.optStringStrictOrNull("control_device_id", "").isNullOrBlank()) {
            normalized.put("control_device_id", deviceId)
        }
        if (normalized.optStringStrictOrNull("channel_device_id", "").isNullOrBlank()) {
            normalized.put("channel_device_id", channelDeviceId ?: deviceId)
        }
        if (normalized.optStringStrictOrNull("display_name", "").isNullOrBlank()) {
            normalized.put("display_name", displayName)
        }
        if (normalized.has("capabilities") && !normalized.isNull("capabilities")) {
            return normalized
        }
        normalized.put("capabilities", JSONArray())
        return normalized
    }

    /**
     * Does the same for entries of the device list. It also tries control_device_id for device_id,
     * and fills account_id from the caller, device_type from type and is_online from online. Each
     * field is filled only when the target is missing or blank.
     */
    private fun normalizeRegisteredDevicePayload(payload: JSONObject, accountId: String): JSONObject {
        val normalized = JSONObject(payload.toString())
        val context = "User Center \u5f53\u524d\u7528\u6237\u8bbe\u5907\u5217\u8868"
        val channelDeviceId = normalized.optStringStrictOrNull("", context)
        val deviceId = normalized.optStringStrictOrNull("device_id", context)
            ?: normalized.optStringStrictOrNull("control_device_id", context)
            ?: normalized.optStringStrictOrNull("", context)
            ?: channelDeviceId
        val displayName = normalized.optStringStrictOrNull("display_name", context)
            ?: normalized.optStringStrictOrNull("name", context)
            ?: normalized.optStringStrictOrNull("device_name", context)
            ?: deviceId
        if (normalized.optStringStrictOrNull("device_id", context).isNullOrBlank() && !deviceId.isNullOrBlank()) {
            normalized.put("device_id", deviceId)
        }
        // The caller's accountId is used only when the entry lacks one, so a value from the server
        // wins.
        if (normalized.optStringStrictOrNull("account_id", context).isNullOrBlank()) {
            normalized.put("account_id", accountId)
        }
        if (normalized.optStringStrictOrNull("display_name", context).isNullOrBlank() && !displayName.isNullOrBlank()) {
            normalized.put("display_name", displayName)
        }
        if (normalized.optStringStrictOrNull("device_type", context).isNullOrBlank()) {
            normalized.optStringStrictOrNull("type", context)?.let { type ->
                normalized.put("device_type", type)
            }
        }
        if (normalized.optStringStrictOrNull("channel_device_id", context).isNullOrBlank() && !channelDeviceId.isNullOrBlank()) {
            normalized.put("channel_device_id", channelDeviceId)
        }
        // Checked with has rather than for blankness, so an explicit is_online, even null or
        // false, is kept and online is ignored.
        if (!normalized.has("is_online")) {
            normalized.optBooleanOrNull("online", context)?.let { online ->
                normalized.put("is_online", online)
            }
        }
        if (normalized.has("capabilities") && !normalized.isNull("capabilities")) {
            return normalized
        }
        normalized.put("capabilities", JSONArray())
        return normalized
    }

    /**
     * Builds a client whose authorization is fetched from the provider on every request.
     */
    companion object {
        fun withAuthorizationProvider(
            baseUrl: String,
            authorizationProvider: () -> String?,
            httpClient: LucyHttpClient = LucyHttpClient.default
        ): UserCenterDeviceClient =
            UserCenterDeviceClient(
                baseUrl = baseUrl,
                authorizationProvider = authorizationProvider,
                httpClient = httpClient
            )
    }
}
