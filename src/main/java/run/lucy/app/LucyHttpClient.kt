/*
 * Sends one blocking HTTP request through HttpURLConnection: the request interceptors run before
 * connecting, and the response interceptors run after the body has been read. Interceptor lists
 * are held as provider lambdas that are evaluated on each execute call. Because of this, the
 * shared default client picks up lists installed later through installDefaultInterceptors without
 * being rebuilt. On clients built by the public constructor and on the default client, the
 * built-in JSON headers interceptor runs first. Clients from withInterceptors keep their parent's
 * chain and append to it.
 */
package run.lucy.app

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection

/**
 * Lucy 应用内统一 HTTP 客户端。
 *
 * 负责连接、发送、读取 HTTP 响应，并在这里应用请求/响应拦截器。
 *
 * 模块边界：只管通用 HTTP 传输。
 * 拦截器作用域：仅作用于走 LucyHttpClient 的调用。
 *
 * 线程模型：调用线程阻塞、同步执行（execute 内部调用 url.openConnection() 等阻塞 API），
 * 调用方应保证在非主线程上使用。
 */
class LucyHttpClient private constructor(
    private val requestInterceptorsProvider: () -> List<LucyHttpRequestInterceptor>,
    private val responseInterceptorsProvider: () -> List<LucyHttpResponseInterceptor>,
) {
    /**
     * The built-in interceptors are placed ahead of the caller's list, so any caller interceptor
     * already sees the Accept header set.
     */
    constructor(
        requestInterceptors: List<LucyHttpRequestInterceptor> = emptyList(),
        responseInterceptors: List<LucyHttpResponseInterceptor> = emptyList(),
    ) : this(
        requestInterceptorsProvider = { builtInRequestInterceptors + requestInterceptors },
        responseInterceptorsProvider = { responseInterceptors },
    )

    /**
     * The returned client calls this client's providers again on every request, so later default
     * installs still apply to it, and the new interceptors run after the parent's.
     */
    fun withInterceptors(
        requestInterceptors: List<LucyHttpRequestInterceptor> = emptyList(),
        responseInterceptors: List<LucyHttpResponseInterceptor> = emptyList(),
    ): LucyHttpClient {
        return LucyHttpClient(
            requestInterceptorsProvider = {
                requestInterceptorsProvider() + requestInterceptors
            },
            responseInterceptorsProvider = {
                responseInterceptorsProvider() + responseInterceptors
            },
        )
    }

    fun execute(request: LucyHttpRequest): LucyHttpResponse {
        // The fold applies the interceptors in list order, and each one receives the previous
        // one's output. An empty list sends the request unchanged.
        val nextRequest = requestInterceptorsProvider().fold(request) { currentRequest, interceptor ->
            interceptor.intercept(currentRequest)
        }
        // The URL must open an HttpURLConnection, meaning http or https; any other scheme fails
        // this cast.
        val connection = nextRequest.url.openConnection() as HttpURLConnection
        connection.requestMethod = nextRequest.method
        connection.connectTimeout = nextRequest.connectTimeoutMilliseconds
        connection.readTimeout = nextRequest.readTimeoutMilliseconds
        nextRequest.headers.forEach { (name, value) ->
            connection.setRequestProperty(name, value)
        }
        val body = nextRequest.body
        if (body != null) {
            // doOutput has to be set before outputStream is opened, and the body is written before
            // responseCode is read.
            connection.doOutput = true
            connection.outputStream.use { outputStream ->
                outputStream.write(body)
            }
        }
        val statusCode = connection.responseCode
        // Statuses outside 200..299 are read from errorStream instead of inputStream, and a null
        // errorStream gives an empty string.
        val bodyText = if (statusCode in 200..299) {
            BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { reader ->
                reader.readText()
            }
        } else {
            // 错误响应可能没有 body，此时按空字符串处理
            connection.errorStream?.let { errorStream ->
                BufferedReader(InputStreamReader(errorStream, Charsets.UTF_8)).use { reader ->
                    reader.readText()
                }
            }.orEmpty()
        }
        // 状态行的 key 为 null，这里丢弃
        val headers = connection.headerFields.mapNotNull { (name, values) ->
            name?.let { it to (values ?: emptyList()).toList() }
        }.toMap()
        // The response keeps the request as changed by the interceptors, which is not necessarily
        // the request the caller passed in.
        val rawResponse = LucyHttpResponse(
            request = nextRequest,
            statusCode = statusCode,
            bodyText = bodyText,
            headers = headers,
        )
        return responseInterceptorsProvider().fold(rawResponse) { currentResponse, interceptor ->
            interceptor.intercept(currentResponse)
        }
    }

    companion object {
        private val builtInRequestInterceptors: List<LucyHttpRequestInterceptor> = listOf(
            LucyHttpJsonHeadersInterceptor(),
        )

        /**
         * The field is volatile so that lists replaced on one thread are seen by execute on other
         * threads; the lists are swapped whole and never mutated in place.
         */
        @Volatile
        private var defaultRequestInterceptors: List<LucyHttpRequestInterceptor> = emptyList()

        @Volatile
        private var defaultResponseInterceptors: List<LucyHttpResponseInterceptor> = emptyList()

        val default: LucyHttpClient = LucyHttpClient(
            requestInterceptorsProvider = {
                builtInRequestInterceptors + defaultRequestInterceptors
            },
            responseInterceptorsProvider = {
                defaultResponseInterceptors
            },
        )

        fun installDefaultInterceptors(
            requestInterceptors: List<LucyHttpRequestInterceptor> = emptyList(),
            responseInterceptors: List<LucyHttpResponseInterceptor> = emptyList(),
        ) {
            // Copies are taken so that later edits to the caller's mutable lists do not change the
            // defaults.
            defaultRequestInterceptors = requestInterceptors.toList()
            defaultResponseInterceptors = responseInterceptors.toList()
        }

        /**
         * Clears only the installed lists; the built-in JSON interceptor keeps running.
         */
        fun resetDefaultInterceptors() {
            installDefaultInterceptors()
        }
    }
}
