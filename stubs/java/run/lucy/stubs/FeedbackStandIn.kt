// Stand-in for the feedback service (`{FEEDBACK_BASE_URL}/v1/feedback/reports`): a small working
// replacement, NOT the real service. It stores each report the app's FeedbackClient /
// LucyFeedbackClient uploads (report JSON and its decoded images) under `<lucy.stubs.dir>/feedback/`
// and answers `{report_id, received_at_ms}`.
package run.lucy.stubs

import java.io.File
import java.util.Base64
import org.json.JSONObject

/**
 * Reports are only written as files under directory and logged; nothing is passed on anywhere, and
 * counter, which numbers the fallback "fb-" ids, starts again at zero in each new process.
 */
internal class FeedbackStandIn(private val directory: File, private val log: (String) -> Unit) {
    private var counter = 0

    @Synchronized
    fun handle(request: StandInRequest): StandInAnswer {
        if (request.method != "POST" || request.path != "/v1/feedback/reports") {
            throw StandInFailure(404, 404, "no such endpoint: ${request.method} ${request.path}")
        }
        val report = request.json().optJSONObject("session_file") ?: throw StandInFailure(400, 400, "session_file missing")
        val images = report.optJSONArray("images")
        val decoded = (0 until (images?.length() ?: 0)).map { index ->
            val image = images!!.optJSONObject(index) ?: throw StandInFailure(400, 400, "image ${index + 1} is not an object")
            val bytes = runCatching { Base64.getMimeDecoder().decode(image.optString("base64_data")) }.getOrNull()
                ?.takeIf { it.isNotEmpty() } ?: throw StandInFailure(400, 400, "image ${index + 1} has no base64 data")
            image.optString("file_name").substringAfterLast('/').ifBlank { "image-${index + 1}" } to bytes
        }
        if (report.text("user_text") == null && decoded.isEmpty()) throw StandInFailure(400, 400, "empty report")
        val receivedAt = System.currentTimeMillis()
        val reportId = report.text("report_id")?.takeIf { it.matches(Regex("[A-Za-z0-9._-]{1,80}")) && !File(directory, it).exists() }
            ?: "fb-$receivedAt-${++counter}"
        val folder = File(directory, reportId).apply { mkdirs() }
        decoded.forEachIndexed { index, (name, bytes) -> File(folder, "${index + 1}-$name").writeBytes(bytes) }
        File(folder, "report.json").writeText(report.put("received_at_ms", receivedAt).toString(2))
        log("feedback: report $reportId with ${decoded.size} image(s) stored in $folder")
        return StandInAnswer(200, JSONObject().put("report_id", reportId).put("received_at_ms", receivedAt))
    }

    @Synchronized
    fun storedReport(reportId: String): String? = File(directory, "$reportId/report.json").takeIf { it.isFile }?.readText()
}
