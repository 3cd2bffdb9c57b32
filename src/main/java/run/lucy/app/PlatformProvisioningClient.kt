/*
 * Sends IM platform configuration writes and snapshot reads to a claimed device through the native
 * bridge, and turns the device's JSON replies into typed results. Each public call builds a JSON
 * envelope with a fresh UUID message id, then resolveConnectionTarget obtains or checks a connect
 * intent. sendRawPlatformEnvelope streams the bytes and gathers every reply chunk,
 * preferredPlatformResponsePayload picks one chunk, and a top-level decoder turns it into a result
 * or throws PlatformProvisioningException. The decoders share helpers that unwrap app frames,
 * reject error events and match events to the request, alongside a desired-hash function and a
 * normalizer for the several snapshot payload shapes.
 */
package run.lucy.app

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no mutable state, so calls are independent. The factory builds a control-plane client per
 * call only when no target is supplied, and forceP2POnly turns off relay fallback for every send.
 */
class PlatformProvisioningClient(
    private val controlPlaneClientFactory: (String, String?) -> ControlPlaneClient = { controlBaseUrl, authToken ->
        ControlPlaneClient(controlBaseUrl, authToken)
    },
    private val bridge: AndroidIrohBridge = NativeAndroidIrohBridge(),
    private val forceP2POnly: Boolean = false,
) {
    // Runs on Dispatchers.IO. It builds the configure envelope, sends it, and decodes the
    // preferred reply against the same request, so the reply event must match that request's
    // platform, operation id and desired hash.
    suspend fun configurePlatform(
        device: ClaimedLucyDevice,
        bootstrap: LucyRuntimeBootstrap,
        requesterInstallId: String,
        request: HermesPlatformProvisioningRequest,
        connectionTarget: HermesConnectionTarget? = null,
    ): HermesPlatformProvisioningResult = withContext(Dispatchers.IO) {
        val missingTicketMessage =
            "设备 ${device.effectiveDisplayName} 连接凭证缺失，无法写入 IM 平台配置。"
        // A null or blank backend mode both fall back to "gateway", so an empty string never
        // reaches the envelope.
        val backendMode = bootstrap.backendMode?.takeIf { it.isNotBlank() } ?: "gateway"
        // A new UUID per call, so two calls with identical requests still carry distinct message
        // ids.
        val requestId = UUID.randomUUID().toString()
        val payload = PlatformConfigureEnvelope(
            deliveryMode = backendMode,
            messageID = requestId,
            request = request,
        ).toJson().toString().toByteArray(Charsets.UTF_8)

        val responses = sendRawPlatformEnvelope(
            device = device,
            bootstrap = bootstrap,
            requesterInstallId = requesterInstallId,
            connectionTarget = connectionTarget,
            missingTicketMessage = missingTicketMessage,
            unavailableMessage = "设备连接不可用，无法写入 IM 平台配置。",
            payload = payload,
        )
        // An empty response list gives a null payload here, which the decoder reports as "no
        // result" rather than as a transport error.
        decodePlatformConfigureResponse(
            payload = responses.preferredPlatformResponsePayload(),
            request = request,
        )
    }

    // Same send path as configurePlatform, but the envelope carries no request. The result map may
    // be empty or hold several platforms, depending on the event shape the device returns.
    suspend fun fetchPlatformConfigSnapshots(
        device: ClaimedLucyDevice,
        bootstrap: LucyRuntimeBootstrap,
        requesterInstallId: String,
        connectionTarget: HermesConnectionTarget? = null,
    ): Map<HermesPlatformKind, HermesPlatformConfigSnapshot> = withContext(Dispatchers.IO) {
        val missingTicketMessage =
            "设备 ${device.effectiveDisplayName} 连接凭证缺失，无法读取 IM 平台配置。"
        val backendMode = bootstrap.backendMode?.takeIf { it.isNotBlank() } ?: "gateway"
        val requestId = UUID.randomUUID().toString()
        val payload = PlatformConfigSnapshotEnvelope(
            deliveryMode = backendMode,
            messageID = requestId,
        ).toJson().toString().toByteArray(Charsets.UTF_8)

        val responses = sendRawPlatformEnvelope(
            device = device,
            bootstrap = bootstrap,
            requesterInstallId = requesterInstallId,
            connectionTarget = connectionTarget,
            missingTicketMessage = missingTicketMessage,
            unavailableMessage = "设备连接不可用，无法读取 IM 平台配置。",
            payload = payload,
        )
        decodePlatformConfigSnapshotsResponse(
            payload = responses.preferredPlatformResponsePayload(),
        )
    }

    // Reads every platform's snapshot and picks one, so it costs a full read even for a single
    // platform. It throws when the device's reply lacks that platform, including when the map is
    // empty.
    @Throws(PlatformProvisioningException::class)
    suspend fun fetchPlatformConfigSnapshot(
        device: ClaimedLucyDevice,
        bootstrap: LucyRuntimeBootstrap,
        requesterInstallId: String,
        platform: HermesPlatformKind,
        connectionTarget: HermesConnectionTarget? = null,
    ): HermesPlatformConfigSnapshot {
        val snapshots = fetchPlatformConfigSnapshots(
            device = device,
            bootstrap = bootstrap,
            requesterInstallId = requesterInstallId,
            connectionTarget = connectionTarget,
        )
        val snapshot = snapshots[platform]
            ?: throw PlatformProvisioningException("Hermes 未返回 ${platform.displayName} 配置。")
        return snapshot
    }

    // The target is resolved and checked before anything is sent, so a bad or stale intent fails
    // without opening a stream. Every chunk the bridge delivers is kept in arrival order, and the
    // caller chooses among them. Only HermesTransportUnavailableException is rewrapped here; other
    // exceptions from the bridge propagate unchanged.
    private suspend fun sendRawPlatformEnvelope(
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
        val responses = mutableListOf<ByteArray>()
        try {
            bridge.sendRawStreamWithPolicy(
                intent = resolvedTarget.intent,
                relayPolicy = AndroidIrohRelayPolicy(
                    relayUrls = resolvedTarget.relayUrls,
                    disableRelayFallback = forceP2POnly,
                ),
                payload = payload,
            ) { responses += it }
        } catch (error: HermesTransportUnavailableException) {
            // A transport message passes through only if isUserFacingPlatformProvisioningCopy
            // accepts it. Otherwise the caller's generic unavailable text replaces it, so
            // technical wording is not shown.
            if (error.message.orEmpty().isUserFacingPlatformProvisioningCopy()) {
                throw PlatformProvisioningException(error.message.orEmpty())
            }
            throw PlatformProvisioningException(unavailableMessage)
        }
        return responses
    }

    // Needs controlBaseUrl and accountId from the bootstrap even when a target is passed in,
    // because the intent is checked against them. Without a target, a connect intent is requested
    // from the control plane with the bootstrap auth token, and relay URLs come from the
    // bootstrap.
    private suspend fun resolveConnectionTarget(
        device: ClaimedLucyDevice,
        bootstrap: LucyRuntimeBootstrap,
        requesterInstallId: String,
        connectionTarget: HermesConnectionTarget?,
        missingTicketMessage: String,
    ): HermesConnectionTarget {
        val controlBaseUrl = bootstrap.controlBaseUrl
            ?: throw PlatformProvisioningException("设备连接配置里的服务连接缺失，请重新导入设备激活链接。")
        val accountId = bootstrap.accountId
            ?: throw PlatformProvisioningException("设备连接配置里的账号关联缺失，请重新导入设备激活链接。")
        val resolvedTarget = connectionTarget ?: HermesConnectionTarget(
            intent = try {
                controlPlaneClientFactory(controlBaseUrl, bootstrap.authToken).createConnectIntent(
                    accountId = accountId,
                    requesterInstallId = requesterInstallId,
                    deviceId = device.controlDeviceId,
                )
            } catch (error: LucyServiceHttpException) {
                // HTTP failures become a permission message for 401 or 403 and the generic
                // unavailable message for any other status.
                throw error.toPlatformProvisioningTransportError()
            },
            relayUrls = bootstrap.relayUrls,
        )
        val intent = resolvedTarget.intent
        // These checks also cover caller-supplied targets, so one created for another account,
        // device or requester install id is rejected before sending. A requester mismatch is
        // reported as an expired target.
        if (intent.accountId != accountId) {
            throw PlatformProvisioningException("设备连接配置里的账号关联缺失，请重新导入设备激活链接。")
        }
        if (intent.deviceId != device.controlDeviceId) {
            throw PlatformProvisioningException("IM 平台配置连接目标与当前绑定设备不一致，请刷新设备列表后重试。")
        }
        if (intent.requesterInstallId != requesterInstallId) {
            throw PlatformProvisioningException("IM 平台配置连接目标已过期，请刷新设备列表后重试。")
        }
        val ticket = intent.ticket
        // Null and blank tickets are both rejected, using the caller-specific missing-credential
        // message.
        if (ticket.isNullOrBlank()) {
            throw PlatformProvisioningException(missingTicketMessage)
        }
        return resolvedTarget
    }
}

