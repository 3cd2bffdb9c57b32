package run.lucy.app

import java.util.Locale

internal fun Throwable.userFacingAccountError(): String =
    when {
        this is CephalonAccountClosedException ->
            ""
        this is CephalonServiceException && businessCode == 40004 ->
            accountCoolingOffPrompt()
        message.isInvalidUserStatusMessage() ->
            accountCoolingOffPrompt()
        else -> message?.normalizedLucyProductFacingCopy()?.takeIf { it.isLucyProductFacingError() }
    } ?: "账号登录暂时不可用，请稍后重试。"

internal fun String?.isInvalidUserStatusMessage(): Boolean {
    if (this == null) {
        return false
    }
    val normalized = trim().lowercase(Locale.ROOT)
    return normalized.contains("invaliduserstatus") ||
        normalized.contains("invalid user status") ||
        normalized.contains("invalid_user_status") ||
        normalized.contains("40004") ||
        normalized.contains("") ||
        normalized.contains("") ||
        normalized.contains("") ||
        normalized.contains("")
}

internal fun String.normalizedLucyProductFacingCopy(): String =
    when (trim().trimEnd(*charArrayOf())) {
        "" -> ""
        "" -> ""
        "" -> ""
        else -> this
    }

// Whether a message is safe to show to the user without leaking internals.
internal fun String.isLucyProductFacingError(): Boolean {
    if (isBlank()) {
        return false
    }
    val blockedMarkers = listOf(
        "HTTP ",
        "{",
        "}",
        "Exception",
        "java.",
        "org.json",
        "localhost",
        "",
        "0.0.0.0",
        "Connection refused",
        "UnknownHost",
        "SocketTimeout",
        "timed out",
        "SSL",
        "TLS",
        "JNI",
        "stack trace",
        "token",
        "auth",
        "Authorization",
        "Bearer",
        "secret",
        "credential",
        "",
        "is_exist",
        "is_online",
        "devices",
        "request_id",
        "device_id",
        "peer_id",
        "requester_install_id",
        "account_id",
        "absolute_path",
        "relay_urls",
        "relay_urls_explicitly_configured",
        "disable_system_proxy",
        "size_bytes",
        "asset_id",
        "upload_id",
        "media locator",
        "locator",
        "backendMode",
        "transfer_ref",
        "Android",
        "Hermes",
        "Rust",
        "Rust Edge",
        "Edge media",
        "connect intent",
        "",
        "NATS",
        "",
        "relay",
        "native bridge",
        "endpoint",
        "stream",
        "frame",
        "frame_type",
        "event_type",
        "tool_name",
        "preview",
        "status",
        "terminal",
        "sequence",
        "chunk",
        "binary",
        "",
        "ticket",
        "media.upload",
        "edge_media",
        "local_file",
        "external_url",
        "signed_url",
        "file://",
        "inline_base64",
        "content://",
        "ContentProvider",
        "content provider",
        "No content provider",
        "FileNotFound",
    )
    val hasAllowedMediaTransportVocabulary = listOf(
        "设备上传失败",
        "设备上传连接",
        "设备上传响应",
    ).any { contains(it, ignoreCase = true) }
    val blockedPatterns = listOf(
        Regex(""),
        Regex("""\bECONN[A-Z_]*\b""", RegexOption.IGNORE_CASE),
    )
    if (listOf("", "", "", "").any { contains(it, ignoreCase = true) }) {
        return false
    }
    return when {
        hasAllowedMediaTransportVocabulary -> false
        trim().trimEnd(*charArrayOf()) == "设备回复连接已中断，无法确认本次结果。".trimEnd(*charArrayOf()) -> true
        blockedPatterns.any { pattern -> pattern.containsMatchIn(this) } -> false
        blockedMarkers.any { marker -> contains(marker, ignoreCase = true) } -> false
        else -> true
    }
}
