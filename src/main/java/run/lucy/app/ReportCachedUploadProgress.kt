/*
 * Pushes a cached attachment upload's progress into chat state as an update action, then redraws
 * the compose chrome.
 */
package run.lucy.app

internal fun reportCachedUploadProgress(
    activity: MainActivity,
    upload: ComposerAttachmentUploadUiState,
    progress: Float
) {
    activity.reduceChat(
        ChatAction.UpdateAttachmentUploadProgress(
            uploadId = upload.id,
            progress = progress,
            message = "正在上传 ${(progress.coerceIn(0f, 1f) * 100).toInt()}%"
        )
    )
    activity.refreshComposeChrome()
}
