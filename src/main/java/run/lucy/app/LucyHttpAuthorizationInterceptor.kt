/*
 * Adds an Authorization header from a provider, trimming it. Null or whitespace-only values leave
 * the request unchanged.
 */
package run.lucy.app

class LucyHttpAuthorizationInterceptor(
    private val authorizationProvider: () -> String?,
) : LucyHttpRequestInterceptor {
    override fun intercept(request: LucyHttpRequest): LucyHttpRequest {
        val authorization = authorizationProvider()?.trim()?.takeIf { it.isNotEmpty() } ?: return request
        return request.withHeader("Authorization", authorization)
    }
}
