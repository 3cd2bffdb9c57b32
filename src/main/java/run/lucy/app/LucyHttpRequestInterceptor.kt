package run.lucy.app

/**
 * 在 LucyHttpClient 发送请求前对请求做变换。
 */
interface LucyHttpRequestInterceptor {
    /**
     * Must return a request; returning the input unchanged is a no-op.
     */
    fun intercept(request: LucyHttpRequest): LucyHttpRequest
}
