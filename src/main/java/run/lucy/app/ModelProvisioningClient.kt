/*
 * Sends model-configuration writes and model-config snapshot reads to a claimed Lucy device over
 * the Iroh bridge, then turns the device's JSON reply into a result or a user-facing
 * ModelProvisioningException. Each public call builds an envelope with a fresh message ID and
 * checks its connection target before sending. When no target is passed, it creates a connect
 * intent through the control plane. It sends the payload, collects every reply frame and decodes
 * only the last one. Top-level helpers build and validate custom requests, derive model IDs and
 * base URLs, compute the desired-config hash, and match reply events against the request.
 */
package run.lucy.app

import java.net.URI
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Wraps one bridge and one control-plane factory for every call. When forceP2POnly is true, every
 * send turns off relay fallback, so a device that cannot be reached directly fails rather than
 * going through a relay.
 */
class ModelProvisioningClient(
    private val controlPlaneClientFactory: (String, String?) -> ControlPlaneClient = { baseUrl, authToken ->
        ControlPlaneClient(baseUrl = baseUrl, authToken = authToken)
    },
    private val bridge: AndroidIrohBridge = NativeAndroidIrohBridge(),
    private val forceP2POnly: Boolean = false,
) {
    // Runs on the IO dispatcher and returns Applied or RestartDeferred from the last reply frame.
    // Every other outcome throws ModelProvisioningException.
    suspend fun provisionModel(
        device: ClaimedLucyDevice,
        bootstrap: LucyRuntimeBootstrap,
        requesterInstallId: String,
        request: ModelProvisioningRequest,
        connectionTarget: HermesConnectionTarget? = null,
    ): ModelProvisioningResult = withContext(Dispatchers.IO) {
        // Shown only when the resolved connect intent has a null or blank ticket.
        val missingTicketMessage = "设备 ${device.effectiveDisplayName} 连接凭证缺失，无法写入模型配置。"
        // A null or blank backend mode falls back to "gateway". For example, a backendMode of "  "
        // is sent as "gateway".
        val envelope = ModelProvisioningEnvelope(
            deliveryMode = bootstrap.backendMode?.takeIf(String::isNotBlank) ?: "gateway",
            messageID = UUID.randomUUID().toString(),
            provision = request,
        )
        val responses = sendRawModelEnvelope(
            device = device,
            bootstrap = bootstrap,
            requesterInstallId = requesterInstallId,
            connectionTarget = connectionTarget,
            missingTicketMessage = missingTicketMessage,
            unavailableMessage = "设备连接不可用，无法写入模型配置。",
            payload = envelope.toJson().toString().toByteArray(Charsets.UTF_8),
        )
        // Only the final frame is decoded, and earlier frames are dropped. If no frames arrive,
        // lastOrNull gives null and decoding throws the "no result returned" error.
        decodeModelProvisioningResponse(responses.lastOrNull(), request)
    }

    // Takes the same send path as provisionModel, but the envelope carries no request and the
    // reply is decoded as a model.config.snapshot event.
    suspend fun fetchModelConfigSnapshot(
        device: ClaimedLucyDevice,
        bootstrap: LucyRuntimeBootstrap,
        requesterInstallId: String,
        connectionTarget: HermesConnectionTarget? = null,
    ): HermesModelConfigSnapshot = withContext(Dispatchers.IO) {
        val missingTicketMessage = "设备 ${device.effectiveDisplayName} 连接凭证缺失，无法读取模型配置。"
        val envelope = ModelConfigSnapshotEnvelope(
            deliveryMode = bootstrap.backendMode?.takeIf(String::isNotBlank) ?: "gateway",
            messageID = UUID.randomUUID().toString(),
        )
        val responses = sendRawModelEnvelope(
            device = device,
            bootstrap = bootstrap,
            requesterInstallId = requesterInstallId,
            connectionTarget = connectionTarget,
            missingTicketMessage = missingTicketMessage,
            unavailableMessage = "设备连接不可用，无法读取模型配置。",
            payload = envelope.toJson().toString().toByteArray(Charsets.UTF_8),
        )
        decodeModelConfigSnapshotResponse(responses.lastOrNull())
    }

    // Resolves and checks the target before any bridge traffic, so configuration errors throw
    // without a network round trip. The frames come back in the order the bridge delivered them.
    private suspend fun sendRawModelEnvelope(
        device: ClaimedLucyDevice,
        bootstrap: LucyRuntimeBootstrap,
        requesterInstallId: String,
        connectionTarget: HermesConnectionTarget?,
        missingTicketMessage: String,
        unavailableMessage: String,
        payload: ByteArray,
    ): List<ByteArray> {
        val resolvedTarget = resolveConnectionTarget(
            device = device,
            bootstrap = bootstrap,
            requesterInstallId = requesterInstallId,
            connectionTarget = connectionTarget,
            missingTicketMessage = missingTicketMessage,
        )
        // Filled by the bridge callback and returned only after sendRawStreamWithPolicy returns
        // normally.
        val frames = mutableListOf<ByteArray>()
        try {
            // Relay URLs come from the resolved target. For a target created here, they are the
            // bootstrap's relay URLs.
            bridge.sendRawStreamWithPolicy(
                intent = resolvedTarget.intent,
                relayPolicy = AndroidIrohRelayPolicy(
                    relayUrls = resolvedTarget.relayUrls,
                    disableRelayFallback = forceP2POnly,
                ),
                payload = payload,
            ) { frames += it }
        } catch (error: HermesTransportUnavailableException) {
            // Transport messages already written for the user are passed through; anything else gets the generic copy.
            throw if (error.message.orEmpty().isUserFacingModelProvisioningCopy()) {
                ModelProvisioningException(error.message.orEmpty())
            } else {
                ModelProvisioningException(unavailableMessage)
            }
        }
        return frames
    }

    // Needs controlBaseUrl and accountId even when a target is passed in, because the checks below
    // compare the intent against them. A target that is passed in is used as it is. Otherwise a
    // new connect intent is requested from the control plane.
    private suspend fun resolveConnectionTarget(
        device: ClaimedLucyDevice,
        bootstrap: LucyRuntimeBootstrap,
        requesterInstallId: String,
        connectionTarget: HermesConnectionTarget?,
        missingTicketMessage: String,
    ): HermesConnectionTarget {
        val controlBaseUrl = bootstrap.controlBaseUrl
            ?: throw ModelProvisioningException("设备连接配置里的服务连接缺失，请重新导入设备激活链接。")
        val accountId = bootstrap.accountId
            ?: throw ModelProvisioningException("设备连接配置里的账号关联缺失，请重新导入设备激活链接。")
        val resolvedTarget = connectionTarget ?: HermesConnectionTarget(
            intent = try {
                controlPlaneClientFactory(
                    controlBaseUrl,
                    bootstrap.authToken,
                ).createConnectIntent(
                    accountId = accountId,
                    requesterInstallId = requesterInstallId,
                    deviceId = device.controlDeviceId,
                )
            } catch (error: LucyServiceHttpException) {
                // An HTTP 401 or 403 becomes the permission message, and any other status becomes
                // the generic "unavailable" message.
                throw error.toModelProvisioningTransportError()
            },
            relayUrls = bootstrap.relayUrls,
        )

        // Every check must pass before a target is returned. A cached target for another account,
        // device or requester install is rejected, each case with its own message.
        if (resolvedTarget.intent.accountId != accountId) {
            throw ModelProvisioningException("设备连接配置里的账号关联缺失，请重新导入设备激活链接。")
        }
        if (resolvedTarget.intent.deviceId != device.controlDeviceId) {
            throw ModelProvisioningException("模型配置连接目标与当前绑定设备不一致，请刷新设备列表后重试。")
        }
        if (resolvedTarget.intent.requesterInstallId != requesterInstallId) {
            throw ModelProvisioningException("模型配置连接目标已过期，请刷新设备列表后重试。")
        }
        // Both null and blank tickets are rejected, using the message the caller chose for this
        // operation.
        if (resolvedTarget.intent.ticket.isNullOrBlank()) {
            throw ModelProvisioningException(missingTicketMessage)
        }
        return resolvedTarget
    }
}

