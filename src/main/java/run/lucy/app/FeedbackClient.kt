/*
 * Submits a session file as a feedback report over an HTTP POST and returns the report id and the
 * time it was received. submitFeedbackReport wraps the file under session_file and sends it
 * through perform on the IO dispatcher. It throws IOException if either field is missing from the
 * reply. readJsonResponse raises FeedbackServiceHttpException for non-2xx statuses before parsing
 * the body.
 */
package run.lucy.app

import java.io.IOException
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

class FeedbackClient(
    private val baseUrl: String,
    private val httpClient: LucyHttpClient = LucyHttpClient.default,
) {
    suspend fun submitFeedbackReport(sessionFile: JSONObject): FeedbackSubmissionReceipt = withContext(Dispatchers.IO) {
        val payload = JSONObject().put("session_file", sessionFile)
        val response = perform("/v1/feedback/reports", payload)
        val reportId = response.firstString("report_id")
            ?: throw IOException("反馈提交响应缺少 report_id")
        val receivedAtMs = response.firstLong("received_at_ms", "receivedAtMs")
            ?: throw IOException("反馈提交响应缺少 received_at_ms")
        FeedbackSubmissionReceipt(reportId, receivedAtMs)
    }

    private fun perform(path: String, body: JSONObject): JSONObject {
        // Trimming trailing slashes keeps a base ending in "/" from producing
        // "//v1/feedback/reports".
        val url = URL(baseUrl.trimEnd('/') + path)
        return readJsonResponse(
            httpClient.execute(
                LucyHttpRequest(url, "POST", body = body.toString().toByteArray(Charsets.UTF_8))
            )
        )
    }

    private fun readJsonResponse(response: LucyHttpResponse): JSONObject {
        val statusCode = response.statusCode
        val text = response.bodyText
        if (statusCode !in 200..299) {
            // Only the first 240 characters of the body go into the message, so error text stays
            // bounded.
            throw FeedbackServiceHttpException(statusCode, "反馈提交 HTTP $statusCode: ${text.take(240)}")
        }
        return JSONObject(text)
    }
}
