/*
 * Holds a submitted feedback report's identifier and its receipt time in milliseconds.
 */
package run.lucy.app

data class FeedbackSubmitResponse(
    val reportId: String,
    val receivedAtMilliseconds: Long,
)