private const val PLATFORM_PROVISIONING_THREAD_ID = "lucy-platform-provisioning"
private const val PLATFORM_PROVISIONING_UNAVAILABLE_MESSAGE = "IM 平台配置暂不可用，请稍后重试。"
/**
 * Keys listed here are dropped from the desired-hash input in stablePlatformDesiredHash.
 */
private val PLATFORM_PROVISIONING_SECRET_KEYS = setOf(
    "FEISHU_APP_SECRET",
    "DINGTALK_CLIENT_SECRET",
    "WECOM_SECRET",
    "QQ_CLIENT_SECRET",
    "WEIXIN_TOKEN",
)

/**
 * Checks run in a fixed order. First come empty payload, edge-only ack and unparseable JSON, then
 * a non-chat frame. Next, any error event rejects the reply, even if a matching configured event
 * is also present. Only then is the first platform.configured event matching the request used.
 * Failure messages prefer text from the device, so the raw reply text can surface when it is not
 * JSON.
 */
internal fun decodePlatformConfigureResponse(
    payload: ByteArray?,
    request: HermesPlatformProvisioningRequest,
): HermesPlatformProvisioningResult {
    if (payload == null || payload.isEmpty()) {
        throw PlatformProvisioningException("设备没有返回 IM 平台配置结果。")
    }
    val text = payload.toString(Charsets.UTF_8).trim()
    // An edge-only acknowledgement means Hermes itself never answered.
    if (text.startsWith("lucy-edge ack:") && text.contains("\"kind\":\"platform_configure\"")) {
        throw PlatformProvisioningException("IM 平台配置只被 lucy-edge 确认，Hermes 尚未返回 platform.configured 结果；无法确认配置已经写入或重载生效。")
    }
    // A non-JSON reply becomes the exception message itself, and a blank reply falls back to the
    // generic unavailable message.
    val json = runCatching { JSONObject(text) }.getOrElse {
        throw PlatformProvisioningException(text.ifBlank { PLATFORM_PROVISIONING_UNAVAILABLE_MESSAGE })
    }
    val frame = json.asHermesPlatformChatResponse()
        ?: throw PlatformProvisioningException(text.ifBlank { PLATFORM_PROVISIONING_UNAVAILABLE_MESSAGE })
    if (frame.optStringStrictOrNull("kind", "IM 平台配置响应") != "hermes.chat.response") {
        throw PlatformProvisioningException(text.ifBlank { PLATFORM_PROVISIONING_UNAVAILABLE_MESSAGE })
    }
    val assistantText = frame.optStringStrictOrNull("assistant_text", "IM 平台配置响应")
    val events = frame.optJSONArrayStrictOrNull("events", "IM 平台配置响应").orEmptyObjects("IM 平台配置响应 events")
    val errorEvent = events.firstOrNull { it.isErrorPlatformProvisioningEvent() }
    if (errorEvent != null) {
        throw PlatformProvisioningException(
            errorEvent.optStringStrictOrNull("text", "IM 平台配置响应事件") ?: assistantText ?: "设备拒绝了 IM 平台配置。",
        )
    }
    // Only the first matching event is used, and later matching events are ignored.
    val event = events.firstOrNull { it.matchesPlatformConfiguredEvent(request) }
        ?: throw PlatformProvisioningException(
            assistantText ?: "Hermes 未返回匹配本次请求的 platform.configured 结果，无法确认 IM 平台配置。",
        )
    val restartStatus = event.optStringStrictOrNull("restart_status", "IM 平台配置响应事件")
    // A failed restart throws even though the event matched. The message comes from restart_error,
    // then the event text, then assistant_text, then a fixed fallback.
    if (restartStatus == "restart_failed") {
        throw PlatformProvisioningException(
            event.optStringStrictOrNull("restart_error", "IM 平台配置响应事件")
                ?: event.optStringStrictOrNull("text", "IM 平台配置响应事件")
                ?: assistantText
                ?: "Hermes 重启失败，IM 平台配置尚未确认生效。",
        )
    }
    // Snapshot sources are tried in order: a nested snapshot object, then applied_config_summary,
    // then the event itself. Only the last attempt has its exception caught, so the result may be
    // null without failing the call.
    val snapshot = (
        event.optJSONObjectStrictOrNull("snapshot", "IM 平台配置响应事件")
            ?.let { HermesPlatformConfigSnapshot.fromEvent(it, request.platform) }
            ?: event.optJSONObjectStrictOrNull("applied_config_summary", "IM 平台配置响应事件")
                ?.let { HermesPlatformConfigSnapshot.fromEvent(it, request.platform) }
            ?: kotlin.runCatching { HermesPlatformConfigSnapshot.fromEvent(event, request.platform) }.getOrNull()
    )
    val qrLogin = HermesPlatformQrLoginState.fromEvent(event)
    val inferredWeixinStatus = event.inferredWeixinQrStatus(request.platform, restartStatus)
    val effectiveText = event.optStringStrictOrNull("text", "IM 平台配置响应事件") ?: assistantText
    // A pending restart is detected in two ways: restart_status "restart_pending" in any case, or
    // a snapshot whose status is WrittenPendingRestart. Either one gives RestartPending;
    // everything else counts as Applied.
    return when {
        restartStatus.equals("restart_pending", ignoreCase = true) ->
            HermesPlatformProvisioningResult.RestartPending(
                platform = request.platform,
                message = effectiveText ?: "IM 平台配置已写入，等待 Hermes 重启加载后生效。",
                snapshot = snapshot,
                qrLogin = qrLogin,
                restartStatus = restartStatus,
            )
        snapshot?.status == HermesPlatformStatus.WrittenPendingRestart ->
            HermesPlatformProvisioningResult.RestartPending(
                platform = request.platform,
                message = effectiveText ?: "IM 平台配置已写入，等待 Hermes 重启加载后生效。",
                snapshot = snapshot,
                qrLogin = qrLogin,
                restartStatus = restartStatus,
            )
        else ->
            HermesPlatformProvisioningResult.Applied(
                platform = request.platform,
                action = event.optStringStrictOrNull("action", "IM 平台配置响应事件"),
                snapshot = snapshot,
                text = effectiveText,
                qrLogin = qrLogin,
                restartStatus = restartStatus,
                weixinQrStatus = qrLogin?.status ?: inferredWeixinStatus,
            )
    }
}

