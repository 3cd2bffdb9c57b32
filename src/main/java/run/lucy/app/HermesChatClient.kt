/*
 * Sends one chat message to a claimed device through the bridge stream and returns the device's
 * final reply snapshot. send first gets a connection target: either the one passed in, or one
 * built from a connect intent that the control plane issues for the bootstrap's account. It then
 * streams the request through the bridge. Incoming frames feed an accumulator, and after each
 * frame for which apply returns true, the current snapshot goes to onSnapshot. Failures are judged
 * by how far the reply got: a terminal snapshot is returned, a partial one becomes an interrupted
 * error, and none leaves a transport error.
 */
package run.lucy.app

import java.util.concurrent.CancellationException

class HermesChatClient(
    private val controlPlaneClientFactory: (String, String?) -> ControlPlaneClient = { baseUrl, authToken ->
        ControlPlaneClient(baseUrl = baseUrl, authToken = authToken)
    },
    private val bridge: AndroidIrohBridge = MissingAndroidIrohBridge,
) {
    suspend fun send(
        device: ClaimedLucyDevice,
        bootstrap: LucyRuntimeBootstrap,
        requesterInstallId: String,
        text: String,
        threadId: String = "android-default",
        messageId: String = "android-${System.currentTimeMillis()}",
        threadTitle: String? = null,
        agentName: String? = null,
        modelId: String? = null,
        attachments: List<HermesChatAttachment> = emptyList(),
        operation: String = "send",
        busyInputMode: BusyInputMode? = null,
        suppressBusyAck: Boolean = false,
        forceDirectOnly: Boolean = false,
        connectionTarget: HermesConnectionTarget? = null,
        onSnapshot: (HermesChatSnapshot) -> Unit = {},
    ): HermesChatSnapshot {
        val controlBaseUrl = bootstrap.controlBaseUrl
            ?: throw HermesTransportUnavailableException("设备连接配置里的服务连接缺失，请重新导入设备激活链接。")
        val accountId = bootstrap.accountId
            ?: throw HermesTransportUnavailableException("设备连接配置里的账号关联缺失，请重新导入设备激活链接。")
        // The control plane is asked for a connect intent only when the caller passes no target,
        // so reusing a target skips that round trip.
        val target = connectionTarget ?: run {
            val controlPlaneClient = controlPlaneClientFactory(controlBaseUrl, bootstrap.authToken)
            val intent = controlPlaneClient.createConnectIntent(
                accountId = accountId,
                requesterInstallId = requesterInstallId,
                deviceId = device.controlDeviceId,
            )
            HermesConnectionTarget(intent = intent, relayUrls = bootstrap.relayUrls)
        }
        val intent = target.intent
        // A null or whitespace-only ticket trims to blank, and send fails here before anything
        // reaches the bridge.
        val irohTicket = intent.ticket?.trim().orEmpty()
        if (irohTicket.isBlank()) {
            throw HermesTransportUnavailableException("设备 ${device.effectiveDisplayName} 连接凭证缺失，无法连接已绑定设备。")
        }

        // Blank ids fall back to defaults, so a threadId of "  " becomes "android-default". A null
        // bootstrap backendMode is sent as "gateway".
        val request = HermesChatRequest(
            threadId = threadId.trim().ifBlank { "android-default" },
            messageId = messageId.trim().ifBlank { "android-${System.currentTimeMillis()}" },
            text = hermesOutboundText(text, attachments),
            operation = operation,
            busyInputMode = busyInputMode,
            suppressBusyAck = suppressBusyAck,
            modelId = modelId,
            deliveryMode = bootstrap.backendMode ?: "gateway",
            requesterInstallId = requesterInstallId,
            threadTitle = threadTitle,
            agentName = agentName,
            attachments = attachments,
        )
        // The accumulator is read by both the frame callback and the catch blocks, so an error can
        // be judged by what had already arrived.
        val accumulator = HermesAppFrameAccumulator()
        try {
            bridge.sendStreamWithPolicy(
                intent = intent,
                relayPolicy = AndroidIrohRelayPolicy(
                    relayUrls = target.relayUrls,
                    requireDirectDataPath = forceDirectOnly,
                ),
                payload = request.toJson().toString().toByteArray(Charsets.UTF_8),
                onFrame = { frame ->
                    if (accumulator.apply(frame)) {
                        accumulator.snapshot()?.let(onSnapshot)
                    }
                },
            )
        } catch (error: HermesTransportUnavailableException) {
            // A transport failure after a terminal snapshot still counts as success and returns
            // that snapshot.
            val current = accumulator.snapshot()
            when {
                current != null && current.terminal -> return current
                // When nothing arrived, the original message is kept only if it passes the
                // user-facing check; otherwise a generic retry message replaces it.
                current == null -> throw if (isUserFacingTransportCopy(error.message.orEmpty())) {
                    error
                } else {
                    HermesTransportUnavailableException("设备连接不可用，请稍后重试。")
                }
                else -> throw HermesChatResponseInterruptedException("设备回复连接已中断，无法确认本次结果。")
            }
        } catch (error: Exception) {
            // Cancellation is rethrown unchanged so coroutine cancellation propagates instead of
            // becoming a chat error.
            if (error is CancellationException) {
                throw error
            }
            val current = accumulator.snapshot()
            when {
                current != null && current.terminal -> return current
                current != null -> throw HermesChatResponseInterruptedException("设备回复连接已中断，无法确认本次结果。")
                else -> throw error
            }
        }

        // A stream that ends normally must still have produced a terminal snapshot: no snapshot
        // means no response, and a non-terminal one means the reply was cut off.
        val final = accumulator.snapshot()
            ?: throw HermesTransportUnavailableException("设备没有返回响应。")
        if (!final.terminal) {
            throw HermesChatResponseInterruptedException("设备回复连接已中断，无法确认本次结果。")
        }
        return final
    }

    // Only device-level messages free of internal transport details are shown to the user as-is.
    private fun isUserFacingTransportCopy(message: String): Boolean =
        message.contains("设备") &&
            !message.contains("Android", ignoreCase = true) &&
            !message.contains("NAS", ignoreCase = true) &&
            !message.contains("模拟") &&
            !message.contains("iroh", ignoreCase = true) &&
            !message.contains("Hermes stream") &&
            !message.contains("frame") &&
            !message.contains("native bridge", ignoreCase = true) &&
            !message.contains("ticket", ignoreCase = true) &&
            !message.contains("endpoint", ignoreCase = true)

    // Text that is blank after trimming, sent with attachments, is replaced by a count, so two
    // attachments give "[2 个附件]". Otherwise the original text goes out untrimmed.
    private fun hermesOutboundText(text: String, attachments: List<HermesChatAttachment>): String =
        if (text.trim().isBlank() && attachments.isNotEmpty()) {
            "[${attachments.size} 个附件]"
        } else {
            text
        }
}
