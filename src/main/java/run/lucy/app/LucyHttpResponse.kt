/*
 * Pairs the status, the UTF-8 body text and the named headers with the request that was actually
 * sent.
 */
package run.lucy.app

/**
 * LucyHttpClient 返回的 HTTP 响应。
 */
data class LucyHttpResponse(
    val request: LucyHttpRequest,
    val statusCode: Int,
    val bodyText: String,
    val headers: Map<String, List<String>> = emptyMap(),
) {
    val isSuccessful: Boolean
        get() = statusCode in 200..299
}