/**
 * Returns null for every platform except HermesPlatformKind.Weixin. For that platform, a pending
 * or requested restart, or configured=true, counts as Confirmed regardless of the status field.
 * Otherwise the status string is trimmed and lower-cased before mapping, so " Expired " gives
 * Expired, "cancelled" maps to Error, and unknown values give null.
 */
private fun JSONObject.inferredWeixinQrStatus(
    platform: HermesPlatformKind,
    restartStatus: String?,
): HermesPlatformQrLoginStatus? {
    if (platform != HermesPlatformKind.Weixin) return null
    if (
        restartStatus.equals("restart_pending", ignoreCase = true) ||
        restartStatus.equals("restart_requested", ignoreCase = true) ||
        optBooleanOrNull("configured", "IM 平台配置响应事件") == true
    ) {
        return HermesPlatformQrLoginStatus.Confirmed
    }
    return when (optStringStrictOrNull("status", "IM 平台配置响应事件")?.trim()?.lowercase()) {
        "pending" -> HermesPlatformQrLoginStatus.Pending
        "confirmed" -> HermesPlatformQrLoginStatus.Confirmed
        "expired" -> HermesPlatformQrLoginStatus.Expired
        "cancelled" -> HermesPlatformQrLoginStatus.Error
        "failed", "error" -> HermesPlatformQrLoginStatus.Error
        else -> null
    }
}