private const val MODEL_PROVISIONING_THREAD_ID = "lucy-model-provisioning"
/**
 * Generic copy used when a reply is neither parseable JSON nor non-empty raw text. It is also used
 * for control-plane HTTP failures other than 401 and 403.
 */
private const val MODEL_PROVISIONING_UNAVAILABLE_MESSAGE =
    "设备模型配置写入暂不可用，请稍后重试。"

/**
 * Returns null when the trimmed input cannot be parsed as a URI or its scheme is not http or
 * https, compared case-insensitively. Otherwise it keeps the scheme, authority, query and
 * fragment, replaces only the path, and the first matching when branch decides that path.
 */
fun modelBaseURLFromCephalonBaseURL(cephalonBaseURL: String): String? {
    val raw = cephalonBaseURL.trim()
    // The URI constructor throws on malformed input, and runCatching turns that into a null
    // return.
    val uri = runCatching { URI(raw) }.getOrNull() ?: return null
    val scheme = uri.scheme?.lowercase()
    if (scheme != "http" && scheme != "https") {
        return null
    }
    val path = uri.rawPath.orEmpty().trim(*charArrayOf())
    val root = when {
        path.endsWith("v1/model/v1") -> "/$path"
        path.endsWith("v1/model") -> "/$path"
        path.endsWith("") -> "/$path/model/v1"
        path.isEmpty() -> "/v1/model/v1"
        else -> "/$path/v1/model/v1"
    }
    return URI(
        uri.scheme,
        uri.rawAuthority,
        root,
        uri.rawQuery,
        uri.rawFragment
    ).toString()
}

