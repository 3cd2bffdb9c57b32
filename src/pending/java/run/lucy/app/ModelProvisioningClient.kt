package run.lucy.app

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Relay fallback is set once per client and applied to every send through the relay policy.
 */
class ModelProvisioningClient(
    private val controlPlaneClientFactory: (String, String?) -> ControlPlaneClient = { baseUrl, authToken ->
        ControlPlaneClient(baseUrl = baseUrl, authToken = authToken)
    },
    private val bridge: AndroidIrohBridge = NativeAndroidIrohBridge(),
    private val disableRelayFallback: Boolean = false,
) {
    // Runs on the IO dispatcher because target resolution and the stream send block on the
    // network.
    suspend fun provisionModel(
        device: ClaimedLucyDevice,
        bootstrap: LucyRuntimeBootstrap,
        requesterInstallId: String,
        request: ModelProvisioningRequest,
        connectionTarget: HermesConnectionTarget? = null,
    ): ModelProvisioningResult = withContext(Dispatchers.IO) {
        val missingTicketMessage = "设备 ${device.effectiveDisplayName} 连接凭证缺失，无法写入模型配置。"
        // A blank or missing backend mode falls back to "gateway"; each call gets a new random
        // request ID.
        val envelope = ModelProvisioningEnvelope(
            backendMode = bootstrap.backendMode?.takeIf(String::isNotBlank) ?: "gateway",
            requestId = UUID.randomUUID().toString(),
            request = request,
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
        // Only the last frame received is decoded; an empty stream passes null, which the decoder
        // must handle.
        decodeModelProvisioningResponse(responses.lastOrNull(), request)
    }

    suspend fun fetchModelConfigSnapshot(
        device: ClaimedLucyDevice,
        bootstrap: LucyRuntimeBootstrap,
        requesterInstallId: String,
        connectionTarget: HermesConnectionTarget? = null,
    ): HermesModelConfigSnapshot = withContext(Dispatchers.IO) {
        val missingTicketMessage = "设备 ${device.effectiveDisplayName} 连接凭证缺失，无法读取模型配置。"
        val envelope = ModelConfigSnapshotEnvelope(
            backendMode = bootstrap.backendMode?.takeIf(String::isNotBlank) ?: "gateway",
            requestId = UUID.randomUUID().toString(),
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

    // Shared by both the read and write paths; each supplies its own user-facing messages so
    // errors name the operation that failed.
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
        // Frames are collected in arrival order from the streaming callback and returned only
        // after the send call completes.
        val frames = mutableListOf<ByteArray>()
        try {
            bridge.sendRawStreamWithPolicy(
                intent = resolvedTarget.intent,
                relayPolicy = AndroidIrohRelayPolicy(
                    urls = resolvedTarget.relayUrls,
                    disableRelayFallback = disableRelayFallback,
                ),
                payload = payload,
            ) { frames += it }
        } catch (error: HermesTransportUnavailableException) {
            // Transport messages already written for the user are passed through; anything else gets the generic copy.
            throw if (isUserFacingModelProvisioningCopy(error.message.orEmpty())) {
                ModelProvisioningException(error.message.orEmpty())
            } else {
                ModelProvisioningException(unavailableMessage)
            }
        }
        return frames
    }

    private suspend fun resolveConnectionTarget(
        device: ClaimedLucyDevice,
        bootstrap: LucyRuntimeBootstrap,
        requesterInstallId: String,
        connectionTarget: HermesConnectionTarget?,
        missingTicketMessage: String,
    ): HermesConnectionTarget {
        // Both the control base URL and the account ID are required even when a target is passed
        // in, because the account ID is needed for the match check.
        val controlBaseUrl = bootstrap.controlBaseUrl
            ?: throw ModelProvisioningException("设备连接配置里的服务连接缺失，请重新导入设备激活链接。")
        val accountId = bootstrap.accountId
            ?: throw ModelProvisioningException("设备连接配置里的账号关联缺失，请重新导入设备激活链接。")
        // The control plane is contacted only when no target is passed in; its HTTP failures are
        // turned into provisioning errors so callers handle a single exception type.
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
                throw error.toModelProvisioningTransportError()
            },
            relayUrls = bootstrap.relayUrls,
        )

        // A caller-supplied target is checked the same way as a freshly created one; the account,
        // device and requester install must all match this call, or the request would reach the
        // wrong device or use an intent issued for another install.
        if (resolvedTarget.intent.accountId != accountId) {
            throw ModelProvisioningException("设备连接配置里的账号关联缺失，请重新导入设备激活链接。")
        }
        if (resolvedTarget.intent.deviceId != device.controlDeviceId) {
            throw ModelProvisioningException("模型配置连接目标与当前绑定设备不一致，请刷新设备列表后重试。")
        }
        if (resolvedTarget.intent.requesterInstallId != requesterInstallId) {
            throw ModelProvisioningException("模型配置连接目标已过期，请刷新设备列表后重试。")
        }
        // The ticket is checked last, after identity, so a mismatched target reports the mismatch
        // instead of a missing credential.
        if (resolvedTarget.intent.ticket.isNullOrBlank()) {
            throw ModelProvisioningException(missingTicketMessage)
        }
        return resolvedTarget
    }
}
