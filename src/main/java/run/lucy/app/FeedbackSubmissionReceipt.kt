/*
 * Pairs a report id with the time, in milliseconds, at which it was received.
 */
package run.lucy.app

data class FeedbackSubmissionReceipt(
    val reportId: String,
    val receivedAtMilliseconds: Long
)