/**
 * Maps a selected model ID to the ID sent for Cephalon provisioning. Traced cases: "" gives
 * "kimi-k2.5"; "deepseek/deepseek-v4-flash" and "deepseek-v4-flash" both give "kimi-k2.5";
 * "cephalon/foo" gives "foo"; "openai/gpt" gives null; a bare " foo " gives "foo".
 */
fun selectedCephalonModelIDForProvisioning(selectedModelID: String): String? {
    val trimmed = selectedModelID.trim()
    if (trimmed.isEmpty()) {
        return "kimi-k2.5"
    }
    // limit = 2 splits only on the first slash, so "cephalon/a/b" yields the model ID "a/b".
    val components = trimmed.split("/", limit = 2)
    if (components.size == 2) {
        if (trimmed == "deepseek/deepseek-v4-flash") {
            return "kimi-k2.5"
        }
        val providerID = components[0]
        val modelID = components[1]
        if (providerID != "cephalon" || modelID.isBlank()) {
            return null
        }
        return modelID
    }
    if (trimmed == "deepseek-v4-flash") {
        return "kimi-k2.5"
    }
    return trimmed
}

/**
 * Returns null when the base URL, model ID or API key is blank after trimming, or when the base
 * URL is not http or https. A blank provider ID becomes "deepseek", and the resolved ID is used as
 * both provider ID and provider name.
 */
fun customModelProvisioningDescriptor(
    providerID: String,
    baseURL: String,
    modelID: String,
    apiKey: String,
    apiKeyEnv: String,
    automaticModelProvisioningEnabled: Boolean,
    imageInputMode: HermesImageInputMode = HermesImageInputMode.Native,
    auxiliaryModels: List<HermesAuxiliaryModelProvisioningRoute> = emptyList()
): ModelProvisioningDescriptor.Custom? {
    val resolvedProviderID = providerID.trim().ifEmpty { "deepseek" }
    val resolvedBaseURL = baseURL.trim()
    val resolvedModelID = modelID.trim()
    val resolvedAPIKey = apiKey.trim()
    // A base URL that cannot be parsed yields a null scheme instead of an exception, and the
    // scheme check below then rejects it.
    val scheme = runCatching { URI(resolvedBaseURL).scheme?.lowercase() }.getOrNull()
    if (resolvedBaseURL.isEmpty() || resolvedModelID.isEmpty() || resolvedAPIKey.isEmpty()) {
        return null
    }
    if (scheme != "http" && scheme != "https") {
        return null
    }
    // Image annotation follows the automatic-provisioning flag and fills two positional slots of
    // the request.
    val annotateImages = automaticModelProvisioningEnabled
    // These arguments are positional, so their order must follow the ModelProvisioningRequest
    // constructor. A blank apiKeyEnv is sent as null. The receipt ID joins provider and model, for
    // example "deepseek/chat".
    return ModelProvisioningDescriptor.Custom(
        request = ModelProvisioningRequest(
            resolvedProviderID,
            resolvedProviderID,
            resolvedAPIKey,
            resolvedBaseURL,
            resolvedModelID,
            "chat_completions",
            apiKeyEnv.trim().takeIf { it.isNotEmpty() },
            automaticModelProvisioningEnabled,
            annotateImages,
            true,
            imageInputMode,
            annotateImages,
            auxiliaryModels = auxiliaryModels
        ),
        receiptModelID = "$resolvedProviderID/$resolvedModelID"
    )
}

