/*
 * Logcat helpers for the binding flow, all sharing one tag and covering four levels. Long text
 * first passes through a JSON redactor, which rebuilds any parseable object or array with the
 * values of sensitive-looking keys replaced by "<redacted>". It is then split into numbered
 * chunks. Text that is not JSON is logged as given.
 */
package run.lucy.app

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

const val BINDING_FLOW_LOG_TAG = "绑定流程"

/**
 * Long messages are split into pieces of at most this many characters, since Logcat truncates
 * overly long entries.
 */
private const val BINDING_FLOW_LOG_CHUNK_SIZE = 3500

/**
 * Markers are matched as substrings of the lowercased key. "token" alone therefore already covers
 * the other token markers, and also matches keys such as "refreshToken" or "tokenizer".
 */
private val BindingFlowSensitiveKeyMarkers = listOf(
    "authorization",
    "access_token",
    "auth_token",
    "media_auth_token",
    "password",
    "secret",
    "token",
    "ticket",
    "cuk",
)

fun logBindingFlowDebug(message: String) {
    Log.d(BINDING_FLOW_LOG_TAG, message)
}

fun logBindingFlowInfo(message: String) {
    Log.i(BINDING_FLOW_LOG_TAG, message)
}

fun logBindingFlowWarning(message: String, error: Throwable? = null) {
    if (error == null) {
        Log.w(BINDING_FLOW_LOG_TAG, message)
    } else {
        Log.w(BINDING_FLOW_LOG_TAG, message, error)
    }
}

fun logBindingFlowError(message: String, error: Throwable? = null) {
    if (error == null) {
        Log.e(BINDING_FLOW_LOG_TAG, message)
    } else {
        Log.e(BINDING_FLOW_LOG_TAG, message, error)
    }
}

fun logBindingFlowDebugLong(prefix: String, text: String?) {
    // A null text becomes an empty string, so null and blank input both log "<empty>".
    val sanitized = bindingFlowSanitizedJsonText(text.orEmpty())
    if (sanitized.isBlank()) {
        logBindingFlowDebug("$prefix <empty>")
        return
    }

    val chunks = sanitized.chunked(BINDING_FLOW_LOG_CHUNK_SIZE)
    chunks.forEachIndexed { index, chunk ->
        val suffix = if (chunks.size == 1) "" else " [${index + 1}/${chunks.size}]"
        logBindingFlowDebug("$prefix$suffix $chunk")
    }
}

fun bindingFlowSanitizedJsonText(text: String): String {
    val trimmed = text.trim()
    // Blank text, text not starting with a brace or bracket, and text that fails to parse are all
    // returned exactly as given. Parsed JSON is re-serialised, so its spacing can differ from the
    // input.
    if (trimmed.isEmpty()) return text

    return runCatching {
        when {
            trimmed.startsWith("{") -> redactBindingFlowJson(JSONObject(trimmed)).toString()
            trimmed.startsWith("[") -> redactBindingFlowJson(JSONArray(trimmed)).toString()
            else -> text
        }
    }.getOrElse { text }
}

fun bindingFlowSanitizedJsonValue(value: Any?): String {
    return when {
        // JSONObject.NULL is treated like null. Values other than JSON objects and arrays are only
        // stringified.
        value == null || value == JSONObject.NULL -> "null"
        value is JSONObject -> redactBindingFlowJson(value).toString()
        value is JSONArray -> redactBindingFlowJson(value).toString()
        else -> value.toString()
    }
}

private fun redactBindingFlowJson(value: Any?): Any? {
    return when (value) {
        is JSONObject -> JSONObject().also { sanitized ->
            val keys = value.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // A matched key replaces its whole value, even a nested object or array. Values
                // under other keys are processed recursively.
                sanitized.put(key, if (bindingFlowShouldRedactKey(key)) "<redacted>" else redactBindingFlowJson(value.opt(key)))
            }
        }
        is JSONArray -> JSONArray().also { sanitized ->
            for (index in 0 until value.length()) {
                sanitized.put(redactBindingFlowJson(value.opt(index)))
            }
        }
        else -> value
    }
}

private fun bindingFlowShouldRedactKey(key: String): Boolean {
    val normalized = key.lowercase()
    return BindingFlowSensitiveKeyMarkers.any { marker -> normalized.contains(marker) }
}
