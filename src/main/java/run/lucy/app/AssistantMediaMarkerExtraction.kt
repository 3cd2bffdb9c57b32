/*
 * Immutable pair of a text and a list of chat attachments.
 */
package run.lucy.app

internal data class AssistantMediaMarkerExtraction(
    val cleanedText: String,
    val attachments: List<HermesChatAttachment>,
)
