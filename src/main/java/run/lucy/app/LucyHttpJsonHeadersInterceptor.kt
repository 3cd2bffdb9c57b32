/*
 * Adds a JSON Accept header and, depending on contentTypeMode, a JSON Content-Type header, but
 * never replaces a header the caller already set under any letter case. The default client and the
 * public constructor put one with the default mode at the head of the request chain.
 */
package run.lucy.app

/**
 * 为请求补上 JSON 相关的默认请求头（Accept，按模式补 Content-Type）；已有的同名请求头不覆盖。
 */
class LucyHttpJsonHeadersInterceptor(
    private val contentTypeMode: LucyHttpContentTypeMode = LucyHttpContentTypeMode.WhenBodyPresent,
) : LucyHttpRequestInterceptor {

    override fun intercept(request: LucyHttpRequest): LucyHttpRequest {
        val requestWithAccept = request.withDefaultHeader("Accept", "application/json")
        return when (contentTypeMode) {
            LucyHttpContentTypeMode.Never -> requestWithAccept
            // For example, a GET with a null body gets only Accept, while a POST with a body also
            // gets Content-Type: application/json.
            LucyHttpContentTypeMode.WhenBodyPresent -> {
                if (requestWithAccept.body == null) {
                    requestWithAccept
                } else {
                    requestWithAccept.withDefaultHeader("Content-Type", "application/json")
                }
            }
            LucyHttpContentTypeMode.Always -> requestWithAccept.withDefaultHeader("Content-Type", "application/json")
        }
    }
}