/**
 * Checks run in a fixed order: empty payload, then ack-only reply, then non-JSON or wrong kind,
 * then restart-deferred match, then any error event, then a matching model.provisioned event. A
 * matching event whose restart failed returns RestartDeferred, even if another event in the same
 * reply is an error.
 */
internal fun decodeModelProvisioningResponse(
    payload: ByteArray?,
    request: ModelProvisioningRequest
): ModelProvisioningResult {
    if (payload == null || payload.isEmpty()) {
        throw ModelProvisioningException("设备没有返回模型配置结果。")
    }
    // The raw text becomes the exception message for non-JSON replies. A payload of only
    // whitespace trims to "", so the fallback copy is used instead.
    val raw = String(payload, Charsets.UTF_8).trim()
    // A bare lucy-edge acknowledgement means Hermes never reported the provisioning result.
    if (
        raw.startsWith("lucy-edge ack:") &&
        raw.contains("\"kind\":\"provision_model\"")
    ) {
        throw ModelProvisioningException("模型配置只被 lucy-edge 确认，Hermes 尚未返回 model.provisioned 结果；无法确认模型已经重载生效。")
    }
    val fallbackMessage = MODEL_PROVISIONING_UNAVAILABLE_MESSAGE
    val root = runCatching { JSONObject(raw) }.getOrElse {
        throw ModelProvisioningException(raw.ifEmpty { fallbackMessage })
    }
    val kind = root.optStringStrictOrNull("kind", "")
    if (kind != "hermes.chat.response") {
        throw ModelProvisioningException(raw.ifEmpty { fallbackMessage })
    }
    val assistantText = root.optStringStrictOrNull("assistant_text", "")
    // A missing events array is treated as empty. A non-object element throws JSONException, which
    // this function does not catch.
    val events = root.optJSONArrayStrictOrNull("events", "").orEmptyObjects("")
    // The message is the first present value among restart_error, the event text, assistant_text
    // and the built-in default.
    events.firstOrNull { it.matchesProvisionedModel(request) && it.isRestartDeferredModelProvisioningEvent() }
        ?.let { event ->
            return ModelProvisioningResult.RestartDeferred(
                message = event.optStringStrictOrNull("restart_error", "模型配置响应事件")
                    ?: event.optStringStrictOrNull("text", "模型配置响应事件")
                    ?: assistantText
                    ?: "模型配置已写入，等待 Hermes 服务重启后生效。",
                operationID = event.optStringStrictOrNull("operation_id", "模型配置响应事件"),
                desiredHash = event.optStringStrictOrNull("desired_hash", "模型配置响应事件")
            )
        }
    // Error events do not need to match the request. Any error event fails the whole reply once no
    // restart-deferred match was found.
    events.firstOrNull { it.isErrorModelProvisioningEvent() }?.let { event ->
        throw ModelProvisioningException(
            event.optStringStrictOrNull("text", "模型配置响应事件") ?: assistantText.orEmpty()
        )
    }
    // When nothing matches, assistant_text is preferred over the built-in explanation.
    val matchedEvent = events.firstOrNull { it.matchesProvisionedModel(request) }
        ?: throw ModelProvisioningException(
            assistantText
                ?: "Hermes 未返回匹配本次请求的 model.provisioned 结果，无法确认模型配置已经生效。"
        )
    // appliedConfig is filled only when applied_config_summary is a JSON object. The text falls
    // back to assistant_text.
    return ModelProvisioningResult.Applied(
        operationID = matchedEvent.optStringStrictOrNull("operation_id", "模型配置响应事件"),
        desiredHash = matchedEvent.optStringStrictOrNull("desired_hash", "模型配置响应事件"),
        appliedHash = matchedEvent.optStringStrictOrNull("applied_hash", "模型配置响应事件"),
        appliedConfig = matchedEvent.optJSONObjectStrictOrNull("applied_config_summary", "模型配置响应事件")
            ?.let(HermesModelConfigSnapshot::fromEvent),
        text = matchedEvent.optStringStrictOrNull("text", "模型配置响应事件") ?: assistantText
    )
}

/**
 * Uses the same guards as decodeModelProvisioningResponse except the ack check. Error events win
 * over snapshots, and the first model.config.snapshot event is returned.
 */
