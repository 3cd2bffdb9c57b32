/*
 * Sends a feedback session file as a JSON POST and turns the reply into a submit response. submit
 * moves the work onto the IO dispatcher and wraps the file under session_file. It hands that to
 * perform, which builds the endpoint, runs the request through the given HTTP client, rejects
 * non-2xx statuses and parses the body. The report id and receive time are then read as required
 * fields.
 */
package run.lucy.app

import java.io.IOException
import java.net.URL

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

class LucyFeedbackClient(
    private val baseUrl: String,
    private val httpClient: LucyHttpClient = LucyHttpClient.default,
) {
    suspend fun submit(sessionFile: FeedbackSessionFile): FeedbackSubmitResponse {
        return withContext(Dispatchers.IO) {
            val payload =
                perform(
                    path = "/v1/feedback/reports",
                    body = JSONObject().put("session_file", sessionFile.toJson()),
                )
            val context = ""
            FeedbackSubmitResponse(
                reportId = payload.requiredNonBlankString("report_id", context),
                receivedAtMilliseconds = payload.requiredNonNegativeLong("received_at_ms", context),
            )
        }
    }

    private fun perform(
        path: String,
        body: JSONObject,
    ): JSONObject {
        // Join base URL and path with exactly one slash between them
        val endpoint = baseUrl.trimEnd('/') + "/" + path.trimStart('/')
        val response =
            httpClient.execute(
                LucyHttpRequest(
                    url = URL(endpoint),
                    method = "POST",
                    body = body.toString().toByteArray(Charsets.UTF_8),
                ),
            )
        // Any status outside 200 to 299 throws, with the code plus at most the first 240
        // characters of the body.
        if (response.statusCode !in 200..299) {
            throw LucyServiceHttpException(
                statusCode = response.statusCode,
                message = "${response.statusCode}: ${response.bodyText.take(240)}",
            )
        }
        // Any parse failure is rethrown as IOException, so malformed bodies surface as one error
        // type.
        return try {
            JSONObject(response.bodyText)
        } catch (_: Throwable) {
            throw IOException("反馈接口返回了无法解析的 JSON。")
        }
    }
}
