package run.lucy.app

import java.io.IOException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class UserCenterDeviceClient private constructor(
    private val baseUrl: String,
    private val authorizationProvider: () -> String?,
    private val httpClient: LucyHttpClient
) {
    private val transport = httpClient.withInterceptors(
        listOf(
            LucyHttpJsonHeadersInterceptor(LucyHttpContentTypeMode.Always),
            LucyHttpAuthorizationInterceptor { currentAuthorization() }
        )
    )

    constructor(
        baseUrl: String,
        authorization: String,
        httpClient: LucyHttpClient = LucyHttpClient.Default
    ) : this(
        baseUrl = baseUrl,
        authorizationProvider = { authorization },
        httpClient = httpClient
    )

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

    suspend fun fetchMissionDeviceBindingStatus(
        missionId: String
    ): MissionDeviceBindingStatus = withContext(Dispatchers.IO) {
        val normalizedMissionId = normalizedPathComponent(missionId, fieldName = "", context = "")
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
        payload.ownerInstallId?.trim()?.takeIf { it.isNotEmpty() }?.let { installId ->
            requestBody.put("owner_install_id", installId)
            requestBody.put("install_id", installId)
        }
        logBindingFlowInfo(
            "${describeBindingRequestBody(requestBody)}"
        )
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

    suspend fun bindDeviceAndConfirm(
        payload: LucyCdiBindPayload,
        accountId: String
    ): ConfirmedUserCenterDeviceBinding {
        logBindingFlowInfo(
            "$accountId payload=${describeBindingPayload(payload)}"
        )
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
                userDevice = null,
                accountDevices = emptyList()
            ).also {
                logBindingFlowInfo(
                    "\u7ed1\u5b9a\u8d26\u53f7\u786e\u8ba4\u6210\u529f\uff1a/v1/devices/bind \u5df2\u8fd4\u56de claimed device\uff0ccontrol_device_id=${it.claimedDevice.controlDeviceId}"
                )
            }
        } catch (error: Throwable) {
            if (!isDuplicateDeviceBindFailure(error)) {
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
                fallbackCapabilities = null,
                claimedAtEpochMillis = System.currentTimeMillis()
            ),
            userDevice = matchingDevice,
            accountDevices = devices
        )
    }

    private fun matchingRegisteredDevice(
        devices: List<RegisteredLucyDevice>,
        payload: LucyCdiBindPayload
    ): RegisteredLucyDevice? =
        devices.firstOrNull { it.matchesBindingPayload(payload) }
            ?: devices
                .filter { it.matchesBindingPayloadDisplayName(payload) }
                .singleOrNull()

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
                key = "devices",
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

    private fun perform(
        path: String,
        method: String,
        body: JSONObject?,
        context: String,
        acceptedBusinessCodes: Set<Int> = emptySet()
    ): JSONObject {
        val url = URL("${baseUrl.trimEnd('/')}/${path.trimStart('/')}")
        val authorization = currentAuthorization()
        logBindingFlowInfo(
            "$method $url authorization_present=${!authorization.isNullOrBlank()} body_present=${body != null}"
        )
        body?.let { requestBody ->
            logBindingFlowDebugLong(context = "$method $path", message = requestBody.toString())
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
        logBindingFlowDebugLong(context = context, message = bodyText)
        if (statusCode !in 200..299) {
            logBindingFlowError(
                "$context HTTP $statusCode\uff0c\u54cd\u5e94\u4f53\u5df2\u6253\u5370\u5230\u4e0a\u4e00\u6761\u65e5\u5fd7\u3002"
            )
            throw LucyServiceHttpException(
                statusCode = statusCode,
                message = "$context HTTP $statusCode: ${bodyText.take(240)}"
            )
        }
        val result = runCatching { JSONObject(bodyText) }
            .onFailure { error ->
                logBindingFlowError("$context \u8fd4\u56de\u4e86\u65e0\u6cd5\u89e3\u6790\u7684 JSON\uff1a${error.message}", error)
            }
            .getOrElse {
                throw IOException("$context \u8fd4\u56de\u4e86\u65e0\u6cd5\u89e3\u6790\u7684 JSON\u3002")
            }
        logBindingFlowDebugLong(context = context, message = result.toString())
        logBindingFlowDebug("$context \u89e3\u6790\u540e\u7684\u9876\u5c42 data: ${result.opt("data").bindingFlowSanitizedJsonValue()}")
        val code = optionalStrictCode(
            payload = result,
            context = context
        )
        if (code != 0 && code != 200 && code != 20000 && code !in acceptedBusinessCodes) {
            val message = result.firstErrorMessage(context) ?: "$context"
            logBindingFlowError("$context$code$message")
            if (code == 40000 && message.isTokenExpiredBusinessMessage()) {
                throw CephalonServiceException(
                    message = message,
                    businessCode = code
                )
            }
            throw IOException(message)
        }
        val data = result.opt("data")
        val payload = when (data) {
            is JSONObject -> data
            is JSONArray -> JSONObject().put("devices", data)
            null, JSONObject.NULL -> JSONObject()
            else -> result
        }
        payload.put("__lucy_business_code", code)
        return payload
    }

    private fun currentAuthorization(): String? =
        authorizationProvider()?.trim()?.takeIf { it.isNotEmpty() }

    private fun parseBoundDevice(payload: JSONObject): ClaimedLucyDevice {
        logBindingFlowDebugLong(
            context = "\u7ed1\u5b9a\u8d26\u53f7\u63a5\u53e3\u7528\u4e8e\u89e3\u6790 ClaimedLucyDevice \u7684 payload\uff1a",
            message = payload.toString()
        )
        // The device may be nested under one of several wrapper keys.
        val devicePayload = payload.optJSONObjectStrictOrNull("claimed_device", "")
            ?: payload.optJSONObjectStrictOrNull("device", "")
            ?: payload.optJSONObjectStrictOrNull("bound_device", "")
            ?: payload
        val normalizedPayload = normalizeDevicePayload(devicePayload)
        logBindingFlowDebugLong(context = "", message = normalizedPayload.toString())
        return ClaimedLucyDevice.fromJson(normalizedPayload)
    }

    private fun normalizeDevicePayload(payload: JSONObject): JSONObject {
        val normalized = JSONObject(payload.toString())
        val channelDeviceId = normalized.optStringStrictOrNull("", "")
        val deviceId = normalized.optStringStrictOrNull("device_id", "")
            ?: normalized.optStringStrictOrNull("", "")
            ?: channelDeviceId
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

    companion object {
        fun withAuthorizationProvider(
            baseUrl: String,
            authorizationProvider: () -> String?,
            httpClient: LucyHttpClient = LucyHttpClient.Default
        ): UserCenterDeviceClient =
            UserCenterDeviceClient(
                baseUrl = baseUrl,
                authorizationProvider = authorizationProvider,
                httpClient = httpClient
            )
    }
}
