/*
 * Sends JSON requests to a control-plane HTTP service to exchange claim tokens, claim devices from
 * activation payloads, list an account's devices and create connect intents. Each public call
 * switches to the IO dispatcher, joins the base URL with a path and sends the request through a
 * transport wrapped with an authorization interceptor. Non-2xx responses become
 * LucyServiceHttpException carrying the status code. Successful bodies are parsed as JSON objects
 * and mapped to result types. The bearer value comes from a provider function, so a fixed token
 * and a changing one take the same path.
 */
package run.lucy.app

import java.io.IOException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class ControlPlaneClient private constructor(
    private val baseUrl: String,
    private val authTokenProvider: () -> String?,
    httpClient: LucyHttpClient,
) {
    /**
     * Every request goes through this wrapped transport, so the Authorization header logic lives
     * in one place; the interceptor gets a function reference rather than a fixed value.
     */
    private val transport: LucyHttpClient =
        httpClient.withInterceptors(listOf(LucyHttpAuthorizationInterceptor(::bearerAuthorization)))

    /** Uses a fixed bearer token for every request. */
    constructor(
        baseUrl: String,
        authToken: String?,
        httpClient: LucyHttpClient = LucyHttpClient.default,
    ) : this(baseUrl, { authToken }, httpClient)

    companion object {
        /** Resolve the current bearer at request time. */
        fun withAuthTokenProvider(
            baseUrl: String,
            authTokenProvider: () -> String?,
            httpClient: LucyHttpClient = LucyHttpClient.default,
        ): ControlPlaneClient = ControlPlaneClient(baseUrl, authTokenProvider, httpClient)
    }

    /**
     * A null, empty or whitespace-only token gives null instead of a header value; for example "
     * abc " becomes "Bearer abc".
     */
    private fun bearerAuthorization(): String? =
        authTokenProvider()?.trim()?.takeIf(String::isNotEmpty)?.let { "Bearer $it" }

    suspend fun exchangeDeviceClaimToken(
        claimToken: String,
        requesterInstallId: String,
    ): DeviceClaimResult = withContext(Dispatchers.IO) {
        parseClaimResult(
            perform(
                "/v1/control/device-claims/exchange",
                JSONObject()
                    .put("claim_token", claimToken)
                    .put("requester_install_id", requesterInstallId),
            ),
        )
    }

    suspend fun claimUnclaimedDevice(
        payload: LucyBindPayload,
        requesterInstallId: String,
    ): DeviceClaimResult = withContext(Dispatchers.IO) {
        // Required activation fields are checked before any network call, so an incomplete payload
        // fails with IllegalArgumentException and sends nothing.
        val deviceId = payload.activationDeviceId ?: throw IllegalArgumentException("")
        val activationCode = payload.activationCode
            ?: throw IllegalArgumentException("设备激活链接里的设备激活码缺失。")
        val bootstrap = payload.runtimeBootstrap ?: throw IllegalArgumentException("")
        val controlBaseUrl = bootstrap.controlBaseUrl
            ?: throw IllegalArgumentException("设备激活链接里的服务连接配置缺失，无法导入设备。")
        // Optional bootstrap fields go through putNullable, so they are sent as explicit JSON null
        // rather than left out; relay_urls is always sent as an array.
        parseClaimResult(
            perform(
                "/v1/control/device-activations/claim",
                JSONObject()
                    .put("device_id", deviceId)
                    .put("activation_code", activationCode)
                    .put("requester_install_id", requesterInstallId)
                    .put("control_base_url", controlBaseUrl)
                    .putNullable("media_base_url", bootstrap.mediaBaseUrl)
                    .putNullable("media_auth_token", bootstrap.mediaAuthToken)
                    .putNullable("media_device_id", bootstrap.mediaDeviceId)
                    .put("relay_urls", JSONArray(bootstrap.relayUrls))
                    .putNullable("backend_mode", bootstrap.backendMode)
                    .putNullable("disable_system_proxy", bootstrap.disableSystemProxy),
            ),
        )
    }

    suspend fun listDevices(accountId: String): List<RegisteredLucyDevice> =
        withContext(Dispatchers.IO) {
            // If the devices array can't be read from the response, IOException is thrown; each
            // element must be a JSON object, or getJSONObject throws JSONException.
            val devices = performGet("/v1/control/accounts/$accountId/devices").optJSONArrayStrictOrNull(
                "devices",
                "",
            ) ?: throw IOException("")
            (0 until devices.length()).map { index ->
                RegisteredLucyDevice.fromJson(devices.getJSONObject(index))
            }
        }

    open suspend fun createConnectIntent(
        accountId: String,
        requesterInstallId: String,
        deviceId: String,
    ): ConnectIntent = withContext(Dispatchers.IO) {
        ConnectIntent.fromJson(
            perform(
                "/v1/control/devices/$deviceId/connect-intent",
                JSONObject()
                    .put("account_id", accountId)
                    .put("requester_install_id", requesterInstallId)
                    .put("device_id", deviceId),
            ),
        )
    }

    private fun performGet(path: String): JSONObject {
        // trimEnd strips trailing slashes from the base URL, so a base ending in "/" joined with
        // "/v1/..." yields a single slash.
        val url = URL("${baseUrl.trimEnd('/')}$path")
        val response = transport.execute(
            LucyHttpRequest(
                url = url,
                method = "GET",
            ),
        )
        return response.readJsonResponse()
    }

    private fun perform(path: String, body: JSONObject): JSONObject {
        val url = URL("${baseUrl.trimEnd('/')}$path")
        val bodyBytes = body.toString().toByteArray(Charsets.UTF_8)
        val response = transport.execute(
            LucyHttpRequest(
                url = url,
                method = "POST",
                body = bodyBytes,
            ),
        )
        return response.readJsonResponse()
    }

    private fun LucyHttpResponse.readJsonResponse(): JSONObject {
        val responseBody = bodyText
        // Non-2xx statuses throw before any parsing, and the message keeps only the first 240
        // characters of the body; for example a 401 yields "401: <body prefix>", which
        // isUnauthorizedHttpStatus recognizes.
        if (statusCode !in 200..299) {
            throw LucyServiceHttpException(
                statusCode,
                "$statusCode: ${responseBody.take(240)}",
            )
        }
        // A 2xx body that isn't a JSON object throws JSONException here.
        return JSONObject(responseBody)
    }

    /**
     * claimed_device and runtime_bootstrap must both be readable as objects or JSONException is
     * thrown; expires_at_ms is optional and may be null.
     */
    private fun parseClaimResult(payload: JSONObject): DeviceClaimResult = DeviceClaimResult(
        claimedDevice = ClaimedLucyDevice.fromJson(
            payload.optJSONObjectStrictOrNull("claimed_device", "") ?: throw JSONException(""),
        ),
        runtimeBootstrap = LucyRuntimeBootstrap.fromJson(
            payload.optJSONObjectStrictOrNull("runtime_bootstrap", "") ?: throw JSONException(""),
        ),
        expiresAtMilliseconds = payload.optLongOrNull("expires_at_ms"),
    )
}
