/*
 * Sends terminal control and data requests from the app to a claimed device through a native
 * bridge and parses the device's replies. Each public call first resolves a connection target,
 * then checks it against the device and account. Next it wraps a payload in a versioned request
 * with a random id, sends it over the bridge and reads only the first frame that comes back. A
 * reply with ok false becomes a HermesTransportUnavailableException that carries the device's
 * error message when one is present, or a fixed message otherwise. A transport error keeps its own
 * text only when that text passes the user-facing filter at the end of the class.
 */
package run.lucy.app

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * The factory receives the control base URL and the optional auth token from the bootstrap.
 * forceP2POnly is passed as requireDirectDataPath in the relay policy of every send.
 */
class RemoteTerminalDataPlaneClient(
    private val controlPlaneClientFactory: (String, String?) -> ControlPlaneClient = { baseUrl, authToken ->
        ControlPlaneClient(baseUrl = baseUrl, authToken = authToken)
    },
    private val bridge: AndroidIrohBridge = NativeAndroidIrohBridge(),
    private val forceP2POnly: Boolean = false,
) : RemoteTerminalFrameClient {
    // Same as setTerminalRuntimeEnabled with enabled fixed to true.
    suspend fun enableTerminalRuntime(
        device: ClaimedLucyDevice,
        bootstrap: LucyRuntimeBootstrap,
        requesterInstallId: String,
        connectionTarget: HermesConnectionTarget? = null,
    ) {
        setTerminalRuntimeEnabled(
            device = device,
            bootstrap = bootstrap,
            requesterInstallId = requesterInstallId,
            enabled = true,
            connectionTarget = connectionTarget,
        )
    }

    // Runs on Dispatchers.IO. The account id is read here because it goes into the payload. A
    // missing id therefore fails before any control-plane or bridge call is made.
    suspend fun setTerminalRuntimeEnabled(
        device: ClaimedLucyDevice,
        bootstrap: LucyRuntimeBootstrap,
        requesterInstallId: String,
        enabled: Boolean,
        connectionTarget: HermesConnectionTarget? = null,
    ) = withContext(Dispatchers.IO) {
        val accountId = bootstrap.accountId
            ?: throw HermesTransportUnavailableException("设备连接配置里的账号关联缺失，请重新导入设备激活链接。")
        val target = resolveConnectionTarget(
            device = device,
            bootstrap = bootstrap,
            requesterInstallId = requesterInstallId,
            connectionTarget = connectionTarget,
        )
        val request = buildDataPlaneRequest(
            kind = "runtime.terminal_config.set.v1",
            requestIdPrefix = "terminal-config",
            payload = JSONObject()
                .put("account_id", accountId)
                .put("requester_install_id", requesterInstallId)
                .put("enable_terminal", enabled),
        )
        val response = sendRawTerminalRequest(target, request)
        // The device may refuse with ok false; a blank or absent error message falls back to the
        // fixed refusal text.
        if (!response.requiredBooleanStrict("ok", "远程终端配置响应")) {
            throw HermesTransportUnavailableException(
                response.optJSONObjectStrictOrNull("error", "远程终端配置响应")
                    ?.optStringStrictOrNull("message", "远程终端配置响应错误")
                    ?.takeIf(String::isNotBlank)
                    ?: "远程终端未启用，设备拒绝开启终端权限。",
            )
        }
        val payload = response.optJSONObjectStrictOrNull("payload", "远程终端配置响应")
            ?: throw JSONException("远程终端配置响应缺少 payload")
        val terminalEnabled = payload.requiredBooleanStrict("enabled", "远程终端配置响应")
        // The device must echo the requested state. For example, if enabled is true and the reply
        // has enabled false, the call throws even though ok was true.
        if (terminalEnabled != enabled) {
            throw HermesTransportUnavailableException(
                if (enabled) "远程终端未启用，设备拒绝开启终端权限。" else "远程终端仍处于启用状态，设备拒绝关闭终端权限。",
            )
        }
    }

    // Returns the host envelopes decoded from payload.frames, in array order.
    override suspend fun sendTerminalFrame(
        device: ClaimedLucyDevice,
        bootstrap: LucyRuntimeBootstrap,
        requesterInstallId: String,
        envelope: RemoteTerminalClientEnvelope,
        connectionTarget: HermesConnectionTarget?,
    ): List<RemoteTerminalHostEnvelope> = withContext(Dispatchers.IO) {
        val target = resolveConnectionTarget(
            device = device,
            bootstrap = bootstrap,
            requesterInstallId = requesterInstallId,
            connectionTarget = connectionTarget,
        )
        val request = buildDataPlaneRequest(
            kind = "hermes.terminal.client",
            requestIdPrefix = "terminal",
            payload = envelope.toJson(),
        )
        val response = sendRawTerminalRequest(target, request)
        if (!response.requiredBooleanStrict("ok", "远程终端响应")) {
            throw HermesTransportUnavailableException(
                response.optJSONObjectStrictOrNull("error", "远程终端响应")
                    ?.optStringStrictOrNull("message", "远程终端响应错误")
                    ?.takeIf(String::isNotBlank)
                    ?: "远程终端暂不可用，请稍后重试。",
            )
        }
        val payload = response.optJSONObjectStrictOrNull("payload", "远程终端响应")
            ?: throw JSONException("远程终端响应缺少 payload")
        val frames = payload.optJSONArrayStrictOrNull("frames", "远程终端响应")
            ?: throw JSONException("远程终端响应缺少 frames")
        // An empty frames array yields an empty list. Any element that is not an object, for
        // example at index 2, throws a JSONException naming frames[2].
        List(frames.length()) index@{ index ->
            val frame = frames.opt(index) as? JSONObject
                ?: throw JSONException("远程终端响应 frames[$index] 不是对象")
            RemoteTerminalHostEnvelope.fromJson(frame)
        }
    }

    // controlBaseUrl and accountId are required even when the caller supplies a target, so a
    // bootstrap without them always fails here.
    private suspend fun resolveConnectionTarget(
        device: ClaimedLucyDevice,
        bootstrap: LucyRuntimeBootstrap,
        requesterInstallId: String,
        connectionTarget: HermesConnectionTarget?,
    ): HermesConnectionTarget {
        val controlBaseUrl = bootstrap.controlBaseUrl
            ?: throw HermesTransportUnavailableException("设备连接配置里的服务连接缺失，请重新导入设备激活链接。")
        val accountId = bootstrap.accountId
            ?: throw HermesTransportUnavailableException("设备连接配置里的账号关联缺失，请重新导入设备激活链接。")
        // The control plane is contacted only when no target is passed in. The fetched intent is
        // paired with the bootstrap's relay URLs.
        val target = connectionTarget ?: run {
            val controlPlaneClient = controlPlaneClientFactory(controlBaseUrl, bootstrap.authToken)
            val intent =
                try {
                    controlPlaneClient.createConnectIntent(
                        accountId = accountId,
                        requesterInstallId = requesterInstallId,
                        deviceId = device.controlDeviceId,
                    )
                } catch (error: LucyServiceHttpException) {
                    // HTTP failures from the control plane are converted so that callers only see
                    // terminal transport errors.
                    throw error.toRemoteTerminalTransportError()
                }
            HermesConnectionTarget(
                intent = intent,
                relayUrls = bootstrap.relayUrls,
            )
        }
        val intent = target.intent
        // These checks run on supplied and fetched targets alike, so a cached target for another
        // account or device is rejected before sending.
        if (intent.accountId != accountId) {
            throw HermesTransportUnavailableException("设备连接配置里的账号关联缺失，请重新导入设备激活链接。")
        }
        if (intent.deviceId != device.controlDeviceId) {
            throw HermesTransportUnavailableException("远程终端连接目标与当前绑定设备不一致，请刷新设备列表后重试。")
        }
        // Both a null ticket and a blank ticket are treated as missing.
        if (intent.ticket.isNullOrBlank()) {
            throw HermesTransportUnavailableException("设备 ${device.effectiveDisplayName} 连接凭证缺失，无法连接远程终端。")
        }
        return target
    }

    private fun buildDataPlaneRequest(
        kind: String,
        requestIdPrefix: String,
        payload: JSONObject,
    ): JSONObject {
        // The result has the form {version: 1, kind, request_id: "terminal-<uuid>", payload}, and
        // the prefix tells the request types apart.
        return JSONObject()
            .put("version", 1)
            .put("kind", kind)
            .put("request_id", "$requestIdPrefix-${UUID.randomUUID()}")
            .put("payload", payload)
    }

    private suspend fun sendRawTerminalRequest(
        target: HermesConnectionTarget,
        request: JSONObject,
    ): JSONObject {
        // The bridge delivers response frames through the callback into this list.
        val responses = mutableListOf<ByteArray>()
        try {
            val intent = target.intent
            val relayPolicy = AndroidIrohRelayPolicy(
                relayUrls = target.relayUrls,
                requireDirectDataPath = forceP2POnly,
            )
            bridge.sendRawStreamWithPolicy(
                intent = intent,
                relayPolicy = relayPolicy,
                payload = request.toString().toByteArray(Charsets.UTF_8),
                onFrame = { responses.add(it) },
            )
        } catch (error: HermesTransportUnavailableException) {
            // Only HermesTransportUnavailableException is rewritten here; any other exception from
            // the bridge propagates unchanged.
            throw if (error.message.orEmpty().isUserFacingTerminalTransportCopy()) {
                error
            } else {
                HermesTransportUnavailableException("远程终端连接不可用，请稍后重试。")
            }
        }
        // Frames after the first are ignored. A send that delivers no frame is reported as the
        // device returning no response.
        val first = responses.firstOrNull()
            ?: throw HermesTransportUnavailableException("设备没有返回远程终端响应。")
        // Bytes that are not valid JSON make the JSONObject constructor throw JSONException.
        return JSONObject(first.toString(Charsets.UTF_8))
    }

    // Only device-related messages without internal transport terms are shown to the user as-is.
    private fun String.isUserFacingTerminalTransportCopy(): Boolean =
        contains("设备") &&
            !contains("Android", ignoreCase = true) &&
            !contains("模拟") &&
            !contains("iroh", ignoreCase = true) &&
            !contains("Hermes", ignoreCase = true) &&
            !contains("frame", ignoreCase = true) &&
            !contains("native bridge", ignoreCase = true) &&
            !contains("ticket", ignoreCase = true)
}
