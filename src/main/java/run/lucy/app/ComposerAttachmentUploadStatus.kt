/*
 * Two upload states for a composer attachment: in progress or failed.
 */
package run.lucy.app

enum class ComposerAttachmentUploadStatus {
    Uploading,
    Failed,
}