internal fun decodeModelConfigSnapshotResponse(payload: ByteArray?): HermesModelConfigSnapshot {
    if (payload == null || payload.isEmpty()) {
        throw ModelProvisioningException("设备没有返回模型配置结果。")
    }
    val raw = String(payload, Charsets.UTF_8).trim()
    val fallbackMessage = MODEL_PROVISIONING_UNAVAILABLE_MESSAGE
    val root = runCatching { JSONObject(raw) }.getOrElse {
        throw ModelProvisioningException(raw.ifEmpty { fallbackMessage })
    }
    val kind = root.optStringStrictOrNull("kind", "")
    if (kind != "hermes.chat.response") {
        throw ModelProvisioningException(raw.ifEmpty { fallbackMessage })
    }
    val assistantText = root.optStringStrictOrNull("assistant_text", "")
    val events = root.optJSONArrayStrictOrNull("events", "").orEmptyObjects("")
    events.firstOrNull { it.isErrorModelProvisioningEvent() }?.let { event ->
        throw ModelProvisioningException(
            event.optStringStrictOrNull("text", "模型配置响应事件") ?: assistantText.orEmpty()
        )
    }
    val event = events.firstOrNull {
        it.optStringStrictOrNull("event_type", "模型配置响应事件") == "model.config.snapshot"
    } ?: throw ModelProvisioningException(assistantText ?: "Hermes 未返回当前模型配置。")
    return HermesModelConfigSnapshot.fromEvent(event)
}

/**
 * Counts as restart-deferred when restart_status is exactly "restart_failed", or when the text
 * mentions the failed hermes-agent.service restart.
 */
private fun JSONObject.isRestartDeferredModelProvisioningEvent(): Boolean {
    return optStringStrictOrNull("restart_status", "模型配置响应事件") == "restart_failed" ||
        optStringStrictOrNull("text", "模型配置响应事件")
            ?.contains("restart hermes-agent.service failed") == true
}

/**
 * Matches a status of "error", or any event_type containing "error" in any case, for example
 * "model.ERROR".
 */
private fun JSONObject.isErrorModelProvisioningEvent(): Boolean {
    return optStringStrictOrNull("status", "模型配置响应事件") == "error" ||
        optStringStrictOrNull("event_type", "模型配置响应事件")
            ?.contains("error", ignoreCase = true) == true
}

private fun JSONObject.matchesProvisionedModel(
    request: ModelProvisioningRequest
): Boolean {
    if (optStringStrictOrNull("event_type", "模型配置响应事件") != "model.provisioned") {
        return false
    }
    val operationID = optStringStrictOrNull("operation_id", "模型配置响应事件")
    val desiredHash = optStringStrictOrNull("desired_hash", "模型配置响应事件")
    val providerID = optStringStrictOrNull("provider_id", "模型配置响应事件")
    val modelID = optStringStrictOrNull("model_id", "模型配置响应事件")
    val baseURL = optStringStrictOrNull("base_url", "模型配置响应事件")
    return (operationID == null || operationID == request.operationID) &&
        (desiredHash == null || desiredHash == request.effectiveDesiredHash) &&
        providerID.normalizedModelEventValue() == request.providerID.normalizedModelEventValue() &&
        modelID.normalizedModelEventValue() == request.modelID.normalizedModelEventValue() &&
        baseURL.normalizedModelEventURL() ==
        serializedHTTPBaseURL(request.baseURL).normalizedModelEventURL()
}

/**
 * slot and mode are always written. Each optional string is trimmed, and a blank value is passed
 * on as null.
 */
internal fun HermesAuxiliaryModelProvisioningRoute.toJson(): JSONObject {
    return JSONObject()
        .put("slot", slot.storageValue)
        .put("mode", mode.storageValue)
        .putNullableLocal("providerId", providerID?.trim()?.takeIf { it.isNotEmpty() })
        .putNullableLocal("providerName", providerName?.trim()?.takeIf { it.isNotEmpty() })
        .putNullableLocal("apiKey", apiKey?.trim()?.takeIf { it.isNotEmpty() })
        .putNullableLocal("baseUrl", baseURL?.trim()?.takeIf { it.isNotEmpty() })
        .putNullableLocal("modelId", modelID?.trim()?.takeIf { it.isNotEmpty() })
        .putNullableLocal("apiMode", apiMode?.trim()?.takeIf { it.isNotEmpty() })
        .putNullableLocal("keyEnv", keyEnv?.trim()?.takeIf { it.isNotEmpty() })
}

