package run.lucy.app

import java.util.UUID

/**
 * This is a pure reducer: every branch returns a new ChatUiState from the old one and the action,
 * without side effects beyond generating ids. Branches that change thread contents or selection
 * call withPersistenceBump so the change gets saved.
 */
object ChatReducer {
    fun reduce(state: ChatUiState, action: ChatAction): ChatUiState =
        when (action) {
            is ChatAction.SetRuntimeContext -> state.copy(
                session = action.session,
                claimedDevice = action.claimedDevice,
                runtimeBootstrap = action.runtimeBootstrap,
            )
            is ChatAction.SetComposerDraft -> state.copy(
                composer = state.composer.copy(draftText = action.text),
            )
            is ChatAction.SetComposerSkill -> state.copy(
                composer = state.composer.copy(
                    activeSkillTitle = action.title.trim().takeIf(String::isNotBlank) ?: "技能",
                    activeSkillTemplate = action.template.trim(),
                ),
            )
            // An active skill is identified by a non-null title. When a skill is set, a blank
            // title falls back to "技能", so a set skill never has a null or blank title.
            ChatAction.ClearComposerSkill -> state.copy(
                composer = state.composer.copy(activeSkillTitle = null, activeSkillTemplate = null),
            )
            is ChatAction.SetComposerStatus -> state.copy(
                composer = state.composer.copy(
                    statusText = action.text,
                    isError = action.text != null && action.isError,
                ),
            )
            // isError is reset together with the text; the set action likewise forces isError
            // false whenever the text is null, so an error flag never exists without a message.
            ChatAction.ClearComposerStatus -> state.copy(
                composer = state.composer.copy(statusText = null, isError = false),
            )
            is ChatAction.SetComposerBusy -> state.copy(
                composer = state.composer.copy(
                    busyThreadId = if (action.busy) {
                        // When busy and no usable thread id is given (null or blank), the busy
                        // marker falls back to the selected thread, so a busy request never leaves
                        // the marker null while a thread is selected.
                        action.threadId?.takeIf(String::isNotBlank) ?: state.selectedThreadId
                    } else if (action.threadId != null && state.composer.busyThreadId != action.threadId) {
                        // Another thread is still busy; keep it marked.
                        state.composer.busyThreadId
                    } else {
                        // Clearing with a null thread id, or with the id that is currently busy,
                        // drops the marker; clearing with some other thread's id leaves the
                        // current marker alone.
                        null
                    },
                ),
            )
            is ChatAction.ReplaceCachedThreads -> ChatUiState.fromCachedThreads(
                cachedThreads = action.threads,
                deletedThreadTombstones = action.deletedThreadTombstones,
                requestedSelectedThreadId = action.selectedThreadId,
                session = state.session,
                claimedDevice = state.claimedDevice,
                runtimeBootstrap = state.runtimeBootstrap,
            )
            is ChatAction.AddPendingAttachment -> state.copy(
                pendingAttachments = state.pendingAttachments.withPendingAttachment(action.attachment),
            )
            is ChatAction.UpsertAttachmentUpload -> state.copy(
                attachmentUploads = state.attachmentUploads.filterNot { it.id == action.upload.id } + action.upload,
            )
            is ChatAction.UpdateAttachmentUploadProgress -> state.copy(
                attachmentUploads = state.attachmentUploads.map { upload ->
                    if (upload.id == action.uploadId) {
                        // Progress is clamped to 0..1, so a value of 1.4 is stored as 1.0. Any
                        // progress update also moves the upload back to Uploading, and a null
                        // message keeps the previous one.
                        upload.copy(
                            progress = action.progress.coerceIn(0f, 1f),
                            status = ComposerAttachmentUploadStatus.Uploading,
                            message = action.message ?: upload.message,
                        )
                    } else {
                        upload
                    }
                },
            )
            is ChatAction.MarkAttachmentUploadFailed -> state.copy(
                attachmentUploads = state.attachmentUploads.map { upload ->
                    if (upload.id == action.uploadId) {
                        // A failure resets progress to 0 so a failed upload never shows partial
                        // completion.
                        upload.copy(
                            progress = 0f,
                            status = ComposerAttachmentUploadStatus.Failed,
                            message = action.message,
                        )
                    } else {
                        upload
                    }
                },
            )
            is ChatAction.RemoveAttachmentUpload -> state.copy(
                attachmentUploads = state.attachmentUploads.filterNot { it.id == action.uploadId },
            )
            is ChatAction.RemovePendingAttachment -> state.copy(
                pendingAttachments = state.pendingAttachments.filterNot { it == action.attachment },
            )
            is ChatAction.RemovePendingAttachments -> state.copy(
                pendingAttachments = state.pendingAttachments.filterNot { it in action.attachments.toSet() },
            )
            // Only pending attachments are cleared here; in-progress uploads and their states are
            // left untouched.
            ChatAction.ClearPendingAttachments -> state.copy(
                pendingAttachments = emptyList(),
            )
            is ChatAction.SeedAssistantMessage -> state.replaceSelectedThread { thread ->
                thread.copy(
                    messages = thread.messages + AndroidChatMessage.Assistant(snapshot = action.snapshot),
                )
            }.withPersistenceBump()
            is ChatAction.SelectThread -> state.copy(
                selectedThreadId = action.threadId,
                pendingSearchHighlightRequest = null,
            ).withPersistenceBump()
            is ChatAction.OpenSearchResult -> state.copy(
                selectedThreadId = action.threadId,
                pendingSearchHighlightRequest = action.messageId
                    ?.takeIf { action.query.trim().isNotEmpty() }
                    ?.let { messageId ->
                        ChatSearchHighlightRequest(
                            threadId = action.threadId,
                            messageId = messageId,
                            query = action.query.trim(),
                        )
                    },
            ).withPersistenceBump()
            is ChatAction.ClearSearchHighlightRequest -> if (state.pendingSearchHighlightRequest?.id == action.requestId) {
                // The highlight is cleared only if the request id still matches. A stale clear
                // arriving after a newer search result was opened must not drop the newer
                // highlight.
                state.copy(pendingSearchHighlightRequest = null)
            } else {
                // The state object is returned unchanged, so nothing downstream sees a change or a
                // persistence bump.
                state
            }
            is ChatAction.RenameThread -> state.replaceThread(action.threadId) { thread ->
                val title = action.title.trim()
                // A blank or whitespace-only rename is ignored rather than clearing the title,
                // though the persistence bump still happens.
                if (title.isBlank()) {
                    thread
                } else {
                    // Marking the origin Manual records that the title was set by the user, and
                    // titleRefinementInFlight is set on every non-blank rename.
                    thread.copy(
                        title = title,
                        titleRefinementInFlight = true,
                        titleOrigin = ThreadTitleOrigin.Manual,
                    )
                }
            }.withPersistenceBump()
            is ChatAction.ArchiveThread -> archiveThread(state, action.threadId)
            is ChatAction.UnarchiveThread -> unarchiveThread(state, action.threadId)
            is ChatAction.DeleteThread -> deleteThread(state, action.threadId)
            is ChatAction.MarkThreadRead -> markThreadRead(state, action.threadId)
            is ChatAction.ApplyDurableInboxEntry -> applyDurableInboxEntry(state, action.entry)
            is ChatAction.MergeDurableConversationMessages -> mergeDurableConversationMessages(
                state = state,
                conversationId = action.conversationId,
                messages = action.messages,
            )
            is ChatAction.SubmitUserMessage -> {
                val user = AndroidChatMessage.User(text = action.displayText, attachments = action.attachments)
                val assistant = AndroidChatMessage.Assistant(
                    snapshot = initialReplyingSnapshot(),
                )
                // A blank backend message id is replaced by a random "android-" id, so every run
                // carries a non-empty backendMessageId even when the caller supplies none.
                val clientMessageId = action.backendMessageId.trim().takeIf { it.isNotBlank() }
                    ?: "android-${UUID.randomUUID()}"
                // Only attachments actually sent are removed from the pending list; anything added
                // as pending but not included in this message stays queued.
                val sentAttachmentSet = action.attachments.toSet()
                // The run is bound to the thread selected at submit time, and the user and
                // assistant message ids are taken before the messages are added, so later
                // snapshots can find both messages by id.
                val run = ChatCurrentRun(
                    threadId = state.selectedThreadId,
                    userMessageId = user.id,
                    assistantMessageId = assistant.id,
                    backendMessageId = clientMessageId,
                    sentAttachments = action.attachments,
                    sequence = state.nextRunSequence(),
                )
                // Persistence is bumped on the thread change before the composer, attachments and
                // runs are overwritten. The composer and attachments are rebuilt from the
                // pre-submit state, not from the replaced thread.
                state.replaceSelectedThread { thread ->
                    val sessionKey = thread.resolvedBackendSessionKey()
                    thread.copy(
                        updatedAtLabel = "现在",
                        resolvedSessionKey = sessionKey,
                        messages = thread.messages + user + assistant,
                    )
                }.withPersistenceBump().copy(
                    composer = state.composer.copy(
                        draftText = "",
                        activeSkillTitle = null,
                        activeSkillTemplate = null,
                        statusText = null,
                        isError = false,
                    ),
                    pendingAttachments = state.pendingAttachments.filterNot { it in sentAttachmentSet },
                    currentRunsById = state.currentRunsById + (run.id to run),
                    pendingSearchHighlightRequest = null,
                )
            }
            is ChatAction.ApplyHermesSnapshot -> applyHermesSnapshot(state, action.runId, action.snapshot)
            is ChatAction.MarkRunApprovalDecision -> markRunApprovalDecision(state, action.runId, action.decision)
            is ChatAction.UpdateAttachmentLocalPreviewPath -> updateAttachmentLocalPreviewPath(
                state = state,
                cacheKey = action.cacheKey,
                localPreviewPath = action.localPreviewPath,
            )
            is ChatAction.RollbackCurrentRun -> rollbackCurrentRun(
                state = state,
                draftText = action.draftText,
                runId = action.runId,
            )
            is ChatAction.CancelCurrentRun -> cancelCurrentRun(state, action.reason, action.runId)
            is ChatAction.FailCurrentRun -> failCurrentRun(state, action.message, action.runId)
            is ChatAction.AwaitDurableCompletion -> awaitDurableCompletion(state, action.runId, action.message)
            is ChatAction.ApplyDurableMessage -> applyDurableMessage(state, action.runId, action.message)
            is ChatAction.CompleteCurrentRun -> {
                // Completion removes just the attachments that this run sent and only this run id.
                // Other concurrent runs and their pending attachments are kept.
                val sentAttachmentSet = action.sentAttachments.toSet()
                state.copy(
                    pendingAttachments = state.pendingAttachments.filterNot { it in sentAttachmentSet },
                    currentRunsById = state.currentRunsById - action.runId,
                )
            }
            is ChatAction.FinishComposerOperation -> state.copy(
                composer = state.composer.finishOperationFor(action.threadId),
            )
            // A new local thread is created while runs already in progress are kept.
            ChatAction.ClearForNewThread -> state.createLocalThread()
            // A full reset drops all threads, runs, uploads and composer state and falls back to a
            // single empty thread with the fixed id "local-current-thread". Session, device and
            // runtime context survive.
            ChatAction.ResetLocalChat -> state.copy(
                threads = listOf(AndroidChatThread.empty()),
                selectedThreadId = "local-current-thread",
                composer = ChatComposerUiState(),
                pendingAttachments = emptyList(),
                attachmentUploads = emptyList(),
                currentRunsById = emptyMap(),
                pendingSearchHighlightRequest = null,
            ).withPersistenceBump()
        }
}
