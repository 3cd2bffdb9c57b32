/*
 * Validates the base URL once at construction and then requests local device info over HTTP on the
 * IO dispatcher. fetchInfo passes perform a path and a decoder. perform joins the path to the base
 * URL and sends the request through the shared httpClient. A non-2xx status becomes an Http error,
 * and any decode failure becomes InvalidResponse.
 */
package run.lucy.app

import java.io.IOException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 本地传输客户端（调 /v1/local/info）。
 */
class LucyLocalTransportClient(
    baseURLString: String,
    private val httpClient: LucyHttpClient = LucyHttpClient.default,
) {
    // 只接受 http / https 地址，否则抛出 InvalidBaseURL
    private val baseURL: URL = baseURLString.trim().let { s ->
        val url = runCatching { URL(s) }.getOrNull()
        if (url == null || url.protocol?.lowercase() !in setOf("http", "https")) {
            throw LucyLocalTransportClientError.InvalidBaseURL
        }
        url
    }

    suspend fun fetchInfo(): LucyLocalTransportInfo = withContext(Dispatchers.IO) {
        perform("/v1/local/info", "GET", null) { json ->
            LucyLocalTransportInfo(
                deviceID = json.optStringStrictOrNull("device_id", "本地连接响应")
                    ?: throw IOException("本地连接响应缺少 device_id"),
                displayName = json.optStringStrictOrNull("display_name", "本地连接响应")
                    ?: throw IOException("本地连接响应缺少 display_name"),
                authRequired = json.optBoolean("auth_required", false),
            )
        }
    }

    private fun <T> perform(
        path: String,
        method: String,
        body: ByteArray?,
        decode: (JSONObject) -> T,
    ): T {
        val trimmed = path.trim().trim('/')
        val url = if (trimmed.isEmpty()) baseURL else URL("${baseURL.toString().trimEnd('/')}/$trimmed")
        val response = httpClient.execute(LucyHttpRequest(url, method, body = body))
        if (response.statusCode !in 200..299) {
            // A non-JSON error body yields an empty message, so Http falls back to its
            // status-based text.
            val message = runCatching { JSONObject(response.bodyText).optString("error") }.getOrDefault("")
            throw LucyLocalTransportClientError.Http(response.statusCode, message)
        }
        // The IOExceptions that fetchInfo throws for missing fields are caught here too and
        // reported as InvalidResponse.
        return runCatching { decode(JSONObject(response.bodyText)) }
            .getOrElse { throw LucyLocalTransportClientError.InvalidResponse }
    }
}
