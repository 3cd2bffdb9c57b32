/*
 * Sends durable messaging requests to a claimed device over the bridge's raw stream and returns
 * the replies: unread inbox listing, message sync, read receipts and conversation deletion. Each
 * public method moves to the IO dispatcher, picks an install id, builds a typed request payload
 * and passes it to sendDurableRequest with a kind string and fallback error text.
 * sendDurableRequest gets a connection target from the control plane when none is given, wraps the
 * payload in a versioned envelope, collects the response frames and checks the first one. Failures
 * at each step are thrown as HermesTransportUnavailableException.
 */
package run.lucy.app

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Both dependencies can be replaced through the constructor; the defaults build a
 * ControlPlaneClient per call to the factory and a NativeAndroidIrohBridge.
 */
class HermesDurableMessageClient(
    private val controlPlaneClientFactory: (baseUrl: String, authToken: String?) -> ControlPlaneClient = { baseUrl, authToken ->
        ControlPlaneClient(baseUrl, authToken)
    },
    private val bridge: AndroidIrohBridge = NativeAndroidIrohBridge(),
) {
    suspend fun listUnreadConversations(
        device: ClaimedLucyDevice,
        bootstrap: LucyRuntimeBootstrap,
        requesterInstallId: String,
        forceDirectOnly: Boolean = false,
        connectionTarget: HermesConnectionTarget? = null,
    ): DurableInboxSyncResult = withContext(Dispatchers.IO) {
        // The bootstrap's install id wins after trimming. If it is null or only whitespace, it
        // trims to empty and requesterInstallId is used instead, so " abc " becomes "abc" and "  "
        // falls back.
        val installId = bootstrap.installId?.trim().orEmpty().ifEmpty { requesterInstallId }
        val response = sendDurableRequest(
            device = device,
            bootstrap = bootstrap,
            requesterInstallId = requesterInstallId,
            kind = "message.inbox.unread",
            payload = DurableInboxUnreadRequest(installId = installId).toJson(),
            forceDirectOnly = forceDirectOnly,
            connectionTarget = connectionTarget,
            transportFailureMessage = "设备消息收件箱补拉失败，请稍后重试。",
        )
        // A response without a payload object becomes a transport exception rather than an empty
        // result.
        return@withContext DurableInboxSyncResult.fromPayload(
            response.optJSONObjectStrictOrNull("payload", "durable inbox sync response")
                ?: throw HermesTransportUnavailableException("设备消息收件箱响应缺少 payload。"),
        )
    }

    // A null afterSequence is passed unchanged into the request payload, and limit defaults to 100
    // when the caller omits it.
    suspend fun syncMessages(
        device: ClaimedLucyDevice,
        bootstrap: LucyRuntimeBootstrap,
        requesterInstallId: String,
        conversationId: String,
        afterSequence: Long?,
        limit: Int = 100,
        forceDirectOnly: Boolean = false,
        connectionTarget: HermesConnectionTarget? = null,
    ): DurableMessageSyncResult = withContext(Dispatchers.IO) {
        val installId = bootstrap.installId?.trim().orEmpty().ifEmpty { requesterInstallId }
        val response = sendDurableRequest(
            device = device,
            bootstrap = bootstrap,
            requesterInstallId = requesterInstallId,
            kind = "message.sync",
            payload = DurableMessageSyncRequest(conversationId = conversationId, installId = installId, afterSequence = afterSequence, limit = limit).toJson(),
            forceDirectOnly = forceDirectOnly,
            connectionTarget = connectionTarget,
            transportFailureMessage = "设备消息补拉失败，请稍后重试。",
        )
        return@withContext DurableMessageSyncResult.fromPayload(
            response.optJSONObjectStrictOrNull("payload", "durable message sync response")
                ?: throw HermesTransportUnavailableException("设备消息补拉响应缺少 payload。"),
        )
    }

    suspend fun markMessageRead(
        device: ClaimedLucyDevice,
        bootstrap: LucyRuntimeBootstrap,
        requesterInstallId: String,
        conversationId: String,
        messageId: String,
        forceDirectOnly: Boolean = false,
        connectionTarget: HermesConnectionTarget? = null,
    ): Unit = withContext(Dispatchers.IO) {
        val normalizedMessageId = messageId.trim()
        // A blank message id returns before any target lookup or network call, so nothing is sent.
        if (normalizedMessageId.isBlank()) return@withContext
        val installId = bootstrap.installId?.trim().orEmpty().ifEmpty { requesterInstallId }
        sendDurableRequest(
            device = device,
            bootstrap = bootstrap,
            requesterInstallId = requesterInstallId,
            kind = "message.read",
            payload = DurableMessageReadRequest(conversationId = conversationId, messageId = normalizedMessageId, installId = installId).toJson(),
            forceDirectOnly = forceDirectOnly,
            connectionTarget = connectionTarget,
            transportFailureMessage = "设备消息已读同步失败，请稍后重试。",
        )
    }

    // Unlike the sync methods, this returns the whole response envelope, including the ok flag,
    // instead of parsing a payload.
    suspend fun deleteConversation(
        device: ClaimedLucyDevice,
        bootstrap: LucyRuntimeBootstrap,
        requesterInstallId: String,
        conversationId: String,
        stopRunning: Boolean,
        forceDirectOnly: Boolean = false,
        connectionTarget: HermesConnectionTarget? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        val installId = bootstrap.installId?.trim().orEmpty().ifEmpty { requesterInstallId }
        return@withContext sendDurableRequest(
            device = device,
            bootstrap = bootstrap,
            requesterInstallId = requesterInstallId,
            kind = "message.conversation.delete",
            payload = DurableConversationDeleteRequest(
                conversationId = conversationId,
                installId = installId,
                stopRunning = stopRunning,
            ).toJson(),
            forceDirectOnly = forceDirectOnly,
            connectionTarget = connectionTarget,
            transportFailureMessage = "设备会话删除失败，请稍后重试。",
        )
    }

    internal suspend fun sendDurableRequest(
        device: ClaimedLucyDevice,
        bootstrap: LucyRuntimeBootstrap,
        requesterInstallId: String,
        kind: String,
        payload: JSONObject,
        forceDirectOnly: Boolean,
        connectionTarget: HermesConnectionTarget?,
        transportFailureMessage: String,
    ): JSONObject {
        // A caller-supplied target skips the control plane entirely. Otherwise every request
        // creates a fresh connect intent.
        val target = connectionTarget ?: resolveTarget(device, bootstrap, requesterInstallId)
        // The kind prefixes the request id, e.g. "message.sync-" followed by a random UUID, so ids
        // differ on every call.
        val requestId = "$kind-${UUID.randomUUID()}"
        val requestPayload = JSONObject()
            .put("version", 1)
            .put("kind", kind)
            .put("request_id", requestId)
            .put("payload", payload)

        // The bridge delivers frames through the callback. Only the first frame is read later, and
        // any extra frames are ignored.
        val frames = mutableListOf<ByteArray>()
        try {
            // forceDirectOnly becomes requireDirectDataPath in the relay policy, while the relay
            // URLs come from the target.
            bridge.sendRawStreamWithPolicy(
                intent = target.intent,
                relayPolicy = AndroidIrohRelayPolicy(target.relayUrls, requireDirectDataPath = forceDirectOnly),
                payload = requestPayload.toString().toByteArray(),
            ) { frame ->
                frames += frame
            }
        } catch (error: HermesTransportUnavailableException) {
            // Only HermesTransportUnavailableException is caught here, and any other exception
            // propagates unchanged. A null message becomes empty, which fails the user-facing
            // check below.
            val resolvedMessage = error.message.orEmpty()
            throw HermesTransportUnavailableException(
                if (isUserFacingDurableTransportCopy(resolvedMessage)) {
                    error.message.orEmpty()
                } else {
                    transportFailureMessage
                },
            )
        }

        // A stream that returned no frames at all is reported as a missing response.
        val responseFrame = frames.firstOrNull()
            ?: throw HermesTransportUnavailableException("设备没有返回消息同步响应。")
        val response = try {
            // The frame is decoded as UTF-8. Any parse failure, including a reply that is not a
            // JSON object, is replaced by a fixed message.
            JSONObject(responseFrame.toString(Charsets.UTF_8))
        } catch (error: Throwable) {
            throw HermesTransportUnavailableException("设备返回了无法解析的消息同步响应。")
        }
        // The ok flag must be exactly true, so a missing, false or non-boolean flag all count as
        // failure.
        if (response.optBooleanOrNull("ok", "durable data-plane response") != true) {
            // The device's error message is preferred. If the error object or its message is
            // absent, the operation's fallback text is used.
            val errorObject = response.optJSONObjectStrictOrNull("error", "durable data-plane response")
            throw HermesTransportUnavailableException(
                errorObject?.let { it.optStringStrictOrNull("message", "durable data-plane error") } ?: transportFailureMessage,
            )
        }
        return response
    }

    private suspend fun resolveTarget(
        device: ClaimedLucyDevice,
        bootstrap: LucyRuntimeBootstrap,
        requesterInstallId: String,
    ): HermesConnectionTarget {
        // A missing base URL or account id throws before any control-plane call.
        val controlBaseUrl = bootstrap.controlBaseUrl
            ?: throw HermesTransportUnavailableException("设备连接配置里的服务连接缺失，请重新导入设备激活链接。")
        val accountId = bootstrap.accountId
            ?: throw HermesTransportUnavailableException("设备连接配置里的账号关联缺失，请重新导入设备激活链接。")
        val client = controlPlaneClientFactory(controlBaseUrl, bootstrap.authToken)
        val intent = client.createConnectIntent(accountId, requesterInstallId, device.controlDeviceId)
        // An intent whose ticket is null or blank is rejected, because the device cannot be
        // reached without one.
        if (intent.ticket.isNullOrBlank()) {
            throw HermesTransportUnavailableException("设备 ${device.effectiveDisplayName} 连接凭证缺失，无法补拉设备消息。")
        }
        return HermesConnectionTarget(
            intent = intent,
            relayUrls = bootstrap.relayUrls,
        )
    }

    // Only device-level messages without transport internals are shown to the user as-is.
    private fun isUserFacingDurableTransportCopy(text: String): Boolean {
        // The text must contain the device term and none of the listed markers. The Latin markers
        // are matched case-insensitively, so a message mentioning "IROH" or "Frame" is replaced by
        // the fallback text.
        return text.contains("设备") &&
            !text.contains("Android", ignoreCase = true) &&
            !text.contains("模拟") &&
            !text.contains("iroh", ignoreCase = true) &&
            !text.contains("frame", ignoreCase = true) &&
            !text.contains("native bridge", ignoreCase = true) &&
            !text.contains("ticket", ignoreCase = true)
    }
}
