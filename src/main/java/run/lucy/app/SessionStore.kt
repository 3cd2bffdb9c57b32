package run.lucy.app

import org.json.JSONException
import org.json.JSONObject

/**
 * Missing, null and blank all yield null, but a present non-string value throws instead of being
 * coerced.
 */
internal fun JSONObject.optStringOrNull(name: String): String? {
    if (!has(name) || isNull(name)) return null
    val raw = opt(name)
    if (raw !is String) {
        throw JSONException("JSON 响应字段 $name 不是字符串")
    }
    return raw.takeIf { it.isNotBlank() }
}

/**
 * A present non-object value throws; requested_at falls back to to_close_since when the first key
 * is absent or blank.
 */
internal fun JSONObject.optCephalonAccountClosure(): CephalonAccountClosure? {
    if (!has("account_closure") || isNull("account_closure")) return null
    val raw = opt("account_closure")
    if (raw !is JSONObject) {
        throw JSONException("账号会话字段 account_closure 不是对象")
    }
    return CephalonAccountClosure(
        statusText = raw.optStringOrNull("status_text"),
        requestedAt = raw.optStringOrNull("requested_at") ?: raw.optStringOrNull("to_close_since"),
        scheduledCloseAt = raw.optStringOrNull("scheduled_close_at"),
        remainingDays = raw.optLongOrNull("remaining_days", "账号会话 account_closure")
    )
}

internal fun JSONObject.putCephalonAccountClosure(
    closure: CephalonAccountClosure?
): JSONObject {
    // A null closure leaves the object untouched rather than writing a null field.
    if (closure == null) return this
    return put(
        "account_closure",
        JSONObject()
            .put("status_text", closure.statusText)
            .put("requested_at", closure.requestedAt)
            .put("scheduled_close_at", closure.scheduledCloseAt)
            .put("remaining_days", closure.remainingDays)
    )
}

internal fun JSONObject.optLongOrNull(
    name: String,
    context: String = "JSON 响应"
): Long? {
    if (!has(name) || isNull(name)) return null
    val raw = opt(name)
    // Any Number is accepted and truncated by toLong(), so 2.9 becomes 2; strings such as "3"
    // throw.
    if (raw !is Number) {
        throw JSONException("$context 字段 $name 不是数字")
    }
    return raw.toLong()
}

/**
 * Zero is allowed; only negative values throw, and absent or null still gives null.
 */
internal fun JSONObject.optNonNegativeLongOrNull(
    name: String,
    context: String
): Long? = optLongOrNull(name, context)?.also { value ->
    if (value < 0) {
        throw JSONException("$context 字段 $name 不能为负数")
    }
}

/**
 * Absent or null fields throw here, unlike the optional variant.
 */
internal fun JSONObject.requiredNonNegativeLong(name: String, context: String): Long =
    optNonNegativeLongOrNull(name, context)
        ?: throw JSONException("$context 缺少 $name")

internal fun AppAppearancePreference.summary(
    textSize: AppTextSizePreference = AppTextSizePreference.Standard,
    renderStyle: ChatMarkdownRenderStyle = ChatMarkdownRenderStyle.LucyChat
): String {
    val appearanceTitle = when (this) {
        AppAppearancePreference.System -> "跟随系统"
        AppAppearancePreference.Light -> "浅色"
        AppAppearancePreference.Dark -> "深色"
    }
    return "$appearanceTitle · ${textSize.title} · ${renderStyle.title}"
}

/**
 * Null means no override, so the system setting decides the theme.
 */
internal fun AppAppearancePreference.toDarkThemeOverride(): Boolean? {
    return when (this) {
        AppAppearancePreference.System -> null
        AppAppearancePreference.Light -> false
        AppAppearancePreference.Dark -> true
    }
}