// Prefers the latest payload that decodes to a Hermes chat response, else the last one.
internal fun List<ByteArray>.preferredPlatformResponsePayload(): ByteArray? {
    // Chunks are scanned newest first. For example, [ack, chatResponse, ack2] yields chatResponse,
    // while [ack1, ack2] yields ack2, which the decoder then rejects as an edge-only ack or
    // non-chat reply.
    return asReversed().firstOrNull { payload ->
        val response = runCatching { JSONObject(payload.toString(Charsets.UTF_8).trim()) }.getOrNull()
        response?.asHermesPlatformChatResponse() != null
    } ?: lastOrNull()
}

/**
 * The platform must equal the request's storage value. A missing operation_id or desired_hash acts
 * as a wildcard, but a present value must match exactly: an event with operation_id "a" never
 * matches a request whose operationID is "b".
 */
private fun JSONObject.matchesPlatformConfiguredEvent(request: HermesPlatformProvisioningRequest): Boolean {
    if (optStringStrictOrNull("event_type", "IM 平台配置响应事件") != "platform.configured") return false
    val eventPlatform = optStringStrictOrNull("platform", "IM 平台配置响应事件")
    val eventOperationId = optStringStrictOrNull("operation_id", "IM 平台配置响应事件")
    val eventDesiredHash = optStringStrictOrNull("desired_hash", "IM 平台配置响应事件")
    return eventPlatform == request.platform.storageValue &&
        (eventOperationId == null || eventOperationId == request.operationID) &&
        (eventDesiredHash == null || eventDesiredHash == request.desiredHash)
}