/**
 * Keeps only keys whose value is a JSON object. Keys holding strings, numbers, arrays or nulls are
 * dropped silently.
 */
internal fun JSONObject.toHermesRouteSnapshotMap(): Map<String, HermesModelRouteSnapshot> {
    return keys().asSequence()
        .mapNotNull { key ->
            when (val value = opt(key)) {
                is JSONObject -> key to HermesModelRouteSnapshot.fromJson(value)
                else -> null
            }
        }
        .toMap()
}

/**
 * Any Throwable is accepted. Anything that is not a LucyServiceHttpException with status 401 or
 * 403 gets the generic unavailable message.
 */
internal fun Throwable.toModelProvisioningTransportError(): ModelProvisioningException {
    val message = when ((this as? LucyServiceHttpException)?.statusCode) {
        401, 403 -> "没有设备模型配置权限，无法写入当前设备。"
        else -> MODEL_PROVISIONING_UNAVAILABLE_MESSAGE
    }
    return ModelProvisioningException(message)
}

internal fun makeModelProvisioningDesiredHash(
    providerID: String,
    providerName: String?,
    baseURL: String,
    modelID: String,
    apiMode: String?,
    keyEnv: String?,
    imageInputMode: HermesImageInputMode,
    auxiliaryModels: List<HermesAuxiliaryModelProvisioningRoute>
): String {
    return fnv1a64Hex(
        listOf(
            providerID,
            providerName.orEmpty(),
            serializedHTTPBaseURL(baseURL),
            modelID,
            apiMode.orEmpty(),
            keyEnv.orEmpty(),
            imageInputMode.storageValue,
            auxiliaryModels.auxiliarySignature()
        ).joinToString(separator = "")
    )
}

private fun serializedHTTPBaseURL(rawURL: String): String {
    val value = rawURL.trim()
    for (scheme in listOf("https", "http")) {
        val malformedPrefix = "$scheme:/"
        val validPrefix = "$scheme://"
        if (value.startsWith(malformedPrefix) && !value.startsWith(validPrefix)) {
            return validPrefix + value.substring(malformedPrefix.length)
        }
    }
    return value
}

// 64-bit FNV-1a over the UTF-8 bytes, rendered as unsigned hex.
private fun fnv1a64Hex(value: String): String {
    val bytes = value.toByteArray(Charsets.UTF_8)
    // The FNV-1a 64-bit offset basis, written as a signed Kotlin Long literal.
    var hash = -0x340d631b7bdddcdbL
    for (byte in bytes) {
        // Masking keeps negative bytes as 0..255. Without it, the byte 0xFF would sign-extend and
        // flip all the upper bits.
        hash = hash xor (byte.toLong() and 0xff)
        // Overflow wraps modulo 2^64, which the FNV-1a algorithm expects.
        hash *= 0x100000001b3L
    }
    // The unsigned conversion stops hashes with the top bit set from printing with a minus sign.
    // Leading zeros are not padded, so the result can be shorter than 16 characters.
    return java.lang.Long.toUnsignedString(hash, 16)
}

/**
 * Maps null to "" so that a missing event field equals a blank request field.
 */
private fun String?.normalizedModelEventValue(): String = this.orEmpty().trim()

private fun String?.normalizedModelEventURL(): String = this.orEmpty().trim().trimEnd(*charArrayOf())

/**
 * A null array becomes an empty list. Any non-object element throws JSONException, whose message
 * ends with the element's 1-based position.
 */
private fun JSONArray?.orEmptyObjects(context: String): List<JSONObject> {
    if (this == null) {
        return emptyList()
    }
    return (0 until length()).map { index ->
        when (val item = opt(index)) {
            is JSONObject -> item
            else -> throw JSONException("${context}${index + 1}")
        }
    }
}

/**
 * Decides whether a transport error's text is shown to the user as it is. Text containing Android,
 * Hermes, frame, native bridge or ticket, in any case, is rejected, and the caller then shows the
 * generic unavailable copy instead.
 */
internal fun String.isUserFacingModelProvisioningCopy(): Boolean {
    return contains("") &&
        !contains("Android", ignoreCase = true) &&
        !contains("") &&
        !contains("", ignoreCase = true) &&
        !contains("Hermes", ignoreCase = true) &&
        !contains("frame", ignoreCase = true) &&
        !contains("native bridge", ignoreCase = true) &&
        !contains("ticket", ignoreCase = true)
}
