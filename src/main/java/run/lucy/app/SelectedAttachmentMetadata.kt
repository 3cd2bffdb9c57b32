/*
 * Holds a picked attachment's display name, MIME type and kind.
 */
package run.lucy.app

internal data class SelectedAttachmentMetadata(
    val displayName: String,
    val mimeType: String,
    val kind: String
)
