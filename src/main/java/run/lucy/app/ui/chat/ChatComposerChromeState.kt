/*
 * Derives which chat composer controls are visible and enabled from one snapshot of draft, skill,
 * attachment, upload, execution and recording state. Every derived value is a getter over the
 * constructor fields, so it is recomputed on each read and tracks only the fields of this
 * instance. The two private flags, lock and submission, feed the public send, stop, media and
 * enablement properties.
 */
package run.lucy.app.ui.chat

import run.lucy.app.ComposerAttachmentUploadUiState
import run.lucy.app.HermesChatAttachment
import run.lucy.app.isChatImageAttachment

internal data class ChatComposerChromeState(
    val draftText: String,
    val selectedSkillTitle: String?,
    val statusText: String?,
    val statusIsError: Boolean,
    val isBusy: Boolean,
    val isUploadingAttachment: Boolean,
    val isExecuting: Boolean,
    val isRecordingAudio: Boolean,
    val pendingAttachments: List<HermesChatAttachment>,
    val attachmentUploads: List<ComposerAttachmentUploadUiState>,
    val isThreadEmpty: Boolean,
    val inputDescription: String,
    val attachmentDescription: String,
    val cameraDescription: String,
    val micDescription: String,
    val sendDescription: String,
    val placeholderPrompts: List<String>,
    val slashCommandSuggestions: List<ChatSlashCommandSuggestion> = emptyList(),
) {
    /**
     * The composer locks only when busy for some other reason than executing or uploading. For
     * example, isBusy and isExecuting both true leaves it unlocked.
     */
    private val isSubmissionLocked: Boolean
        get() = isBusy && !isExecuting && !isUploadingAttachment

    private val hasComposerSubmission: Boolean
        get() = draftText.trim().isNotEmpty() || !selectedSkillTitle.isNullOrBlank() || pendingAttachments.isNotEmpty()

    /**
     * Even with nothing to submit, send stays enabled while executing.
     */
    val canSend: Boolean
        get() = !isUploadingAttachment &&
            !isSubmissionLocked &&
            !isRecordingAudio &&
            (hasComposerSubmission || isExecuting)

    /**
     * Media actions show when both text and skill are empty, or while recording; pending
     * attachments do not hide them.
     */
    val shouldShowMediaActions: Boolean
        get() = !isSubmissionLocked && (draftText.trim().isEmpty() && selectedSkillTitle.isNullOrBlank() || isRecordingAudio)

    /**
     * Because && binds tighter than ||, send stays visible but not sendable during an upload,
     * unless recording.
     */
    val shouldShowSendAction: Boolean
        get() = canSend || isUploadingAttachment && !isRecordingAudio

    /**
     * Stop replaces send only while executing with nothing queued.
     */
    val shouldShowStopAction: Boolean
        get() = isExecuting && !hasComposerSubmission && !isUploadingAttachment

    val inputEnabled: Boolean
        get() = !isRecordingAudio

    val attachmentEnabled: Boolean
        get() = !isSubmissionLocked && !isRecordingAudio

    val micEnabled: Boolean
        get() = !isSubmissionLocked

    val hasImageAttachment: Boolean
        get() = pendingAttachments.any(::isChatImageAttachment) ||
            attachmentUploads.any { upload ->
                val mimeType = upload.mimeType.orEmpty().lowercase()
                val kind = upload.kind.lowercase()
                // A name without a dot yields an empty extension, which matches none of the listed
                // extensions.
                val extension = upload.displayName.substringAfterLast('.', "").lowercase()
                mimeType.startsWith("image/") || kind in setOf("image", "photo", "gallery", "camera") ||
                    extension in setOf("png", "jpg", "jpeg", "gif", "webp", "heic", "heif")
            }
}
