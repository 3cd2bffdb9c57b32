/*
 * An immutable request value whose header helpers return copies, so interceptors can chain changes
 * without altering the caller's instance.
 */
package run.lucy.app

import java.net.URL

/**
 * 交给 LucyHttpClient 执行的 HTTP 请求；请求头名按不区分大小写处理。
 */
data class LucyHttpRequest(
    val url: URL,
    val method: String,
    val headers: Map<String, String> = emptyMap(),
    val body: ByteArray? = null,
    val connectTimeoutMilliseconds: Int = 15_000,
    val readTimeoutMilliseconds: Int = 30_000,
) {
    /**
     * Drops every header whose name matches in any letter case, then appends the new one at the
     * end. For example, {accept: x} with withHeader("Accept", "y") becomes {Accept: y}.
     */
    fun withHeader(name: String, value: String): LucyHttpRequest {
        val nextHeaders = LinkedHashMap<String, String>()
        headers.forEach { (existingName, existingValue) ->
            if (!existingName.equals(name, ignoreCase = true)) {
                nextHeaders[existingName] = existingValue
            }
        }
        nextHeaders[name] = value
        return copy(headers = nextHeaders)
    }

    /**
     * Returns this same instance when a matching name exists in any case, so values set by the
     * caller take precedence over defaults.
     */
    fun withDefaultHeader(name: String, value: String): LucyHttpRequest {
        val alreadyHasHeader = headers.keys.any { existingName ->
            existingName.equals(name, ignoreCase = true)
        }
        return if (alreadyHasHeader) {
            this
        } else {
            withHeader(name, value)
        }
    }
}
