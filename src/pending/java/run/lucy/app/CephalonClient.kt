package run.lucy.app

import java.io.IOException
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private const val TAG = "CephalonClient"

private const val LUCY_MODEL_API_TOKEN_NAME = "Lucy Device Model Key"

private const val ACCOUNT_CLOSE_CODE_ACTION_TYPE = "to_close_user"

private const val ACCOUNT_CLOSE_PATH = "/v1/user/close"

private const val ACCOUNT_CLOSE_CANCEL_PATH = "/v1/user/unclose"

// 注销账号时视为成功的业务码
internal val ACCOUNT_CLOSE_SUCCESSFUL_BUSINESS_CODES = setOf(200, 20000, 20002, 40004)

/**
 * Returns the first key holding a non-blank string (trimmed) or a number as text; null or blank
 * values are skipped, while any other type throws instead of being skipped.
 */
fun JSONObject.firstString(vararg keys: String): String? {
    for (fieldName in keys) {
        if (!has(fieldName) || isNull(fieldName)) {
            continue
        }
        when (val value = opt(fieldName)) {
            is String -> value.trim().takeIf { it.isNotEmpty() }?.let { return it }
            is Number -> value.toString().takeIf { it.isNotBlank() }?.let { return it }
            JSONObject.NULL -> Unit
            else -> throw JSONException("JSON 响应字段 $fieldName 不是字符串或数字")
        }
    }
    return null
}

fun JSONObject.firstLong(vararg keys: String): Long? =
    keys.firstNotNullOfOrNull { fieldName ->
        optLongOrNull(fieldName)?.takeIf { it > 0 }
    }

/**
 * Order matters: millisecond fields win, then Unix seconds, then "exp", and relative "expires_in"
 * is used only when no absolute value exists.
 */
internal fun JSONObject.firstExpiryMilliseconds(): Long? =
    firstAbsoluteExpiryMilliseconds("expires_at_ms", "expiresAtMs", "expire_at_ms")
        ?: firstUnixExpiryMilliseconds("expires_at", "expiresAt", "expire_at")
        ?: firstExpClaimMilliseconds("exp")
        ?: firstRelativeExpiryMilliseconds("expires_in", "expiresIn", "expire_in")

private fun JSONObject.firstAbsoluteExpiryMilliseconds(
    vararg keys: String,
): Long? = firstPositiveLong(*keys)

private fun JSONObject.firstUnixExpiryMilliseconds(vararg keys: String): Long? {
    val value = firstPositiveLong(*keys) ?: return null
    // Values below 1e12 are taken as seconds, e.g. 1700000000 becomes 1700000000000 ms.
    return if (value < 1_000_000_000_000L) value * 1000L else value
}

private fun JSONObject.firstExpClaimMilliseconds(vararg keys: String): Long? {
    val value = firstPositiveLong(*keys) ?: return null
    // Below 1e9 "exp" is treated as seconds from now, e.g. 3600 gives now plus one hour; below
    // 1e12 as Unix seconds; otherwise already milliseconds.
    return when {
        value < 1_000_000_000L -> System.currentTimeMillis() + value * 1000L
        value < 1_000_000_000_000L -> value * 1000L
        else -> value
    }
}

private fun JSONObject.firstRelativeExpiryMilliseconds(
    vararg keys: String,
): Long? {
    val value = firstPositiveLong(*keys) ?: return null
    // Seconds from the time of parsing, e.g. 600 gives now plus 600000 ms.
    return System.currentTimeMillis() + value * 1000L
}

private fun JSONObject.firstPositiveLong(vararg keys: String): Long? =
    keys.firstNotNullOfOrNull { fieldName ->
        optLongOrNull(fieldName)?.takeIf { it > 0 }
    }

/**
 * Null for a missing key, JSON null, or an unrecognised string such as "maybe"; any nonzero number
 * counts as true.
 */
internal fun JSONObject.optCephalonBoolean(name: String): Boolean? {
    if (!has(name) || isNull(name)) {
        return null
    }

    return when (val value = opt(name)) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase(Locale.ROOT)) {
            "1", "yes", "true" -> true
            "0", "no", "false" -> false
            else -> null
        }
        else -> null
    }
}

@Throws(IOException::class)
internal fun JSONArray.toJSONObjectList(context: String): List<JSONObject> = buildList {
    for (index in 0 until length()) {
        val item = opt(index)
        if (item !is JSONObject) {
            // Positions in the message are 1-based, so index 0 is reported as item 1.
            throw IOException("$context 第 ${index + 1} 项不是对象")
        }
        add(item)
    }
}
