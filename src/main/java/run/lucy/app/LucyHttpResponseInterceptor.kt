/*
 * Hook that rewrites a response after LucyHttpClient has read its body.
 */
package run.lucy.app

/**
 * 在 LucyHttpClient 收到响应后对响应做变换。
 */
interface LucyHttpResponseInterceptor {
    fun intercept(response: LucyHttpResponse): LucyHttpResponse
}
