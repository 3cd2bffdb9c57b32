/*
 * Describes each change that chat state can undergo as a small immutable value, covering composer
 * text and status, pending attachments and their uploads, runs, durable messages and thread
 * management. Each value carries only the fields that its one change needs. Defaulted fields let
 * callers omit optional run or thread ids.
 */
package run.lucy.app

import java.util.UUID

/**
 * Because the class is sealed, all subclasses live in this file. A when over ChatAction can
 * therefore be exhaustive without an else branch, and adding an action makes every such when
 * expression fail to compile until it handles the new case.
 */
sealed class ChatAction {
    data class SetRuntimeContext(
        val session: CephalonSession?,
        val claimedDevice: ClaimedLucyDevice?,
        val runtimeBootstrap: LucyRuntimeBootstrap?
    ) : ChatAction()

    data class SetComposerDraft(val text: String) : ChatAction()

    data class SetComposerBusy(
        val busy: Boolean,
        val threadId: String? = null
    ) : ChatAction()

    data class FinishComposerOperation(val threadId: String? = null) : ChatAction()

    data class SetComposerStatus(
        val text: String?,
        val isError: Boolean = false
    ) : ChatAction()

    /**
     * A data object is one shared instance with a readable toString, so matching it with is or
     * with == gives the same result.
     */
    data object ClearComposerStatus : ChatAction()

    data object ClearComposerSkill : ChatAction()

    data class SetComposerSkill(
        val title: String,
        val template: String
    ) : ChatAction()

    data class AddPendingAttachment(val attachment: HermesChatAttachment) : ChatAction()

    data class RemovePendingAttachment(val attachment: HermesChatAttachment) : ChatAction()

    data class RemovePendingAttachments(val attachments: List<HermesChatAttachment>) : ChatAction()

    data object ClearPendingAttachments : ChatAction()

    data class ClearSearchHighlightRequest(val requestId: String) : ChatAction()

    data class UpsertAttachmentUpload(val upload: ComposerAttachmentUploadUiState) : ChatAction()

    data class UpdateAttachmentUploadProgress(
        val uploadId: String,
        val progress: Float,
        val message: String? = null
    ) : ChatAction()

    data class UpdateAttachmentLocalPreviewPath(
        val cacheKey: String,
        val localPreviewPath: String
    ) : ChatAction()

    data class RemoveAttachmentUpload(val uploadId: String) : ChatAction()

    data class MarkAttachmentUploadFailed(
        val uploadId: String,
        val message: String
    ) : ChatAction()

    /**
     * The default id is evaluated on each construction, giving "android-" followed by a fresh
     * random UUID. Two otherwise identical submissions built without an explicit id therefore
     * compare unequal, while copy() keeps the id already held.
     */
    data class SubmitUserMessage(
        val displayText: String,
        val attachments: List<HermesChatAttachment> = emptyList(),
        val backendMessageId: String = "android-${UUID.randomUUID()}"
    ) : ChatAction()

    data class CompleteCurrentRun(
        val runId: String,
        val sentAttachments: List<HermesChatAttachment>
    ) : ChatAction()

    data class ApplyHermesSnapshot(
        val snapshot: HermesChatSnapshot,
        val runId: String? = null
    ) : ChatAction()

    /**
     * The tombstones default to an empty list, so callers with no deletions can omit them.
     * selectedThreadId has no default and must always be passed, even when it is null.
     */
    data class ReplaceCachedThreads(
        val threads: List<AndroidChatThread>,
        val deletedThreadTombstones: List<AndroidChatThreadDeletionTombstone> = emptyList(),
        val selectedThreadId: String?
    ) : ChatAction()

    data class SelectThread(val threadId: String) : ChatAction()

    data class ApplyDurableMessage(
        val runId: String,
        val message: DurableChatMessage
    ) : ChatAction()

    data class ApplyDurableInboxEntry(val entry: DurableInboxEntry) : ChatAction()

    data class MergeDurableConversationMessages(
        val conversationId: String,
        val messages: List<DurableChatMessage>
    ) : ChatAction()

    /**
     * The default text is Chinese and tells the user that the foreground reply connection has
     * ended and that the app is still waiting for the device's final reply.
     */
    data class AwaitDurableCompletion(
        val runId: String,
        val message: String = "前台回复连接已结束，正在继续等待设备最终回复。"
    ) : ChatAction()

    data class OpenSearchResult(
        val threadId: String,
        val messageId: String?,
        val query: String
    ) : ChatAction()

    data class CancelCurrentRun(
        val reason: String,
        val runId: String? = null
    ) : ChatAction()

    data class RollbackCurrentRun(
        val draftText: String,
        val runId: String? = null
    ) : ChatAction()

    data class MarkRunApprovalDecision(
        val decision: ChatRunApprovalDecision,
        val runId: String? = null
    ) : ChatAction()

    data class SeedAssistantMessage(val snapshot: HermesChatSnapshot) : ChatAction()

    data class MarkThreadRead(val threadId: String) : ChatAction()

    data class RenameThread(
        val threadId: String,
        val title: String
    ) : ChatAction()

    data class ArchiveThread(val threadId: String) : ChatAction()

    data class UnarchiveThread(val threadId: String) : ChatAction()

    data class DeleteThread(val threadId: String) : ChatAction()

    data class FailCurrentRun(
        val message: String,
        val runId: String? = null
    ) : ChatAction()

    data object ClearForNewThread : ChatAction()

    data object ResetLocalChat : ChatAction()
}
