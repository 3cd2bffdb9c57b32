/*
 * Shared helpers for the remote terminal code: they map HTTP failures to a transport error, read
 * JSON fields strictly, decode base64 terminal output and compare nullable byte arrays. The
 * readers treat a missing key and an explicit JSON null alike. They throw JSONException, prefixed
 * with the caller's context, for a value of the wrong type instead of coercing it.
 */
package run.lucy.app

import java.util.Base64

import org.json.JSONException
import org.json.JSONObject

private const val REMOTE_TERMINAL_UNAVAILABLE_MESSAGE = "远程终端暂不可用，请稍后重试。"

internal fun LucyServiceHttpException.toRemoteTerminalTransportError(): HermesTransportUnavailableException {
    // Only 401 and 403 get the permission message; every other status, server errors included,
    // gets the generic retry message.
    return when (statusCode) {
        401, 403 -> HermesTransportUnavailableException("没有远程终端权限，无法连接已绑定设备。")
        else -> HermesTransportUnavailableException("远程终端连接不可用，请稍后重试。")
    }
}

internal fun JSONObject.putNullableLocal(name: String, value: Any?): JSONObject {
    return put(name, value ?: JSONObject.NULL)
}

internal fun JSONObject.requiredBooleanStrict(name: String, context: String): Boolean {
    if (!has(name) || isNull(name)) {
        throw JSONException("$context 缺少 $name")
    }
    // Only a real JSON boolean passes, so the string "true" or the number 1 is rejected.
    return when (val raw = opt(name)) {
        is Boolean -> raw
        else -> throw JSONException("$context 字段 $name 不是布尔值")
    }
}

internal fun JSONObject.optIntOrNull(name: String, context: String): Int? {
    if (!has(name) || isNull(name)) {
        return null
    }
    val value = opt(name)
    if (value is Number) {
        // Fractions are truncated, so 2.7 yields 2.
        return value.toInt()
    }
    throw JSONException("$context 字段 $name 不是数字")
}

internal fun JSONObject.requiredPositiveInt(name: String, context: String): Int {
    val value = optIntOrNull(name, context) ?: throw JSONException("$context 缺少 $name")
    if (value <= 0) {
        throw JSONException("$context 字段 $name 必须大于 0")
    }
    return value
}

internal fun decodeTerminalBase64(value: String, context: String): ByteArray {
    return try {
        // The basic decoder rejects URL-safe characters and line breaks, and each such failure
        // becomes a JSONException.
        Base64.getDecoder().decode(value)
    } catch (_: IllegalArgumentException) {
        throw JSONException("$context 字段 output_base64 不是有效 base64")
    }
}

internal fun ByteArray?.contentEqualsNullable(other: ByteArray?): Boolean {
    return when {
        this == null && other == null -> true
        this == null || other == null -> false
        else -> contentEquals(other)
    }
}

private const val REMOTE_TERMINAL_CLIENT_KIND = "hermes.terminal.client"

private const val REMOTE_TERMINAL_CONFIG_SET_KIND = "runtime.terminal_config.set.v1"
