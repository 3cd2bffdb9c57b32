/*
 * Sends control commands and catalog queries to a device's Hermes runtime over the Iroh bridge,
 * and turns the replies into results or a HermesCommandException. Each public suspend method runs
 * on Dispatchers.IO and uses the supplied target or resolves one through the control plane. It
 * then builds a JSON request and passes it to sendRawCommandRequest, which parses only the first
 * returned frame. For the three command methods, success needs both ok and payload.accepted to be
 * true. The catalog reply's payload.commands goes through the top-level parsing functions, which
 * map each entry to a ChatSlashCommand.
 */
package run.lucy.app

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import run.lucy.app.ui.chat.ChatSlashCommand
import run.lucy.app.ui.chat.ChatSlashCommandActiveRunPolicy

private const val HERMES_COMMAND_CATALOG_KIND = "hermes.command_catalog"
private const val HERMES_COMMAND_INVOKE_KIND = "hermes.command.invoke"

/**
 * Only a literal true yields true; both null and false yield false.
 */
internal fun Boolean?.orFalse(): Boolean = this == true

/**
 * A null array gives an empty list, and the order of the entries is kept. Elements that are not
 * JSON objects, or that the entry parser rejects, are skipped instead of failing the whole
 * catalog.
 */
internal fun JSONArray?.toHermesSlashCommands(): List<ChatSlashCommand> {
    if (this == null) return emptyList()
    val commands = mutableListOf<ChatSlashCommand>()
    for (index in 0 until length()) {
        val command = optJSONObject(index)?.toHermesSlashCommand() ?: continue
        commands += command
    }
    return commands
}

/**
 * Returns null, which drops the entry, when key or primary_alias is missing or blank. The bare
 * description field fills in whichever language field is missing, depending on whether it contains
 * a CJK ideograph. For example, description "Stop run" with no description_zh or description_en
 * gives chineseDescription "" and englishDescription "Stop run". A description with Chinese
 * characters would instead land in chineseDescription and leave the English one empty.
 */
private fun JSONObject.toHermesSlashCommand(): ChatSlashCommand? {
    val key = optStringStrictOrNull("key", "Hermes 命令目录条目")?.trim()
        ?.takeIf { it.isNotBlank() } ?: return null
    // Normalization trims the alias and adds a leading slash when there is none, so "help" becomes
    // "/help".
    val primaryAlias = normalizedHermesSlashAlias(
        optStringStrictOrNull("primary_alias", "Hermes 命令目录条目"),
    ) ?: return null
    // The primary alias is placed first so it wins the deduplication below. For example, primary
    // "/Stop" with aliases ["stop"] normalizes to "/Stop" and "/stop", and only "/Stop" is kept.
    val aliases = listOf(primaryAlias) + optJSONArrayStrictOrNull("aliases", "Hermes 命令目录条目")
        .toNormalizedHermesSlashAliases()
    // Aliases are deduplicated case-insensitively, keeping the first spelling.
    val uniqueAliases = aliases
        .distinctBy { it.lowercase() }
    // Kept separately because it is the fallback source for both language-specific descriptions
    // below.
    val englishDescription = optStringStrictOrNull("description", "Hermes 命令目录条目")
        ?.trim()
        ?.takeIf { it.isNotBlank() }
    val chineseDescription = optStringStrictOrNull("description_zh", "Hermes 命令目录条目")
        ?.trim()
        ?.takeIf { it.isNotBlank() }
        ?: englishDescription?.takeIf(::containsChinese)
        ?: ""
    val multiLanguageDescription = optStringStrictOrNull("description_en", "Hermes 命令目录条目")
        ?.trim()
        ?.takeIf { it.isNotBlank() }
        ?: englishDescription?.takeUnless(::containsChinese)
        ?: ""
    return ChatSlashCommand(
        key = key,
        primaryAlias = primaryAlias,
        aliases = uniqueAliases,
        chineseDescription = chineseDescription,
        englishDescription = multiLanguageDescription,
        acceptsArguments = optBooleanOrNull("accepts_arguments", "Hermes 命令目录条目")
            ?: false,
        argumentHint = optStringStrictOrNull("argument_hint", "Hermes 命令目录条目")
            ?.trim()
            ?.takeIf { it.isNotBlank() },
        activeRunPolicy = if (
            optStringStrictOrNull("active_run_policy", "Hermes 命令目录条目") == "forward_to_hermes"
        ) {
            // Only the exact, case-sensitive value forward_to_hermes selects forwarding. Any other
            // value, or a missing field, falls through to InterruptCurrentRun.
            ChatSlashCommandActiveRunPolicy.ForwardToHermes
        } else {
            ChatSlashCommandActiveRunPolicy.InterruptCurrentRun
        },
    )
}

