/*
 * Holds one message's shown text, sent text, attachments and busy-input mode together.
 */
package run.lucy.app

data class PendingBusySubmission(
    val displayText: String,
    val outgoingText: String,
    val attachments: List<HermesChatAttachment>,
    val busyInputMode: BusyInputMode,
)
