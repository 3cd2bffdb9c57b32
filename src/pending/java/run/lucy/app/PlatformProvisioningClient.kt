package run.lucy.app

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The factory and bridge can be replaced through the constructor, for example to supply fakes.
 */
class PlatformProvisioningClient(
    private val controlPlaneClientFactory: (String, String?) -> ControlPlaneClient = { controlBaseUrl, authToken ->
        ControlPlaneClient(controlBaseUrl, authToken)
    },
    private val bridge: AndroidIrohBridge = NativeAndroidIrohBridge(),
    private val disableRelayFallback: Boolean = false,
) {
    suspend fun configurePlatform(
        device: ClaimedLucyDevice,
        bootstrap: LucyRuntimeBootstrap,
        requesterInstallId: String,
        request: HermesPlatformProvisioningRequest,
        connectionTarget: HermesConnectionTarget? = null,
    ): HermesPlatformProvisioningResult = withContext(Dispatchers.IO) {
        val missingTicketMessage =
            "设备 ${device.effectiveDisplayName} 连接凭证缺失，无法写入 IM 平台配置。"
        // A null or blank backend mode falls back to "gateway", so an empty string from the
        // bootstrap never reaches the device.
        val backendMode = bootstrap.backendMode?.takeIf { it.isNotBlank() } ?: "gateway"
        // Each call gets a fresh random request ID, so repeated calls never share one.
        val requestId = UUID.randomUUID().toString()
        val payload = PlatformConfigureEnvelope(
            backendMode = backendMode,
            requestId = requestId,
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
        // The decoder also receives the original request.
        decodePlatformConfigureResponse(
            payload = preferredPlatformResponsePayload(responses),
            expectedRequest = request,
        )
    }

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
            backendMode = backendMode,
            requestId = requestId,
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
            payload = preferredPlatformResponsePayload(responses),
        )
    }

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
        // A platform absent from the returned map is reported as an error rather than returned as
        // null.
        val snapshot = snapshots[platform]
            ?: throw PlatformProvisioningException("Hermes 未返回 ${platform.displayName} 配置。")
        return snapshot
    }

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
        // Every chunk the bridge delivers is collected in arrival order, and the preferred one is
        // chosen afterwards; an empty list reaches that chooser unchanged.
        val responses = mutableListOf<ByteArray>()
        try {
            bridge.sendRawStreamWithPolicy(
                intent = resolvedTarget.intent,
                policy = AndroidIrohRelayPolicy(
                    fallbackRelayUrls = resolvedTarget.relayUrls,
                    disableRelayFallback = disableRelayFallback,
                ),
                payload = payload,
            ) { responses += it }
        } catch (error: HermesTransportUnavailableException) {
            // Transport messages that already read as user-facing provisioning copy are passed
            // through unchanged; any other transport failure is replaced by the operation-specific
            // unavailable message.
            if (isUserFacingPlatformProvisioningCopy(error.message.orEmpty())) {
                throw PlatformProvisioningException(error.message.orEmpty())
            }
            throw PlatformProvisioningException(unavailableMessage)
        }
        return responses
    }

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
        // A caller-supplied target skips the control-plane call but still goes through the same
        // account, device and install checks below, so a cached target for another device or
        // install is rejected instead of used.
        val resolvedTarget = connectionTarget ?: HermesConnectionTarget(
            intent = try {
                controlPlaneClientFactory(controlBaseUrl, bootstrap.authToken).createConnectIntent(
                    accountId = accountId,
                    requesterInstallId = requesterInstallId,
                    controlDeviceId = device.controlDeviceId,
                )
            } catch (error: LucyServiceHttpException) {
                // HTTP failures from the control plane are converted here so callers only see
                // PlatformProvisioningException, matching the transport path.
                throw toPlatformProvisioningTransportError(error)
            },
            relayUrls = bootstrap.relayUrls,
        )
        val intent = resolvedTarget.intent
        // This reuses the missing-account message, so the user sees the same re-import advice
        // whether the account is absent or differs from the intent's.
        if (intent.accountId != accountId) {
            throw PlatformProvisioningException("设备连接配置里的账号关联缺失，请重新导入设备激活链接。")
        }
        if (intent.deviceId != device.controlDeviceId) {
            throw PlatformProvisioningException("IM 平台配置连接目标与当前绑定设备不一致，请刷新设备列表后重试。")
        }
        if (intent.requesterInstallId != requesterInstallId) {
            throw PlatformProvisioningException("IM 平台配置连接目标已过期，请刷新设备列表后重试。")
        }
        // The ticket is checked only after the account, device and install checks pass, so a
        // mismatched target reports the mismatch rather than a missing ticket; a null, empty or
        // whitespace-only ticket is rejected before any stream is opened.
        val ticket = intent.ticket
        if (ticket.isNullOrBlank()) {
            throw PlatformProvisioningException(missingTicketMessage)
        }
        return resolvedTarget
    }
}