/**
 * Events for HermesPlatformKind.Weixin that carry a qr_login object are never treated as errors,
 * so a QR status of "error" reaches the result instead of throwing. For other events, either
 * status "error" or any event_type containing "error" in any case counts.
 */
private fun JSONObject.isErrorPlatformProvisioningEvent(): Boolean {
    val platform = HermesPlatformKind.fromStorageValue(optStringStrictOrNull("platform", "IM 平台配置响应事件"))
    if (platform == HermesPlatformKind.Weixin && optJSONObjectStrictOrNull("qr_login", "IM 平台配置响应事件") != null) {
        return false
    }
    return optStringStrictOrNull("status", "IM 平台配置响应事件") == "error" ||
        optStringStrictOrNull("event_type", "IM 平台配置响应事件")?.contains("error", ignoreCase = true) == true
}

// Unwraps a chat response that may be embedded as JSON text inside an app frame.
private fun JSONObject.asHermesPlatformChatResponse(): JSONObject? {
    // Objects that are not a chat response or an app frame give null. For a frame, assistant_text
    // is tried before text, and a candidate is used only if it parses as JSON whose kind is
    // hermes.chat.response.
    if (optStringStrictOrNull("kind", "IM 平台配置响应") == "hermes.chat.response") return this
    if (optStringStrictOrNull("kind", "IM 平台配置响应") != "hermes.app.frame") return null
    sequenceOf(
        optStringStrictOrNull("assistant_text", "Hermes App frame"),
        optStringStrictOrNull("text", "Hermes App frame"),
    ).firstNotNullOfOrNull { candidate ->
        candidate?.takeIf { it.isNotBlank() }?.let { text ->
            runCatching { JSONObject(text) }.getOrNull()
        }?.takeIf {
            it.optStringStrictOrNull("kind", "IM 平台配置响应") == "hermes.chat.response"
        }
    }?.let { return it }
    return null
}

/**
 * Uses the same guard sequence as decodePlatformConfigureResponse, but looks for the first
 * platform.config.snapshot event and needs no request to match against.
 */