private fun JSONArray?.toNormalizedHermesSlashAliases(): List<String> {
    if (this == null) return emptyList()
    // Entries that are missing or blank after trimming are dropped, and every kept entry gets the
    // same slash prefixing as the primary alias.
    return (0 until length()).mapNotNull { index ->
        normalizedHermesSlashAlias(optString(index, null))
    }
}

private fun normalizedHermesSlashAlias(value: String?): String? {
    // Null, empty and whitespace-only input all return null, so callers can use the result to
    // reject an entry.
    val alias = value?.trim()?.takeIf { it.isNotBlank() } ?: return null
    return if (alias.startsWith("/")) alias else "/$alias"
}

private fun containsChinese(value: String): Boolean = value.any { character ->
    character.code in 0x4E00..0x9FFF
}

/**
 * The factory and bridge parameters let callers substitute their own control-plane client and
 * transport. The defaults build a real ControlPlaneClient per resolution and a
 * NativeAndroidIrohBridge.
 */
class HermesCommandClient(
    private val controlPlaneClientFactory: (baseUrl: String, authToken: String?) -> ControlPlaneClient =
        { baseUrl, authToken ->
            ControlPlaneClient(baseUrl, authToken)
        },
    private val bridge: AndroidIrohBridge = NativeAndroidIrohBridge()
) {
    // Sends the text as a /steer command with busy_input_mode set to the Steer storage value. The
    // method returns normally only when the device reports ok and payload.accepted equal to true.
    suspend fun steerRunningMessage(
        device: ClaimedLucyDevice,
        bootstrap: LucyRuntimeBootstrap,
        requesterInstallId: String,
        conversationID: String,
        messageID: String,
        text: String,
        forceDirectOnly: Boolean = false,
        connectionTarget: HermesConnectionTarget? = null
    ): Unit = withContext(Dispatchers.IO) {
        val target = connectionTarget ?: resolveTarget(device, bootstrap, requesterInstallId)
        // The ID is generated here, not in commandRequest, so the same value fills both message_id
        // and the inner request_id. Leaving it to commandRequest's own fallback would give
        // message_id a different random UUID.
        val messageIdentifier = messageID.trim().ifBlank { UUID.randomUUID().toString() }
        val request = commandRequest(
            conversationID = conversationID,
            messageID = messageIdentifier,
            command = steerCommandText(text),
            commandRequestID = messageIdentifier,
            requesterInstallId = requesterInstallId,
            metadata = JSONObject()
                .put("suppress_busy_ack", "true")
                .put("busy_input_mode", BusyInputMode.Steer.storageValue)
        )
        val response = sendRawCommandRequest(
            target = target,
            request = request,
            forceDirectOnly = forceDirectOnly,
            transportFailureMessage = "设备连接不可用，无法调整当前执行。"
        )
        // A missing or non-true ok counts as failure. The device's error.message is shown when
        // present, and a fixed message otherwise.
        if (!response.optBooleanOrNull("ok", "Hermes 命令响应").orFalse()) {
            val error = response.optJSONObjectStrictOrNull("error", "Hermes 命令响应")
            throw HermesCommandException(
                error?.optStringStrictOrNull("message", "Hermes 命令响应错误") ?: "设备拒绝了运行中调整。"
            )
        }
        val payload = response.optJSONObjectStrictOrNull("payload", "Hermes 命令响应")
        // A missing payload, or an accepted value that is false or absent, is treated the same as
        // a rejection.
        if (payload == null || payload.optBooleanOrNull("accepted", "Hermes 命令响应 payload") != true) {
            throw HermesCommandException("设备没有确认运行中调整。")
        }
    }

    // Forwards an arbitrary command string during an active run, marked with lucy_control_command
    // in the metadata. The checks on ok and accepted match steerRunningMessage, but the fallback
    // messages differ.
    suspend fun invokeRunningCommand(
        device: ClaimedLucyDevice,
        bootstrap: LucyRuntimeBootstrap,
        requesterInstallId: String,
        conversationID: String,
        messageID: String,
        command: String,
        forceDirectOnly: Boolean = false,
        connectionTarget: HermesConnectionTarget? = null
    ): Unit = withContext(Dispatchers.IO) {
        val target = connectionTarget ?: resolveTarget(device, bootstrap, requesterInstallId)
        // The command is sent trimmed, but no slash is added, unlike steer text.
        val boundedCommand = command.trim()
        if (boundedCommand.isBlank()) {
            throw HermesCommandException("运行中命令不能为空。")
        }
        val messageIdentifier = messageID.trim().ifBlank { UUID.randomUUID().toString() }
        val request = commandRequest(
            conversationID = conversationID,
            messageID = messageIdentifier,
            command = boundedCommand,
            commandRequestID = messageIdentifier,
            requesterInstallId = requesterInstallId,
            metadata = JSONObject()
                .put("suppress_busy_ack", "true")
                .put("lucy_control_command", "true")
        )
        val response = sendRawCommandRequest(
            target = target,
            request = request,
            forceDirectOnly = forceDirectOnly,
            transportFailureMessage = "设备连接不可用，无法调整当前执行。"
        )
        if (!response.optBooleanOrNull("ok", "Hermes 命令响应").orFalse()) {
            val error = response.optJSONObjectStrictOrNull("error", "Hermes 命令响应")
            throw HermesCommandException(
                error?.optStringStrictOrNull("message", "Hermes 命令响应错误") ?: "运行中命令发送失败。"
            )
        }
        val payload = response.optJSONObjectStrictOrNull("payload", "Hermes 命令响应")
        if (payload == null || payload.optBooleanOrNull("accepted", "Hermes 命令响应 payload") != true) {
            throw HermesCommandException("设备没有确认运行中命令。")
        }
    }

    // Unlike the command methods, this builds the request directly with the catalog kind and a
    // null profile. So there is no conversation, message or install ID in its payload.
    suspend fun fetchCommandCatalog(
        device: ClaimedLucyDevice,
        bootstrap: LucyRuntimeBootstrap,
        requesterInstallId: String,
        forceDirectOnly: Boolean = false,
        connectionTarget: HermesConnectionTarget? = null
    ): HermesCommandCatalogResult = withContext(Dispatchers.IO) {
        val target = connectionTarget ?: resolveTarget(device, bootstrap, requesterInstallId)
        val request = JSONObject()
            .put("version", 1)
            .put("kind", "hermes.command_catalog")
            .put("request_id", "hermes-command-catalog-" + UUID.randomUUID().toString())
            .put("payload", JSONObject().put("profile", JSONObject.NULL))

        val response = sendRawCommandRequest(
            target = target,
            request = request,
            forceDirectOnly = forceDirectOnly,
            transportFailureMessage = "Hermes 命令列表加载失败。"
        )
        if (!response.optBooleanOrNull("ok", "Hermes 命令列表响应").orFalse()) {
            val error = response.optJSONObjectStrictOrNull("error", "Hermes 命令列表响应")
            throw HermesCommandException(
                error?.optStringStrictOrNull("message", "Hermes 命令列表响应错误") ?: "Hermes 命令列表加载失败。"
            )
        }
        // A missing payload is an error, but a missing commands array only yields an empty command
        // list.
        val payload = response.optJSONObjectStrictOrNull("payload", "Hermes 命令列表响应")
            ?: throw HermesCommandException("Hermes 命令列表响应缺少 payload。")
        HermesCommandCatalogResult(
            profile = payload.optStringStrictOrNull("profile", "Hermes 命令列表 payload"),
            commands = payload.optJSONArrayStrictOrNull("commands", "Hermes 命令列表 payload").toHermesSlashCommands()
        )
    }

    // Sends a plain /stop command with null request_id and null metadata, so no busy-ack
    // suppression flag is set.
    suspend fun stopCurrentRun(
        device: ClaimedLucyDevice,
        bootstrap: LucyRuntimeBootstrap,
        requesterInstallId: String,
        conversationID: String,
        messageID: String,
        forceDirectOnly: Boolean = false,
        connectionTarget: HermesConnectionTarget? = null
    ): Unit = withContext(Dispatchers.IO) {
        val target = connectionTarget ?: resolveTarget(device, bootstrap, requesterInstallId)
        val request = commandRequest(
            conversationID = conversationID,
            messageID = messageID.trim().ifBlank { UUID.randomUUID().toString() },
            command = "/stop",
            commandRequestID = null,
            requesterInstallId = requesterInstallId,
            metadata = null
        )
        val response = sendRawCommandRequest(
            target = target,
            request = request,
            forceDirectOnly = forceDirectOnly,
            transportFailureMessage = "设备连接不可用，无法调整当前执行。"
        )
        if (!response.optBooleanOrNull("ok", "Hermes 命令响应").orFalse()) {
            val error = response.optJSONObjectStrictOrNull("error", "Hermes 命令响应")
            throw HermesCommandException(
                error?.optStringStrictOrNull("message", "Hermes 命令响应错误") ?: "停止指令发送失败。"
            )
        }
        val payload = response.optJSONObjectStrictOrNull("payload", "Hermes 命令响应")
        if (payload == null || payload.optBooleanOrNull("accepted", "Hermes 命令响应 payload") != true) {
            throw HermesCommandException("设备没有确认停止指令。")
        }
    }

    // The outer request_id always gets a fresh hermes-command- prefixed UUID, independent of the
    // inner payload request_id. JSONObject.NULL is used because putting a Kotlin null in org.json
    // would remove the key rather than send it as null.
    private fun commandRequest(
        conversationID: String,
        messageID: String,
        command: String,
        commandRequestID: String?,
        requesterInstallId: String,
        metadata: JSONObject?
    ): JSONObject {
        return JSONObject()
            .put("version", 1)
            .put("kind", "hermes.command.invoke")
            .put("request_id", "hermes-command-" + UUID.randomUUID().toString())
            .put(
                "payload",
                JSONObject()
                    .put("conversation_id", conversationID.trim().ifBlank { "android-default" })
                    .put("message_id", messageID.trim().ifBlank { UUID.randomUUID().toString() })
                    .put("command", command)
                    .put("request_id", commandRequestID ?: JSONObject.NULL)
                    .put("install_id", requesterInstallId)
                    .put("metadata", metadata ?: JSONObject.NULL)
            )
    }

    // Needs both controlBaseUrl and accountId from the bootstrap before any network call. It then
    // asks the control plane for a connect intent and pairs that intent with the bootstrap's relay
    // URLs.
    private suspend fun resolveTarget(
        device: ClaimedLucyDevice,
        bootstrap: LucyRuntimeBootstrap,
        requesterInstallId: String
    ): HermesConnectionTarget {
        val controlBaseUrl = bootstrap.controlBaseUrl
            ?: throw HermesCommandException("设备连接配置里的服务连接缺失，请重新导入设备激活链接。")
        val accountId = bootstrap.accountId
            ?: throw HermesCommandException("设备连接配置里的账号关联缺失，请重新导入设备激活链接。")
        return try {
            val client = controlPlaneClientFactory(controlBaseUrl, bootstrap.authToken)
            val intent = client.createConnectIntent(
                accountId = accountId,
                requesterInstallId = requesterInstallId,
                deviceId = device.controlDeviceId
            )
            HermesConnectionTarget(intent, bootstrap.relayUrls).also {
                // An intent without a usable ticket is rejected here, before any transport
                // attempt.
                if (it.intent.ticket.isNullOrBlank()) {
                    throw HermesCommandException("设备 ${device.effectiveDisplayName} 连接凭证缺失，无法调整当前执行。")
                }
            }
        } catch (error: LucyServiceHttpException) {
            throw HermesCommandException(
                when (error.statusCode) {
                    401, 403 -> "没有对话调整权限，无法写入当前设备。"
                    else -> "设备连接不可用，无法调整当前执行。"
                }
            )
        }
    }

    private suspend fun sendRawCommandRequest(
        target: HermesConnectionTarget,
        request: JSONObject,
        forceDirectOnly: Boolean,
        transportFailureMessage: String
    ): JSONObject {
        // The bridge delivers the response as frames through onFrame, and only the first collected
        // frame is parsed.
        val chunks = mutableListOf<ByteArray>()
        try {
            // When forceDirectOnly is true, the relay policy requires a direct data path instead
            // of relaying.
            bridge.sendRawStreamWithPolicy(
                intent = target.intent,
                relayPolicy = AndroidIrohRelayPolicy(target.relayUrls, requireDirectDataPath = forceDirectOnly),
                payload = request.toString().toByteArray(Charsets.UTF_8),
                onFrame = { chunks += it }
            )
        } catch (error: HermesTransportUnavailableException) {
            // The transport's own message reaches the user only when the filter below accepts it.
            // Otherwise the caller-specific fallback text is shown.
            throw if (isUserFacingHermesCommandTransportCopy(error.message.orEmpty())) {
                HermesCommandException(error.message.orEmpty())
            } else {
                HermesCommandException(transportFailureMessage)
            }
        }

        // Zero frames and a first frame that is not a valid UTF-8 JSON object each raise their own
        // exception.
        val responseBytes = chunks.firstOrNull()
            ?: throw HermesCommandException("设备没有返回运行中调整响应。")
        return runCatching { JSONObject(String(responseBytes, Charsets.UTF_8)) }
            .getOrElse { throw HermesCommandException("设备返回了无法解析的运行中调整响应。") }
    }

    // Only transport messages written for end users pass through; technical ones are replaced.
    private fun isUserFacingHermesCommandTransportCopy(message: String): Boolean {
        // The message must mention 设备 and contain none of the listed technical terms, compared
        // case-insensitively for the Latin ones. For example, "设备离线" passes, while "设备 iroh 超时" is
        // replaced by the fallback.
        return message.contains("设备") &&
            !message.contains("Android", ignoreCase = true) &&
            !message.contains("模拟") &&
            !message.contains("iroh", ignoreCase = true) &&
            !message.contains("Hermes", ignoreCase = true) &&
            !message.contains("frame", ignoreCase = true) &&
            !message.contains("native bridge", ignoreCase = true) &&
            !message.contains("ticket", ignoreCase = true)
    }

    private fun steerCommandText(text: String): String {
        val trimmed = text.trim()
        // The prefix check has no trailing space, so "/steering" is sent unchanged. "go left"
        // becomes "/steer go left", and blank text becomes "/steer " with a trailing space.
        return if (trimmed.startsWith("/steer")) trimmed else "/steer $trimmed"
    }
}
