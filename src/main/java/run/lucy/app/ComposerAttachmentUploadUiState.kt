/*
 * Describes one composer attachment upload: file details, progress, status and optional message;
 * isUploading reports only the Uploading status.
 */
package run.lucy.app

data class ComposerAttachmentUploadUiState(
    val id: String,
    val displayName: String,
    val kind: String,
    val mimeType: String?,
    val sizeBytes: Long?,
    val localCachePath: String?,
    val progress: Float,
    val status: ComposerAttachmentUploadStatus,
    val message: String? = null,
) {
    val isUploading: Boolean
        get() = status == ComposerAttachmentUploadStatus.Uploading
}