internal fun decodePlatformConfigSnapshotsResponse(payload: ByteArray?): Map<HermesPlatformKind, HermesPlatformConfigSnapshot> {
    if (payload == null || payload.isEmpty()) {
        throw PlatformProvisioningException("设备没有返回 IM 平台配置结果。")
    }
    val text = payload.toString(Charsets.UTF_8).trim()
    if (text.startsWith("lucy-edge ack:") && text.contains("\"kind\":\"platform_config_snapshot\"")) {
        throw PlatformProvisioningException("IM 平台配置读取只被 lucy-edge 确认，Hermes 尚未返回 platform.config.snapshot 结果；无法确认当前配置。")
    }
    val json = runCatching { JSONObject(text) }.getOrElse {
        throw PlatformProvisioningException(text.ifBlank { PLATFORM_PROVISIONING_UNAVAILABLE_MESSAGE })
    }
    val frame = json.asHermesPlatformChatResponse()
        ?: throw PlatformProvisioningException(text.ifBlank { PLATFORM_PROVISIONING_UNAVAILABLE_MESSAGE })
    if (frame.optStringStrictOrNull("kind", "IM 平台配置响应") != "hermes.chat.response") {
        throw PlatformProvisioningException(text.ifBlank { PLATFORM_PROVISIONING_UNAVAILABLE_MESSAGE })
    }
    val assistantText = frame.optStringStrictOrNull("assistant_text", "IM 平台配置响应")
    val events = frame.optJSONArrayStrictOrNull("events", "IM 平台配置响应").orEmptyObjects("IM 平台配置响应 events")
    val errorEvent = events.firstOrNull { it.isErrorPlatformProvisioningEvent() }
    if (errorEvent != null) {
        throw PlatformProvisioningException(
            errorEvent.optStringStrictOrNull("text", "IM 平台配置响应事件") ?: assistantText ?: "设备拒绝了 IM 平台配置读取。",
        )
    }
    val event = events.firstOrNull {
        it.optStringStrictOrNull("event_type", "IM 平台配置响应事件") == "platform.config.snapshot"
    } ?: throw PlatformProvisioningException(assistantText ?: "Hermes 未返回当前 IM 平台配置。")
    // With a platforms object, only configurable kinds whose key is present and not JSON null are
    // included. Each entry is built from the whole event plus the platform, so an empty platforms
    // object gives an empty map. Without platforms, the event is read as a single snapshot keyed
    // by its own platform.
    val platforms = event.optJSONObjectStrictOrNull("platforms", "IM 平台配置响应事件")
    if (platforms != null) {
        return buildMap {
            HermesPlatformKind.configurableEntries.forEach { platform ->
                if (platforms.has(platform.storageValue) && !platforms.isNull(platform.storageValue)) {
                    put(platform, HermesPlatformConfigSnapshot.fromEvent(event, platform))
                }
            }
        }
    }
    val snapshot = HermesPlatformConfigSnapshot.fromEvent(event)
    return mapOf(snapshot.platform to snapshot)
}

@Throws(PlatformProvisioningException::class)
private fun decodePlatformConfigSnapshotResponse(payload: ByteArray?, platform: HermesPlatformKind): HermesPlatformConfigSnapshot =
    decodePlatformConfigSnapshotsResponse(payload)[platform]
        ?: throw PlatformProvisioningException("Hermes 未返回 ${platform.displayName} 配置。")

/**
 * A null array gives an empty list. Any element that is not an object throws JSONException with
 * its 1-based position, so index 0 is reported as item 1.
 */
private fun JSONArray?.orEmptyObjects(context: String): List<JSONObject> {
    if (this == null) return emptyList()
    return (0 until length()).map { index ->
        opt(index) as? JSONObject ?: throw JSONException("$context 第 ${index + 1} 项不是对象")
    }
}

/**
 * An object entry reads value, configured and secret, with missing flags treated as false. A
 * string counts as configured when non-blank, and a boolean becomes "true" or "false" with
 * configured equal to itself. Numbers, arrays and nulls are dropped from the map.
 */
internal fun JSONObject.toHermesPlatformFieldMap(): Map<String, HermesPlatformFieldSnapshot> =
    keys().asSequence().mapNotNull { key ->
        when (val value = opt(key)) {
            is JSONObject -> key to HermesPlatformFieldSnapshot(
                name = key,
                value = value.optStringStrictOrNull("value", "IM 平台配置字段"),
                configured = value.optBooleanOrNull("configured", "IM 平台配置字段") ?: false,
                secret = value.optBooleanOrNull("secret", "IM 平台配置字段") ?: false,
            )
            is String -> key to HermesPlatformFieldSnapshot(key, value, value.isNotBlank(), false)
            is Boolean -> key to HermesPlatformFieldSnapshot(key, value.toString(), value, false)
            else -> null
        }
    }.toMap()

/**
 * Handles three shapes and always returns a copy when it changes anything, leaving the receiver
 * untouched. A platforms map is used only when a platform is requested; otherwise the code falls
 * through to the summary or flat checks.
 */
@Throws(JSONException::class)
internal fun JSONObject.normalizedPlatformSnapshotPayload(
    requestedPlatform: HermesPlatformKind?,
): JSONObject {
    val payload = this
    val platforms = payload.optJSONObjectStrictOrNull("platforms", "IM 平台配置快照")
    if (platforms != null && requestedPlatform != null) {
        // A requested platform absent from the map is an error here rather than an empty result.
        val replacement = platforms.optJSONObjectStrictOrNull(requestedPlatform.storageValue, "IM 平台配置快照 platforms")
            ?: throw JSONException("IM 平台配置快照缺少 ${requestedPlatform.displayName}")
        val normalized = JSONObject(replacement.toString())
        // In this branch, top-level fields only fill gaps in the per-platform copy, except
        // snapshot_id, which is always taken from the top level.
        if (normalized.optStringStrictOrNull("platform", "IM 平台配置快照").isNullOrBlank()) {
            normalized.put("platform", requestedPlatform.storageValue)
        }
        if (normalized.optLongOrNull("runtime_started_at_ms", "IM 平台配置快照") == null) {
            payload.optLongOrNull("runtime_started_at_ms", "IM 平台配置快照")?.let {
                normalized.put("runtime_started_at_ms", it)
            }
        }
        // If the copy lacks runtime_config_loaded, the top-level runtime_config_loaded is copied.
        // The let returns non-null then, which skips the block. Only when that is also absent is
        // runtime_loaded copied under the runtime_config_loaded name.
        if (
            normalized.optBooleanOrNull("runtime_config_loaded", "IM 平台配置快照") == null &&
            payload.optBooleanOrNull("runtime_config_loaded", "IM 平台配置快照")?.let {
                normalized.put("runtime_config_loaded", it)
            } == null &&
            payload.optBooleanOrNull("runtime_loaded", "IM 平台配置快照") != null
        ) {
            payload.optBooleanOrNull("runtime_loaded", "IM 平台配置快照")?.let {
                normalized.put("runtime_config_loaded", it)
            }
        }
        if (normalized.optStringStrictOrNull("restart_status", "IM 平台配置快照").isNullOrBlank()) {
            payload.optStringStrictOrNull("restart_status", "IM 平台配置快照")?.let {
                normalized.put("restart_status", it)
            }
        }
        if (normalized.optStringStrictOrNull("text", "IM 平台配置快照").isNullOrBlank()) {
            payload.optStringStrictOrNull("text", "IM 平台配置快照")?.let {
                normalized.put("text", it)
            }
        }
        payload.optStringStrictOrNull("snapshot_id", "IM 平台配置快照")?.let {
            normalized.put("snapshot_id", it)
        }
        return normalized
    }
    // Unlike the platforms branch, top-level restart, runtime, text and snapshot_id values here
    // overwrite whatever the summary already holds.
    if (payload.optJSONObjectStrictOrNull("applied_config_summary", "IM 平台配置快照") != null) {
        val summary = payload.optJSONObjectStrictOrNull("applied_config_summary", "IM 平台配置快照") ?: return payload
        val normalized = JSONObject(summary.toString())
        if (requestedPlatform != null && normalized.optStringStrictOrNull("platform", "IM 平台配置快照").isNullOrBlank()) {
            normalized.put("platform", requestedPlatform.storageValue)
        }
        // A key field in the summary overwrites platform, including the value just filled from
        // requestedPlatform.
        normalized.optStringStrictOrNull("key", "IM 平台配置快照")?.let {
            normalized.put("platform", it)
        }
        payload.optStringStrictOrNull("restart_status", "IM 平台配置快照")?.let {
            normalized.put("restart_status", it)
        }
        payload.optBooleanOrNull("runtime_config_loaded", "IM 平台配置快照")?.let {
            normalized.put("runtime_config_loaded", it)
        }
        payload.optLongOrNull("runtime_started_at_ms", "IM 平台配置快照")?.let {
            normalized.put("runtime_started_at_ms", it)
        }
        payload.optStringStrictOrNull("text", "IM 平台配置快照")?.let {
            normalized.put("text", it)
        }
        payload.optStringStrictOrNull("snapshot_id", "IM 平台配置快照")?.let {
            normalized.put("snapshot_id", it)
        }
        return normalized
    }
    // A flat payload is copied only to fill a missing platform; otherwise the receiver itself is
    // returned.
    if (requestedPlatform != null && payload.optStringStrictOrNull("platform", "IM 平台配置快照").isNullOrBlank()) {
        return JSONObject(payload.toString()).apply {
            put("platform", requestedPlatform.storageValue)
        }
    }
    return payload
}

// Secret values are left out so the hash can be compared without exposing them.
internal fun stablePlatformDesiredHash(
    platform: HermesPlatformKind,
    mode: HermesPlatformProvisioningMode,
    values: Map<String, String>,
): String {
    val canonical = values
        .filterKeys { it !in PLATFORM_PROVISIONING_SECRET_KEYS }
        .map { "${it.key}=${it.value}" }
        .sorted()
        .joinToString("\u001e")
    return stablePlatformFnv1a64Hex(
        listOf(
            platform.storageValue,
            mode.hashValue,
            canonical,
        ).joinToString("\u001d"),
    )
}

private val HermesPlatformProvisioningMode.hashValue: String
    get() = if (this == HermesPlatformProvisioningMode.Configure) "" else storageValue

/**
 * FNV-1a over the UTF-8 bytes: each byte is xored in unsigned, then multiplied with 64-bit
 * wraparound.
 */
private fun stablePlatformFnv1a64Hex(value: String): String {
    var hash = -0x340d631b7bdddcdbL
    value.toByteArray(Charsets.UTF_8).forEach { byte ->
        hash = hash xor (byte.toLong() and 0xffL)
        hash *= 0x100000001b3L
    }
    // The unsigned hex has no zero padding, so the digit count can be below 16, and comparisons
    // must use the whole string.
    return "fnv1a64:${hash.toULong().toString(16)}"
}

@Suppress("unused")
fun stableHermesPlatformDesiredHashForTest(
    platform: HermesPlatformKind,
    mode: HermesPlatformProvisioningMode = HermesPlatformProvisioningMode.Configure,
    values: Map<String, String>,
): String = stablePlatformDesiredHash(platform, mode, values)

internal fun Throwable.toPlatformProvisioningTransportError(): PlatformProvisioningException =
    PlatformProvisioningException(
        when ((this as? LucyServiceHttpException)?.statusCode) {
            401, 403 -> "没有 IM 平台配置权限，无法写入当前设备。"
            else -> PLATFORM_PROVISIONING_UNAVAILABLE_MESSAGE
        }
    )

/**
 * Accepts only text mentioning the device and free of the listed technical terms, checked in any
 * case where marked. For example, "设备离线" passes, while "设备 iroh 连接失败" falls back to the caller's
 * generic message.
 */
internal fun String.isUserFacingPlatformProvisioningCopy(): Boolean =
    contains("设备") &&
        !contains("Android", ignoreCase = true) &&
        !contains("模拟") &&
        !contains("iroh", ignoreCase = true) &&
        !contains("frame", ignoreCase = true) &&
        !contains("native bridge", ignoreCase = true) &&
        !contains("ticket", ignoreCase = true)
