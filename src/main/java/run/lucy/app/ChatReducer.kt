/*
 * Turns each ChatAction into a new ChatUiState without mutating the old one, and holds the
 * ChatUiState extension functions that carry out the harder actions. A submitted message adds a
 * user message and a placeholder assistant message to the selected thread. It also records a
 * ChatCurrentRun keyed by run id, which points at both messages and at a backend message id.
 * Streamed snapshots, approval decisions, durable backend messages, cancel, fail and rollback then
 * find that run, rewrite the assistant message it points to, and finally remove the run or mark it
 * terminal. Durable inbox entries and conversation messages create or merge threads by
 * conversation id, but deletion tombstones keep deleted conversations from coming back. Edits to
 * thread contents, selection and tombstones end with withPersistenceBump, while composer,
 * attachment and upload changes do not.
 */
package run.lucy.app

import java.util.UUID

/**
 * Stateless entry point: simple actions are handled inline with copy, and multi-step actions are
 * delegated to the extension functions below.
 */
object ChatReducer {
    /**
     * The when has no else branch, so every ChatAction subtype must have a branch here. Each
     * branch returns either the state it was given or a copy of it.
     */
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
                    selectedSkillTitle = action.title.trim().takeIf(String::isNotBlank) ?: "技能",
                    selectedSkillTemplate = action.template.trim(),
                ),
            )
            // Title and template are cleared as a pair, mirroring SetComposerSkill, which always
            // sets both.
            ChatAction.ClearComposerSkill -> state.copy(
                composer = state.composer.copy(selectedSkillTitle = null, selectedSkillTemplate = null),
            )
            is ChatAction.SetComposerStatus -> state.copy(
                composer = state.composer.copy(
                    statusText = action.text,
                    statusIsError = action.text != null && action.isError,
                ),
            )
            // SetComposerStatus with null text already forces statusIsError to false. This branch
            // resets the same two fields unconditionally.
            ChatAction.ClearComposerStatus -> state.copy(
                composer = state.composer.copy(statusText = null, statusIsError = false),
            )
            is ChatAction.SetComposerBusy -> state.copy(
                composer = state.composer.copy(
                    busyThreadId = if (action.busy) {
                        // Marking busy with a null or blank thread id falls back to the selected
                        // thread. For example, threadId " " marks selectedThreadId busy, and that
                        // may itself be null.
                        action.threadId?.takeIf(String::isNotBlank) ?: state.selectedThreadId
                    } else if (action.threadId != null && state.composer.busyThreadId != action.threadId) {
                        // Another thread is still busy; keep it marked.
                        state.composer.busyThreadId
                    } else {
                        // Releasing with a null id, or with the id that is busy, clears the
                        // marker. For example, busy "t1" released with "t1" or null becomes null,
                        // while a release for "t2" keeps "t1".
                        null
                    },
                ),
            )
            is ChatAction.ReplaceCachedThreads -> ChatUiState.fromCachedThreads(
                threads = action.threads,
                deletedThreadTombstones = action.deletedThreadTombstones,
                selectedThreadId = action.selectedThreadId,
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
                        // Progress is clamped to the range 0 to 1, so 1.3 becomes 1.0 and -0.2
                        // becomes 0. The status is forced back to Uploading even if the upload had
                        // failed, and a null message keeps the previous one.
                        upload.copy(
                            progress = action.progress.coerceIn(0f, 1f),
                            status = ComposerAttachmentUploadStatus.Uploading,
                            message = action.message ?: upload.message,
                        )
                    } else {
                        // Uploads with other ids pass through unchanged. An unknown uploadId
                        // leaves the list's contents as they were.
                        upload
                    }
                },
            )
            is ChatAction.MarkAttachmentUploadFailed -> state.copy(
                attachmentUploads = state.attachmentUploads.map { upload ->
                    if (upload.id == action.uploadId) {
                        // Failure resets progress to 0 and replaces the message with the action's
                        // message instead of keeping the old one.
                        upload.copy(
                            progress = 0f,
                            status = ComposerAttachmentUploadStatus.Failed,
                            message = action.message,
                        )
                    } else {
                        // Only the upload with the matching id is marked failed.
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
            // Only pending attachments are dropped. attachmentUploads keeps its entries, so
            // finished or failed uploads must be removed with RemoveAttachmentUpload.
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
                // A clear that carries an older request id leaves a newer pending highlight
                // request in place.
                state.copy(pendingSearchHighlightRequest = null)
            } else {
                // When the ids differ, the same state instance is returned with no persistence
                // bump.
                state
            }
            is ChatAction.RenameThread -> state.replaceThread(action.threadId) { thread ->
                val title = action.title.trim()
                // A title that is blank after trimming leaves the thread as it was. The
                // persistence bump below still runs.
                if (title.isBlank()) {
                    // The thread is returned untouched, so its title origin and auto-title flag
                    // keep their previous values.
                    thread
                } else {
                    // Manual origin later makes shouldApplyThreadTitle reject snapshot and inbox
                    // titles, unless their own source is also Manual.
                    thread.copy(
                        title = title,
                        hasAutoTitleAttempted = true,
                        titleOrigin = ThreadTitleOrigin.Manual,
                    )
                }
            }.withPersistenceBump()
            is ChatAction.ArchiveThread -> state.archiveThread(action.threadId)
            is ChatAction.UnarchiveThread -> state.unarchiveThread(action.threadId)
            is ChatAction.DeleteThread -> state.deleteThread(action.threadId)
            is ChatAction.MarkThreadRead -> state.markThreadRead(action.threadId)
            is ChatAction.ApplyDurableInboxEntry -> state.applyDurableInboxEntry(action.entry)
            is ChatAction.MergeDurableConversationMessages -> state.mergeDurableConversationMessages(
                conversationId = action.conversationId,
                messages = action.messages,
            )
            is ChatAction.SubmitUserMessage -> {
                // The user message shows displayText. The backend id is handled separately below.
                val user = AndroidChatMessage.User(text = action.displayText, attachments = action.attachments)
                // The placeholder assistant starts from initialReplyingSnapshot, a non-terminal
                // snapshot with a running trace. Later snapshots replace it in place by this id.
                val assistant = AndroidChatMessage.Assistant(
                    snapshot = initialReplyingSnapshot(),
                )
                // A blank backendMessageId is replaced with "android-" followed by a random UUID.
                // The value becomes run.backendMessageId, which applyHermesSnapshot stamps as
                // requestId and applyDurableMessage matches against.
                val clientMessageId = action.backendMessageId.trim().takeIf { it.isNotBlank() }
                    ?: "android-${UUID.randomUUID()}"
                // Turned into a set once, so the pending-attachment filter below checks membership
                // by attachment equality.
                val sentAttachmentSet = action.attachments.toSet()
                // The run is bound to the thread selected at submit time, so later actions reach
                // that thread by run id even after the selection changes. sequence is one more
                // than the highest sequence among live runs.
                val run = ChatCurrentRun(
                    threadId = state.selectedThreadId,
                    userMessageId = user.id,
                    assistantMessageId = assistant.id,
                    backendMessageId = clientMessageId,
                    submittedAttachments = action.attachments,
                    sequence = state.nextRunSequence(),
                )
                // Both messages are appended after the existing ones in the selected thread, user
                // message first.
                state.replaceSelectedThread { thread ->
                    val sessionKey = thread.resolvedBackendSessionKey()
                    // resolvedBackendSessionKey is stored on the thread here, so the session key
                    // exists before any reply arrives.
                    thread.copy(
                        timeLabel = "现在",
                        backendSessionKey = sessionKey,
                        messages = thread.messages + user + assistant,
                    )
                }.withPersistenceBump().copy(
                    composer = state.composer.copy(
                        draftText = "",
                        selectedSkillTitle = null,
                        selectedSkillTemplate = null,
                        statusText = null,
                        statusIsError = false,
                    ),
                    pendingAttachments = state.pendingAttachments.filterNot { it in sentAttachmentSet },
                    currentRunsById = state.currentRunsById + (run.id to run),
                    pendingSearchHighlightRequest = null,
                )
            }
            is ChatAction.ApplyHermesSnapshot -> state.applyHermesSnapshot(action.runId, action.snapshot)
            is ChatAction.MarkRunApprovalDecision -> state.markRunApprovalDecision(action.runId, action.decision)
            is ChatAction.UpdateAttachmentLocalPreviewPath -> state.updateAttachmentLocalPreviewPath(
                cacheKey = action.cacheKey,
                localPreviewPath = action.localPreviewPath,
            )
            is ChatAction.RollbackCurrentRun -> state.rollbackCurrentRun(
                draftText = action.draftText,
                runId = action.runId,
            )
            is ChatAction.CancelCurrentRun -> state.cancelCurrentRun(action.reason, action.runId)
            is ChatAction.FailCurrentRun -> state.failCurrentRun(action.message, action.runId)
            is ChatAction.AwaitDurableCompletion -> state.awaitDurableCompletion(action.runId, action.message)
            is ChatAction.ApplyDurableMessage -> state.applyDurableMessage(action.runId, action.message)
            is ChatAction.CompleteCurrentRun -> {
                // Sent attachments are removed by equality, matching the filter used on submit.
                val sentAttachmentSet = action.sentAttachments.toSet()
                // The run is dropped, but messages and composer are left as they are. Busy state
                // is released separately, through FinishComposerOperation.
                state.copy(
                    pendingAttachments = state.pendingAttachments.filterNot { it in sentAttachmentSet },
                    currentRunsById = state.currentRunsById - action.runId,
                )
            }
            is ChatAction.FinishComposerOperation -> state.copy(
                composer = state.composer.finishOperationFor(action.threadId),
            )
            // Reuses the selected thread's slot when it has no messages; see createLocalThread.
            ChatAction.ClearForNewThread -> state.createLocalThread()
            // Everything thread-related is reset, but session, device, runtime bootstrap and
            // deletion tombstones are kept. Selection moves to the fixed id
            // "local-current-thread".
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

/**
 * None of the checks in hasVisibleAssistantPayload pass for this snapshot: no text, no
 * attachments, no steps and no errors. firstVisibleAtMs therefore stays null until real content
 * arrives.
 */
internal fun initialReplyingSnapshot(): HermesChatSnapshot {
    return HermesChatSnapshot(
        assistantText = "",
        terminal = false,
        terminalFrameType = null,
        events = emptyList(),
        attachments = emptyList(),
        executionTrace = ExecutionTrace(
            title = "等待 lucyagent 回复",
            subtitle = "Lucy 正在等待第一个模型输出。",
            steps = emptyList(),
            isRunning = true,
            hasErrors = false,
        ),
    )
}

/**
 * Turns every pending approval step in the run's assistant message into an Info step that shows
 * the decision. It also records each step's signature in run.resolvedApprovalSteps, so later
 * snapshots that still carry the warning step get the same rewrite in
 * withResolvedRunApprovalSteps. The state is returned unchanged when the run is missing, terminal,
 * has no assistant message, or has no pending step.
 */
internal fun ChatUiState.markRunApprovalDecision(
    runId: String?,
    decision: ChatRunApprovalDecision,
): ChatUiState {
    // A null runId falls back to the current run through runForAction.
    val run = runForAction(runId) ?: return this
    if (run.terminal) return this
    val assistantMessageId = run.assistantMessageId ?: return this
    // changed and resolvedSignatures are filled inside the transform. replaceThread runs the
    // transform only for the run's thread, so afterwards these tell whether anything was
    // rewritten.
    var changed = false
    // Insertion order is kept, so the map built from these signatures iterates in step order.
    val resolvedSignatures = linkedSetOf<String>()
    val updatedThreads = replaceThread(run.threadId) { thread ->
        val index = thread.messages.indexOfFirst { it.id == assistantMessageId }
        if (index >= 0) {
            // A non-assistant message at that id leaves the thread as it was.
            val assistant = thread.messages[index] as? AndroidChatMessage.Assistant
            if (assistant == null) {
                return@replaceThread thread
            }
            val currentTrace = assistant.snapshot.executionTrace
            // All pending approval steps are rewritten, not only the latest one.
            val updatedSteps = currentTrace.steps.map { step ->
                if (step.isPendingRunApprovalStep()) {
                    changed = true
                    resolvedSignatures += step.approvalStepSignature()
                    step.copy(
                        kind = ExecutionStepKind.Info,
                        title = decision.approvalDecisionTitle(),
                        note = decision.approvalDecisionNote(),
                        truncated = false,
                    )
                } else {
                    step
                }
            }
            // With no pending step the original thread is returned, and the flag check after
            // replaceThread then discards the copied state.
            if (!changed) return@replaceThread thread
            // isRunning is forced to true because the device still has to act on the decision.
            val updatedMessage = assistant.copy(
                snapshot = assistant.snapshot.copy(
                    executionTrace = currentTrace.copy(
                        subtitle = decision.approvalDecisionTraceSubtitle(),
                        steps = updatedSteps,
                        isRunning = true,
                        hasErrors = currentTrace.hasErrors && updatedSteps.any { it.isError },
                    ),
                ),
            )
            // The list is copied and the message is replaced at its index, so the message keeps
            // its position.
            val updatedMessages = thread.messages.toMutableList()
            updatedMessages[index] = updatedMessage
            thread.copy(messages = updatedMessages)
        } else {
            thread
        }
    }
    // This check is needed because replaceThread always returns a new copy, even when the
    // transform changed nothing.
    if (!changed) return this
    // Signatures are merged into the run's existing map, and a repeated signature takes the newer
    // decision. For example, {sigA to Approved} plus {sigA to Denied} gives {sigA to Denied}.
    return updatedThreads.withPersistenceBump().copy(
        currentRunsById = currentRunsById + (
            run.id to run.copy(
                resolvedApprovalSteps = run.resolvedApprovalSteps + resolvedSignatures.associateWith { decision },
            )
        ),
    )
}

/**
 * Only Warning steps can be pending approvals. Once rewritten to Info, a step no longer matches,
 * so running the rewrite again has no effect.
 */
private fun ExecutionStep.isPendingRunApprovalStep(): Boolean {
    // Any other kind returns false at once, without any text matching.
    if (kind != ExecutionStepKind.Warning) return false
    // An eventType that contains "approval" in any letter case is enough to match.
    val normalizedEventType = eventType.orEmpty().lowercase()
    // The keyword scan below runs only when the event type does not already match.
    if (normalizedEventType.contains("approval")) return true
    // title, note and preview are joined with spaces and lowercased, so a keyword anywhere in them
    // matches. The keyword list mixes Chinese and English terms.
    val normalizedText = listOf(title, note, preview.orEmpty())
        .joinToString(" ")
        .lowercase()
    return listOf(
        "批准",
        "拒绝",
        "授权",
        "危险命令",
        "approve",
        "deny",
        "approval",
    ).any { keyword -> normalizedText.contains(keyword) }
}

/**
 * Title text for a rewritten approval step. The when covers both decisions with no else branch.
 */
private fun ChatRunApprovalDecision.approvalDecisionTitle(): String {
    return when (this) {
        ChatRunApprovalDecision.Approved -> "已授权"
        ChatRunApprovalDecision.Denied -> "已拒绝"
    }
}

/**
 * Note text shown on the rewritten step.
 */
private fun ChatRunApprovalDecision.approvalDecisionNote(): String {
    return when (this) {
        ChatRunApprovalDecision.Approved -> "授权已提交，正在等待设备继续执行。"
        ChatRunApprovalDecision.Denied -> "拒绝已提交，正在等待设备确认结果。"
    }
}

/**
 * Subtitle placed on the whole trace after a decision.
 */
private fun ChatRunApprovalDecision.approvalDecisionTraceSubtitle(): String {
    return when (this) {
        ChatRunApprovalDecision.Approved -> "授权已提交，正在等待设备继续执行。"
        ChatRunApprovalDecision.Denied -> "拒绝已提交，正在等待设备确认结果。"
    }
}

/**
 * Applies decisions recorded by markRunApprovalDecision to a fresh snapshot. Each step is matched
 * by signature, and only steps that are still pending approvals are rewritten.
 */
private fun HermesChatSnapshot.withResolvedRunApprovalSteps(
    resolvedApprovalSteps: Map<String, ChatRunApprovalDecision>,
): HermesChatSnapshot {
    // With no recorded decisions, the snapshot is returned as it is.
    if (resolvedApprovalSteps.isEmpty()) return this
    var changed = false
    val steps = executionTrace.steps.map { step ->
        val decision = resolvedApprovalSteps[step.approvalStepSignature()]
        // A step needs both a matching signature and a still-pending approval form. A step whose
        // text changed since the decision keeps its warning form.
        if (decision != null && step.isPendingRunApprovalStep()) {
            changed = true
            step.copy(
                kind = ExecutionStepKind.Info,
                title = decision.approvalDecisionTitle(),
                note = decision.approvalDecisionNote(),
                truncated = false,
            )
        } else {
            step
        }
    }
    // If no step matched, the snapshot's own subtitle and flags are kept.
    if (!changed) return this
    return copy(
        executionTrace = executionTrace.copy(
            subtitle = resolvedApprovalSteps.values.lastOrNull()?.approvalDecisionTraceSubtitle()
                ?: executionTrace.subtitle,
            steps = steps,
            isRunning = true,
            hasErrors = executionTrace.hasErrors && steps.any { it.isError },
        ),
    )
}

// Identifies an approval step across snapshots; fields are joined with the unit separator.
private fun ExecutionStep.approvalStepSignature(): String {
    // Null eventType and null preview both become empty strings. A step with a null preview
    // therefore has the same signature as one with an empty preview.
    return listOf(
        eventType.orEmpty(),
        title,
        note,
        preview.orEmpty(),
    ).joinToString("\u001F")
}

/**
 * Adds an attachment, or merges it into the first pending attachment with the same identity key.
 * Attachments without a key are always appended, so duplicates of them can build up.
 */
internal fun List<HermesChatAttachment>.withPendingAttachment(next: HermesChatAttachment): List<HermesChatAttachment> {
    // When next has no identity key, it is appended unchanged.
    val nextKey = next.pendingAttachmentIdentityKey() ?: return this + next
    var replaced = false
    val merged = map { existing ->
        if (!replaced && existing.pendingAttachmentIdentityKey() == nextKey) {
            replaced = true
            existing.mergePendingAttachment(next)
        } else {
            existing
        }
    }
    // If no existing entry shares the key, next goes at the end.
    return if (replaced) merged else this + next
}

/**
 * Identity keys are tried in this order: edge media asset id, absolute path, then local_file
 * locator path or file URL. Each key has its own prefix, so keys of different kinds never compare
 * equal.
 */
private fun HermesChatAttachment.pendingAttachmentIdentityKey(): String? {
    // The asset id is trimmed and lowercased, so " AbC " becomes "edge_media:abc". Paths are
    // trimmed but not lowercased.
    edgeMediaAssetIdOrNull(this)
        ?.trim()
        ?.takeIf { it.isNotBlank() }
        ?.let { return "edge_media:${it.lowercase()}" }

    // Only a path starting with "/" counts. A relative path falls through to the locator checks.
    absolutePath
        ?.trim()
        ?.takeIf { it.startsWith("/") }
        ?.let { return "absolute_path:$it" }

    val value = locator ?: return null
    // The locator kind is compared ignoring case. Any other kind gives no key.
    if (value.kind.equals("local_file", ignoreCase = true)) {
        value.path
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { return "local_file:$it" }
        value.url
            ?.trim()
            ?.takeIf { it.startsWith("file://", ignoreCase = true) }
            ?.let { return "local_file:$it" }
    }
    // No usable key, so withPendingAttachment appends instead of merging.
    return null
}

/**
 * Values from next win, but null or blank values in next never erase what the existing attachment
 * had. A blank next.kind keeps the old kind; otherwise the trimmed new kind is used.
 */
private fun HermesChatAttachment.mergePendingAttachment(next: HermesChatAttachment): HermesChatAttachment {
    return copy(
        id = next.id.trim().takeIf { it.isNotBlank() } ?: id,
        name = next.name.trim().takeIf { it.isNotBlank() } ?: name,
        kind = next.kind.trim().ifBlank { kind },
        mimeType = next.mimeType ?: mimeType,
        sizeBytes = next.sizeBytes ?: sizeBytes,
        locator = next.locator ?: locator,
        edgeMediaAssetId = next.edgeMediaAssetId ?: edgeMediaAssetId,
        absolutePath = next.absolutePath ?: absolutePath,
        localPreviewPath = next.localPreviewPath ?: localPreviewPath,
    )
}

/**
 * Builds a terminal error snapshot. A message that is blank after trimming is replaced with a
 * fixed fallback text. hasErrors is true, so hasVisibleAssistantPayload is true for it.
 */
private fun failedRunSnapshot(message: String): HermesChatSnapshot {
    return HermesChatSnapshot(
        assistantText = message.trim().ifBlank { "设备连接不可用，请稍后重试。" },
        terminal = true,
        terminalFrameType = "error",
        events = emptyList(),
        attachments = emptyList(),
        executionTrace = ExecutionTrace(
            title = "执行失败",
            subtitle = "请检查控制面配置或稍后重试",
            steps = emptyList(),
            isRunning = false,
            hasErrors = true,
        ),
        assistantTextIsError = true,
    )
}

/**
 * Once set, firstVisibleAtMs never changes. For a null receiver (a new message) or an unset value,
 * fallbackNowMs is used only if the snapshot has visible content; otherwise the result stays null.
 */
private fun AndroidChatMessage.Assistant?.nextFirstVisibleAtMs(
    snapshot: HermesChatSnapshot,
    fallbackNowMs: Long = System.currentTimeMillis(),
): Long? {
    return this?.firstVisibleAtMs
        ?: fallbackNowMs.takeIf { snapshot.hasVisibleAssistantPayload() }
}

/**
 * Counts as visible: any non-blank text, any attachment, any trace step, or an error trace.
 */
private fun HermesChatSnapshot.hasVisibleAssistantPayload(): Boolean {
    return assistantText.isNotBlank() ||
        attachments.isNotEmpty() ||
        executionTrace.steps.isNotEmpty() ||
        executionTrace.hasErrors
}

/**
 * Applies a streamed snapshot to the run's assistant message, replacing it by id or appending it.
 * Snapshots for unknown or already terminal runs are dropped, so frames that arrive after the
 * terminal one change nothing.
 */
internal fun ChatUiState.applyHermesSnapshot(
    runId: String?,
    snapshot: HermesChatSnapshot,
): ChatUiState {
    val run = runForAction(runId) ?: return this
    if (run.terminal) return this
    // A run without an assistant message id gets a random one, which is saved back into the run
    // below.
    val assistantMessageId = run.assistantMessageId ?: UUID.randomUUID().toString()
    // Recorded approval decisions are applied first. requestId is then set to
    // run.backendMessageId, replacing whatever the snapshot carried, so
    // explicitlyMatchesDurableMessage can later pair durable replies with this message.
    val normalizedSnapshot = snapshot
        .withResolvedRunApprovalSteps(run.resolvedApprovalSteps)
        .copy(
            requestId = run.backendMessageId,
        )
    // If the run's thread no longer exists (for example, it was deleted), the snapshot is dropped.
    val targetThread = threads.firstOrNull { it.id == run.threadId } ?: return this
    val existingAssistant = targetThread.messages
        .filterIsInstance<AndroidChatMessage.Assistant>()
        .firstOrNull { it.id == assistantMessageId }
    // The message is rebuilt, so fields not passed here take the constructor defaults. startedAtMs
    // keeps the earlier value, and completedAtMs is set to the device clock on the terminal
    // snapshot.
    val updatedMessage = AndroidChatMessage.Assistant(
        id = assistantMessageId,
        snapshot = normalizedSnapshot,
        runId = run.id,
        startedAtMs = existingAssistant?.startedAtMs ?: run.startedAtMs,
        firstVisibleAtMs = existingAssistant.nextFirstVisibleAtMs(normalizedSnapshot),
        completedAtMs = if (normalizedSnapshot.terminal) System.currentTimeMillis() else existingAssistant?.completedAtMs,
    )
    // The message keeps its index when it already exists; otherwise it is appended to the end.
    val updatedThreads = replaceThread(run.threadId) { thread ->
        val existingIndex = thread.messages.indexOfFirst { it.id == assistantMessageId }
        val updatedMessages = if (existingIndex >= 0) {
            thread.messages.toMutableList().also { messages ->
                messages[existingIndex] = updatedMessage
            }
        } else {
            thread.messages + updatedMessage
        }
        // remoteSessionKey is filled in only when it is missing, from the thread's resolved
        // backend session key.
        val withAssistantMessage = thread.copy(
            remoteSessionKey = thread.remoteSessionKey ?: thread.resolvedBackendSessionKey(),
            messages = updatedMessages,
        )
        // A title carried by the snapshot may rename the thread, subject to
        // shouldApplyThreadTitle.
        withAssistantMessage.withSnapshotThreadTitle(normalizedSnapshot)
    }.withPersistenceBump()
    // A terminal snapshot marks the run terminal but leaves it registered. CompleteCurrentRun,
    // failCurrentRun or cancelCurrentRun removes it.
    return updatedThreads.copy(
        currentRunsById = updatedThreads.currentRunsById + (
            run.id to run.copy(
                assistantMessageId = assistantMessageId,
                terminal = normalizedSnapshot.terminal,
            )
        ),
    )
}

/**
 * Applies a snapshot's thread title when shouldApplyThreadTitle allows it. A thread whose origin
 * is Manual keeps that origin even when a Manual-sourced title replaces its text; otherwise the
 * source becomes the origin, defaulting to Auto.
 */
private fun AndroidChatThread.withSnapshotThreadTitle(
    snapshot: HermesChatSnapshot,
): AndroidChatThread {
    // A null title becomes an empty string, which the rules below reject.
    val nextTitle = snapshot.threadTitle?.trim().orEmpty()
    if (!shouldApplyThreadTitle(nextTitle, snapshot.threadTitleSource)) return this
    return copy(
        title = nextTitle,
        titleOrigin = if (titleOrigin == ThreadTitleOrigin.Manual) {
            titleOrigin
        } else {
            snapshot.threadTitleSource ?: ThreadTitleOrigin.Auto
        },
        hasAutoTitleAttempted = true,
    )
}

/**
 * Rules in order: a blank candidate is rejected. A Manual thread only takes Manual-sourced titles.
 * A Placeholder thread ignores a source-less candidate equal to its current title. The generic
 * placeholder title is accepted only from a Manual source.
 */
private fun AndroidChatThread.shouldApplyThreadTitle(
    candidate: String,
    source: ThreadTitleOrigin?,
): Boolean {
    if (candidate.isBlank()) return false
    // For example, a thread renamed by the user rejects an Auto title and accepts a Manual one.
    if (titleOrigin == ThreadTitleOrigin.Manual && source != ThreadTitleOrigin.Manual) return false
    if (
        titleOrigin == ThreadTitleOrigin.Placeholder &&
        source == null &&
        candidate == title.trim()
    ) {
        // Rejecting here also leaves hasAutoTitleAttempted untouched.
        return false
    }
    return !candidate.isGenericPlaceholderThreadTitle() || source == ThreadTitleOrigin.Manual
}

/**
 * Exact comparison with no trimming, so callers pass values that are already trimmed.
 */
private fun String.isGenericPlaceholderThreadTitle(): Boolean {
    return this == "新对话"
}

/**
 * Sets the local preview path on every attachment in the selected thread whose preview cache key
 * matches, in both user messages and assistant snapshots. Other threads are not scanned.
 */
internal fun ChatUiState.updateAttachmentLocalPreviewPath(
    cacheKey: String,
    localPreviewPath: String,
): ChatUiState {
    val normalizedPath = localPreviewPath.trim()
    // A blank key or path is ignored.
    if (cacheKey.isBlank() || normalizedPath.isBlank()) return this

    var changed = false
    val updatedThreads = replaceSelectedThread { thread ->
        thread.copy(
            messages = thread.messages.map { message ->
                when (message) {
                    is AndroidChatMessage.User -> {
                        val updatedAttachments = message.attachments.withLocalPreviewPath(
                            cacheKey = cacheKey,
                            localPreviewPath = normalizedPath,
                        )
                        // Reference inequality works here because withLocalPreviewPath returns its
                        // receiver when nothing changed.
                        if (updatedAttachments !== message.attachments) {
                            changed = true
                            message.copy(attachments = updatedAttachments)
                        } else {
                            message
                        }
                    }

                    is AndroidChatMessage.Assistant -> {
                        val updatedAttachments = message.snapshot.attachments.withLocalPreviewPath(
                            cacheKey = cacheKey,
                            localPreviewPath = normalizedPath,
                        )
                        // Same identity check for attachments inside the assistant snapshot.
                        if (updatedAttachments !== message.snapshot.attachments) {
                            changed = true
                            message.copy(
                                snapshot = message.snapshot.copy(attachments = updatedAttachments),
                            )
                        } else {
                            message
                        }
                    }
                }
            },
        )
    }
    // this, not the copy, is returned when nothing changed, so an unchanged call leaves no
    // persistence bump.
    return if (changed) updatedThreads.withPersistenceBump() else this
}

/**
 * Returns the receiver list itself when no attachment needed changing, and callers rely on that
 * identity. An attachment that already has the path does not count as a change.
 */
private fun List<HermesChatAttachment>.withLocalPreviewPath(
    cacheKey: String,
    localPreviewPath: String,
): List<HermesChatAttachment> {
    var changed = false
    val updated = map { attachment ->
        if (
            chatImagePreviewCacheKey(attachment) == cacheKey &&
            attachment.localPreviewPath != localPreviewPath
        ) {
            changed = true
            attachment.copy(localPreviewPath = localPreviewPath)
        } else {
            attachment
        }
    }
    return if (changed) updated else this
}

/**
 * Undoes a submitted run: removes its user and assistant messages, restores the draft text, puts
 * the submitted attachments back and drops the run. An unknown run only restores the draft. The
 * busy marker is left as it is.
 */
internal fun ChatUiState.rollbackCurrentRun(
    draftText: String,
    runId: String?,
): ChatUiState {
    // With no run to roll back, no message or attachment is touched.
    val run = runForAction(runId) ?: return copy(
        composer = composer.copy(
            draftText = draftText,
        ),
    )
    // A null assistantMessageId compares equal to no message id here, so in that case only the
    // user message is removed.
    val updatedThreads = replaceThread(run.threadId) { thread ->
        thread.copy(
            messages = thread.messages.filterNot { message ->
                message.id == run.userMessageId || message.id == run.assistantMessageId
            },
        )
    }.withPersistenceBump()
    // restoreSubmittedAttachments puts the run's attachments back ahead of any added since submit.
    return updatedThreads.copy(
        composer = composer.copy(
            draftText = draftText,
        ),
        pendingAttachments = restoreSubmittedAttachments(run),
        currentRunsById = currentRunsById - run.id,
    )
}

/**
 * Replaces the run's assistant snapshot with a failure snapshot, then removes the run and releases
 * the composer for its thread. Unlike applyHermesSnapshot, it does not skip terminal runs.
 */
internal fun ChatUiState.failCurrentRun(
    message: String,
    runId: String?,
): ChatUiState {
    val run = runForAction(runId) ?: return this
    // Text streamed so far is replaced by the failure text rather than kept.
    val targetSnapshot = failedRunSnapshot(message)
    // Without an assistant message id, no thread changes. The run is still removed and the
    // composer still released.
    val updatedThreads = run.assistantMessageId?.let { messageId ->
        replaceThread(run.threadId) { thread ->
            val index = thread.messages.indexOfFirst { it.id == messageId }
            if (index >= 0) {
                val assistant = thread.messages[index] as? AndroidChatMessage.Assistant
                // A non-assistant message at that id leaves the thread unchanged.
                if (assistant == null) {
                    return@replaceThread thread
                }
                val updatedMessage = assistant.copy(
                    snapshot = targetSnapshot,
                    firstVisibleAtMs = assistant.nextFirstVisibleAtMs(targetSnapshot),
                    completedAtMs = System.currentTimeMillis(),
                )
                val updatedMessages = thread.messages.toMutableList()
                updatedMessages[index] = updatedMessage
                thread.copy(messages = updatedMessages)
            } else {
                thread
            }
        }
    } ?: this
    // clearOperationFor also clears status text and the error flag, but only if the composer was
    // busy with this run's thread.
    return updatedThreads.withPersistenceBump().copy(
        composer = updatedThreads.composer.clearOperationFor(run.threadId),
        currentRunsById = updatedThreads.currentRunsById - run.id,
    )
}

/**
 * Reopens a run's assistant message in a waiting state, keeping the trace steps gathered so far,
 * and releases the composer. The run stays registered as non-terminal, so a later
 * applyDurableMessage can finish it. Only an explicit run id is accepted.
 */
internal fun ChatUiState.awaitDurableCompletion(
    runId: String,
    message: String,
): ChatUiState {
    val run = runById(runId) ?: return this
    // A terminal run is not reopened.
    if (run.terminal) return this
    val assistantMessageId = run.assistantMessageId ?: return this
    val updatedThreads = replaceThread(run.threadId) { thread ->
        val index = thread.messages.indexOfFirst { it.id == assistantMessageId }
        // If the message is missing from the thread, nothing changes there, but the composer is
        // still released below.
        if (index < 0) return@replaceThread thread
        val assistant = thread.messages[index] as? AndroidChatMessage.Assistant
            ?: return@replaceThread thread
        val currentTrace = assistant.snapshot.executionTrace
        // Clearing terminal, terminalFrameType and both error flags undoes a previous terminal or
        // error frame, so the bubble shows as running again.
        val nextSnapshot = assistant.snapshot.copy(
            terminal = false,
            terminalFrameType = null,
            executionTrace = currentTrace.copy(
                title = "继续等待脑花回复",
                subtitle = message.trim().ifBlank { "正在继续等待设备最终回复。" },
                isRunning = true,
                hasErrors = false,
            ),
            assistantTextIsError = false,
        )
        val updatedMessages = thread.messages.toMutableList()
        updatedMessages[index] = assistant.copy(snapshot = nextSnapshot)
        thread.copy(messages = updatedMessages)
    }
    // currentRunsById is not changed, so the run remains as it was.
    return updatedThreads.withPersistenceBump().copy(
        composer = updatedThreads.composer.clearOperationFor(run.threadId),
    )
}

/**
 * Applies a durable backend message to a run's assistant message. It merges into the existing
 * bubble or creates it under the run's assistant id. A terminal message removes the run; a
 * non-terminal one keeps it registered as not terminal, so streamed snapshots are accepted again.
 */
internal fun ChatUiState.applyDurableMessage(
    runId: String,
    message: DurableChatMessage,
): ChatUiState {
    val run = runById(runId) ?: return this
    // Messages for a different request, and non-assistant roles, are ignored.
    if (!message.matchesRequest(run.backendMessageId)) return this
    if (message.role != "assistant") return this
    val assistantMessageId = run.assistantMessageId ?: return this
    // The durable snapshot is built once and used both for a new message and for the title update.
    val snapshot = message.toSnapshot()
    val updatedThreads = replaceThread(run.threadId) { thread ->
        val index = thread.messages.indexOfFirst { it.id == assistantMessageId }
        val updatedMessage = if (index >= 0) {
            val assistant = thread.messages[index] as? AndroidChatMessage.Assistant
                ?: return@replaceThread thread
            // mergeDurableSnapshot keeps existing text, attachments, events or trace where the
            // durable copy lacks them.
            val mergedSnapshot = mergeDurableSnapshot(
                existing = assistant.snapshot,
                durable = snapshot,
            )
            assistant.copy(
                snapshot = mergedSnapshot,
                firstVisibleAtMs = assistant.nextFirstVisibleAtMs(
                    snapshot = mergedSnapshot,
                    fallbackNowMs = message.createdAtMilliseconds,
                ),
                completedAtMs = if (message.terminal) {
                    message.createdAtMilliseconds
                } else {
                    assistant.completedAtMs
                },
            )
        } else {
            // If the placeholder is gone, a new assistant message is created under the run's id
            // and appended.
            AndroidChatMessage.Assistant(
                id = assistantMessageId,
                snapshot = snapshot,
                runId = run.id,
                startedAtMs = run.startedAtMs,
                firstVisibleAtMs = message.createdAtMilliseconds.takeIf {
                    snapshot.hasVisibleAssistantPayload()
                },
                completedAtMs = message.createdAtMilliseconds.takeIf { message.terminal },
            )
        }
        val updatedMessages = if (index >= 0) {
            thread.messages.toMutableList().also { messages ->
                messages[index] = updatedMessage
            }
        } else {
            thread.messages + updatedMessage
        }
        val withAssistantMessage = thread.copy(
            remoteSessionKey = thread.remoteSessionKey ?: thread.resolvedBackendSessionKey(),
            messages = updatedMessages,
        )
        withAssistantMessage.withSnapshotThreadTitle(snapshot)
    }.withPersistenceBump()
    // The composer is released for the run's thread whether or not the message is terminal.
    return updatedThreads.copy(
        composer = updatedThreads.composer.clearOperationFor(run.threadId),
        currentRunsById = if (message.terminal) {
            updatedThreads.currentRunsById - run.id
        } else {
            updatedThreads.currentRunsById + (run.id to run.copy(terminal = false))
        },
    )
}

/**
 * Creates or updates a thread from an inbox entry, matched by durable conversation id.
 * Conversations with a deletion tombstone are skipped. A new thread uses the conversation id as
 * its id and both session keys, and goes to the front of the list.
 */
internal fun ChatUiState.applyDurableInboxEntry(
    entry: DurableInboxEntry,
): ChatUiState {
    // The tombstone check runs on the raw id, before trimming and the blank check.
    if (isDeletedDurableConversation(entry.conversationId)) return this
    val conversationId = entry.conversationId.trim()
    if (conversationId.isBlank()) return this
    val existingThread = threadMatchingDurableConversation(conversationId)
    // Null when the entry has no usable title; this chooses the title origin for a new thread.
    val inboxTitle = inboxThreadTitle(entry)
    // An existing thread keeps its messages and takes unread counts and keys from withInboxEntry.
    val updatedThread = existingThread?.withInboxEntry(entry)
        ?: AndroidChatThread.empty(
            id = conversationId,
            title = inboxTitle ?: if (entry.conversationKind == ChatThreadKind.Notification) {
                "通知"
            } else {
                "后台消息"
            },
            agentName = selectedThread.agentName,
            titleOrigin = if (inboxTitle == null) {
                // The kind-based fallback title is marked Fallback, so later real titles can
                // replace it.
                ThreadTitleOrigin.Fallback
            } else {
                entry.threadTitleSource ?: ThreadTitleOrigin.Auto
            },
            threadKind = entry.conversationKind,
            boundControlDeviceId = claimedDevice?.controlDeviceId,
            boundChannelDeviceId = claimedDevice?.channelDeviceId,
        ).copy(
            timeLabel = if (entry.unreadCount > 0L) "现在" else "最近",
            remoteSessionKey = conversationId,
            backendSessionKey = conversationId,
            unreadCount = entry.unreadCount,
            latestUnreadMessageId = entry.latestMessageId,
            latestUnreadSequence = entry.latestSequence,
        )
    // Matching threads are replaced in place. Unknown conversations are prepended.
    val updatedThreads = if (existingThread == null) {
        listOf(updatedThread) + threads
    } else {
        threads.map { thread -> if (thread.id == existingThread.id) updatedThread else thread }
    }
    // The persistence bump happens even when the entry changed nothing.
    return copy(threads = updatedThreads).withPersistenceBump()
}

/**
 * Clears unread count, latest unread message id and latest unread sequence for one thread.
 */
internal fun ChatUiState.markThreadRead(
    threadId: String,
): ChatUiState {
    val thread = threads.firstOrNull { it.id == threadId } ?: return this
    val shouldClear = thread.hasUnreadMessages ||
        thread.latestUnreadMessageId != null ||
        thread.latestUnreadSequence != 0L
    // A thread with nothing to clear returns the same state without a persistence bump.
    if (!shouldClear) return this
    return replaceThread(threadId) { existingThread ->
        existingThread.copy(
            unreadCount = 0L,
            latestUnreadMessageId = null,
            latestUnreadSequence = 0L,
        )
    }.withPersistenceBump()
}

/**
 * Checks the raw conversation id against every tombstone with matchesConversationKey.
 */
private fun ChatUiState.isDeletedDurableConversation(conversationId: String): Boolean {
    return deletedThreadTombstones.any { tombstone ->
        tombstone.matchesConversationKey(conversationId)
    }
}

/**
 * The thread-level check also considers keys that only a thread carries, not only the conversation
 * id.
 */
private fun ChatUiState.isDeletedThread(thread: AndroidChatThread): Boolean {
    return deletedThreadTombstones.any { tombstone ->
        tombstone.matchesThread(thread)
    }
}

/**
 * Returns the first thread that matches, so the list order decides between duplicates.
 */
private fun ChatUiState.threadMatchingDurableConversation(
    conversationId: String,
): AndroidChatThread? {
    return threads.firstOrNull { thread ->
        thread.matchesDurableConversationId(conversationId)
    }
}

/**
 * Merges a batch of durable messages into the thread for a conversation, creating a synthetic
 * thread when none matches. Only assistant messages are used, applied in ascending sequence order
 * so the delta compaction in upsertDurableMessage sees earlier messages first.
 */
internal fun ChatUiState.mergeDurableConversationMessages(
    conversationId: String,
    messages: List<DurableChatMessage>,
): ChatUiState {
    val normalizedConversationId = conversationId.trim()
    if (normalizedConversationId.isBlank()) return this
    if (isDeletedDurableConversation(normalizedConversationId)) return this
    val assistantMessages = messages
        .filter { it.role == "assistant" }
        .sortedBy { it.sequence }
    // A batch with no assistant messages changes nothing, and no synthetic thread is created.
    if (assistantMessages.isEmpty()) return this

    // A synthetic thread takes its title and kind from the highest-sequence message and is not yet
    // in the list.
    var thread = threadMatchingDurableConversation(normalizedConversationId)
        ?: ensureSyntheticDurableThread(
            conversationId = normalizedConversationId,
            durable = assistantMessages.last(),
        )
    // A second tombstone check against the whole thread catches matches on keys other than the
    // conversation id.
    if (isDeletedThread(thread)) return this
    var changed = false
    assistantMessages.forEach { durable ->
        if (
            durable.conversationKind == ChatThreadKind.Notification &&
            thread.threadKind != ChatThreadKind.Notification
        ) {
            // A single Notification message turns the thread into a Notification thread, which
            // changes how its messages are sorted.
            thread = thread.copy(threadKind = ChatThreadKind.Notification)
            changed = true
        }
        val updatedThread = thread.upsertDurableMessage(durable)
        // Structural equality decides whether anything changed.
        changed = changed || updatedThread != thread
        thread = updatedThread
    }
    // An unchanged existing thread returns the same state. A synthetic thread is always inserted.
    if (!changed && threads.any { it.id == thread.id }) return this
    val updatedThreads = if (threads.any { it.id == thread.id }) {
        threads.map { existing -> if (existing.id == thread.id) thread else existing }
    } else {
        // New synthetic threads go to the front.
        listOf(thread) + threads
    }
    return copy(threads = updatedThreads).withPersistenceBump()
}

/**
 * Builds, but does not insert, a thread for an unknown conversation. A blank or generic
 * placeholder durable title is replaced by a fallback title based on the conversation kind.
 */
private fun ChatUiState.ensureSyntheticDurableThread(
    conversationId: String,
    durable: DurableChatMessage,
): AndroidChatThread {
    val durableTitle = durable.threadTitle
        ?.trim()
        ?.takeIf { it.isNotBlank() && !it.isGenericPlaceholderThreadTitle() }
    val title = durableTitle
        ?: if (durable.conversationKind == ChatThreadKind.Notification) {
            "通知"
        } else {
            "后台消息"
        }
    return AndroidChatThread.empty(
        id = conversationId,
        title = title,
        agentName = selectedThread.agentName,
        titleOrigin = if (durableTitle == null) {
            // Fallback origin lets a later real title from snapshots or inbox entries replace it.
            ThreadTitleOrigin.Fallback
        } else {
            durable.threadTitleSource ?: ThreadTitleOrigin.Auto
        },
        threadKind = durable.conversationKind,
        boundControlDeviceId = claimedDevice?.controlDeviceId,
        boundChannelDeviceId = claimedDevice?.channelDeviceId,
    ).copy(
        timeLabel = "现在",
        remoteSessionKey = conversationId,
        backendSessionKey = conversationId,
    )
}

/**
 * Unread count, latest message id and latest sequence always take the entry's values, even zero.
 * The time label moves to the fixed recent label only when unreadCount is above zero. Session keys
 * are filled only when missing, and the kind can only become Notification, never go back.
 */
private fun AndroidChatThread.withInboxEntry(entry: DurableInboxEntry): AndroidChatThread {
    return withInboxThreadTitle(entry).copy(
        timeLabel = if (entry.unreadCount > 0L) "现在" else timeLabel,
        remoteSessionKey = remoteSessionKey ?: entry.conversationId,
        backendSessionKey = backendSessionKey ?: entry.conversationId,
        threadKind = if (entry.conversationKind == ChatThreadKind.Notification) {
            ChatThreadKind.Notification
        } else {
            threadKind
        },
        unreadCount = entry.unreadCount,
        latestUnreadMessageId = entry.latestMessageId,
        latestUnreadSequence = entry.latestSequence,
    )
}

/**
 * Same rules as withSnapshotThreadTitle, using the inbox entry's title and source.
 */
private fun AndroidChatThread.withInboxThreadTitle(entry: DurableInboxEntry): AndroidChatThread {
    val nextTitle = inboxThreadTitle(entry) ?: return this
    if (!shouldApplyThreadTitle(nextTitle, entry.threadTitleSource)) return this
    return copy(
        title = nextTitle,
        titleOrigin = if (titleOrigin == ThreadTitleOrigin.Manual) {
            titleOrigin
        } else {
            entry.threadTitleSource ?: ThreadTitleOrigin.Auto
        },
        hasAutoTitleAttempted = true,
    )
}

/**
 * A trimmed title that is blank, or that is the generic placeholder from a non-Manual source,
 * gives null.
 */
private fun inboxThreadTitle(entry: DurableInboxEntry): String? {
    val nextTitle = entry.threadTitle?.trim().orEmpty()
    if (nextTitle.isBlank()) return null
    if (nextTitle.isGenericPlaceholderThreadTitle() && entry.threadTitleSource != ThreadTitleOrigin.Manual) {
        return null
    }
    return nextTitle
}

/**
 * Inserts or merges one durable message into the thread. After that, it removes streamed delta
 * messages the durable message supersedes and re-sorts Notification threads. An explicit match
 * wins over a text match, and if neither matches, a new message is appended under the durable
 * message id.
 */
private fun AndroidChatThread.upsertDurableMessage(
    durable: DurableChatMessage,
): AndroidChatThread {
    val snapshot = durable.toSnapshot()
    // Prefer an explicit id/sequence/request match, otherwise the latest foreground copy with the same text.
    val stableIndex = messages.indexOfFirst { message ->
        (message as? AndroidChatMessage.Assistant)?.explicitlyMatchesDurableMessage(durable) == true
    }
    // The explicit match takes the first hit; the text fallback below takes the last hit.
    val index = if (stableIndex >= 0) {
        stableIndex
    } else {
        messages.indexOfLast { message ->
            (message as? AndroidChatMessage.Assistant)?.looksLikeForegroundCopyOfDurableMessage(durable) == true
        }
    }
    val updatedMessage = if (index >= 0) {
        val assistant = messages[index] as? AndroidChatMessage.Assistant
            ?: return this
        // A terminal bubble is never rolled back by a non-terminal durable copy.
        if (assistant.snapshot.terminal && !durable.terminal) {
            return this
        }
        val mergedSnapshot = mergeDurableSnapshot(
            existing = assistant.snapshot,
            durable = snapshot,
        )
        assistant.copy(
            snapshot = mergedSnapshot,
            firstVisibleAtMs = assistant.nextFirstVisibleAtMs(
                snapshot = mergedSnapshot,
                fallbackNowMs = durable.createdAtMilliseconds,
            ),
            completedAtMs = if (durable.terminal) {
                durable.createdAtMilliseconds
            } else {
                assistant.completedAtMs
            },
        )
    } else {
        // A stale delta is dropped. If the thread already has a terminal durable at sequence 12, a
        // non-terminal message at sequence 10 is ignored.
        if (hasTerminalDurableAtOrAfter(durable.sequence) && !durable.terminal) {
            return this
        }
        // A message created here gets no runId.
        AndroidChatMessage.Assistant(
            id = durable.messageId,
            snapshot = snapshot,
            startedAtMs = durable.createdAtMilliseconds,
            firstVisibleAtMs = durable.createdAtMilliseconds.takeIf {
                snapshot.hasVisibleAssistantPayload()
            },
            completedAtMs = durable.createdAtMilliseconds.takeIf { durable.terminal },
        )
    }
    val updatedMessages = if (index >= 0) {
        messages.toMutableList().also { list -> list[index] = updatedMessage }
    } else {
        messages + updatedMessage
    }
    // The unidentified-delta pass runs first, then the response pass. Both act only when this
    // durable message is terminal with a positive sequence.
    val compactedMessages = updatedMessages
        .withoutRedundantUnidentifiedDurableDeltasBefore(durable)
        .withoutRedundantDurableDeltasForResponse(durable)
    // The time label is refreshed whenever the thread changes here.
    return copy(
        timeLabel = "现在",
        messages = if (threadKind == ChatThreadKind.Notification) {
            // Notification messages are ordered by durableSequence when positive, else
            // completedAtMs, else startedAtMs; user messages use createdAtMs. sortedBy is stable,
            // so equal keys keep their order.
            compactedMessages.sortedBy { message ->
                when (message) {
                    is AndroidChatMessage.User -> message.createdAtMs
                    is AndroidChatMessage.Assistant -> message.snapshot.durableSequence.takeIf { it > 0 }
                        ?: message.completedAtMs
                        ?: message.startedAtMs
                }
            }
        } else {
            compactedMessages
        },
    ).withSnapshotThreadTitle(snapshot)
}

/**
 * When a terminal message without request identity arrives, this drops non-terminal assistant
 * messages with a blank requestId that lie strictly between the previous terminal sequence and
 * this one. For example, with a terminal at 5, deltas at 6 and 7 and a new terminal at 8, the
 * deltas at 6 and 7 are removed.
 */
private fun List<AndroidChatMessage>.withoutRedundantUnidentifiedDurableDeltasBefore(
    durable: DurableChatMessage,
): List<AndroidChatMessage> {
    if (!durable.terminal || durable.sequence <= 0L) return this
    // Messages tied to a request are handled by withoutRedundantDurableDeltasForResponse instead.
    if (durable.requestIdentity() != null) return this
    val previousTerminalSequence = filterIsInstance<AndroidChatMessage.Assistant>()
        .filter { message ->
            message.snapshot.durableSequence > 0L &&
                message.snapshot.durableSequence < durable.sequence &&
                message.snapshot.terminal
        }
        .maxOfOrNull { message -> message.snapshot.durableSequence }
        ?: 0L
    return filterNot { message ->
        val assistant = message as? AndroidChatMessage.Assistant ?: return@filterNot false
        val sequence = assistant.snapshot.durableSequence
        // Messages with durableSequence 0 are never removed, because 0 is never greater than
        // previousTerminalSequence.
        sequence > previousTerminalSequence &&
            sequence < durable.sequence &&
            !assistant.snapshot.terminal &&
            assistant.snapshot.requestId.isNullOrBlank()
    }
}

/**
 * When a terminal durable message arrives, this removes non-terminal deltas between the previous
 * terminal sequence and this one. Without a replyTo, every such delta goes. With one, only deltas
 * whose requestId is blank or equals the response identity go.
 */
private fun List<AndroidChatMessage>.withoutRedundantDurableDeltasForResponse(
    durable: DurableChatMessage,
): List<AndroidChatMessage> {
    if (!durable.terminal || durable.sequence <= 0L) return this
    val responseIdentity = durable.responseIdentity()
    // Only replyTo is checked here, so a message identified only by requestId removes every
    // intervening delta.
    val hasReplyTarget = !durable.replyTo?.trim().isNullOrEmpty()
    val previousTerminalSequence = previousTerminalSequenceBefore(durable.sequence)
    return filterNot { message ->
        val assistant = message as? AndroidChatMessage.Assistant ?: return@filterNot false
        val sequence = assistant.snapshot.durableSequence
        val belongsToInterveningResponse = sequence > previousTerminalSequence &&
            sequence < durable.sequence &&
            !assistant.snapshot.terminal
        if (!belongsToInterveningResponse) {
            return@filterNot false
        }
        val deltaIdentity = assistant.snapshot.requestId?.trim()?.takeIf { it.isNotEmpty() }
        // For example, replyTo "r1" removes deltas whose requestId is "r1" or blank, and keeps one
        // whose requestId is "r2".
        !hasReplyTarget || deltaIdentity == null || deltaIdentity == responseIdentity
    }
}

/**
 * Highest positive terminal durableSequence below the given sequence, or 0 when there is none.
 */
private fun List<AndroidChatMessage>.previousTerminalSequenceBefore(sequence: Long): Long {
    return filterIsInstance<AndroidChatMessage.Assistant>()
        .filter { message ->
            message.snapshot.durableSequence > 0L &&
                message.snapshot.durableSequence < sequence &&
                message.snapshot.terminal
        }
        .maxOfOrNull { message -> message.snapshot.durableSequence }
        ?: 0L
}

/**
 * Checks in order: server message id, equal positive durable sequences, then the response identity
 * against snapshot.requestId. The last check pairs a foreground bubble stamped with
 * run.backendMessageId with its durable reply.
 */
private fun AndroidChatMessage.Assistant.explicitlyMatchesDurableMessage(
    durable: DurableChatMessage,
): Boolean {
    val messageId = durable.messageId.trim()
    if (messageId.isNotEmpty() && snapshot.serverMessageId?.trim() == messageId) return true
    if (
        durable.sequence > 0L &&
        snapshot.durableSequence > 0L &&
        snapshot.durableSequence == durable.sequence
    ) {
        return true
    }
    val durableRequestId = durable.responseIdentity() ?: return false
    if (snapshot.requestId?.trim() == durableRequestId) return true
    return false
}

/**
 * Same value as responseIdentity, kept under this name for the unidentified-delta check.
 */
private fun DurableChatMessage.requestIdentity(): String? = responseIdentity()

/**
 * replyTo wins over requestId, and blank values are skipped. For example, replyTo " " with
 * requestId "abc" gives "abc".
 */
private fun DurableChatMessage.responseIdentity(): String? {
    return replyTo?.trim()?.takeIf { it.isNotEmpty() }
        ?: requestId?.trim()?.takeIf { it.isNotEmpty() }
}

/**
 * Text fallback match. Both copies must be terminal, and the foreground copy must carry no server
 * id or durable sequence, so a bubble already tied to a durable message is never matched a second
 * time.
 */
private fun AndroidChatMessage.Assistant.looksLikeForegroundCopyOfDurableMessage(
    durable: DurableChatMessage,
): Boolean {
    if (!snapshot.terminal || !durable.terminal) return false
    if (snapshot.serverMessageId?.isNotBlank() == true || snapshot.durableSequence > 0L) return false
    val foregroundText = normalizedDurableDedupeText(snapshot.assistantText)
    val durableText = normalizedDurableDedupeText(durable.text.orEmpty())
    // Two empty texts never count as a match.
    if (foregroundText.isBlank() || durableText.isBlank()) return false
    return foregroundText == durableText
}

/**
 * Trims whitespace and collapses internal runs of it to one space, so "  hello\n\n world " becomes
 * "hello world".
 */
private fun normalizedDurableDedupeText(value: String): String {
    return value.trim(Char::isWhitespace).replace(Regex("\\s+"), " ")
}

/**
 * True when a terminal durable message with a positive sequence at or above the given one is
 * already in the thread.
 */
private fun AndroidChatThread.hasTerminalDurableAtOrAfter(sequence: Long): Boolean {
    return messages
        .filterIsInstance<AndroidChatMessage.Assistant>()
        .any { message ->
            message.snapshot.terminal &&
                message.snapshot.durableSequence > 0L &&
                message.snapshot.durableSequence >= sequence
        }
}

/**
 * Durable fields win, but blank text, empty attachments or empty events fall back to the existing
 * values. The existing trace is kept, marked running, only for a non-terminal durable copy with no
 * events; otherwise the durable trace is used.
 */
private fun mergeDurableSnapshot(
    existing: HermesChatSnapshot,
    durable: HermesChatSnapshot,
): HermesChatSnapshot {
    return durable.copy(
        assistantText = durable.assistantText.ifBlank { existing.assistantText },
        attachments = durable.attachments.ifEmpty { existing.attachments },
        assistantTextIsError = durable.assistantTextIsError,
        events = durable.events.ifEmpty { existing.events },
        executionTrace = if (durable.events.isEmpty() && durable.terminal.not()) {
            existing.executionTrace.copy(
                isRunning = !durable.terminal,
            )
        } else {
            durable.executionTrace
        },
    )
}

/**
 * Marks the run's assistant message as stopped, appends the reason to any streamed text, replaces
 * the trace with a stopped trace with no steps, then removes the run and releases the composer.
 * Like failCurrentRun, it does not skip terminal runs.
 */
internal fun ChatUiState.cancelCurrentRun(
    reason: String,
    runId: String?,
): ChatUiState {
    val run = runForAction(runId) ?: return this
    val updatedThreads = run.assistantMessageId?.let { messageId ->
        replaceThread(run.threadId) { thread ->
            val index = thread.messages.indexOfFirst { it.id == messageId }
            if (index >= 0) {
                val assistant = thread.messages[index] as? AndroidChatMessage.Assistant
                if (assistant == null) {
                    return@replaceThread thread
                }
                val currentSnapshot = assistant.snapshot
                val updatedSnapshot = currentSnapshot.copy(
                    assistantText = if (currentSnapshot.assistantText.isBlank()) {
                        // If no text was streamed, the reason becomes the whole text. Otherwise it
                        // follows after a blank line, so "Partial" plus "Stopped" gives
                        // "Partial\n\nStopped".
                        reason
                    } else {
                        currentSnapshot.assistantText + "\n\n" + reason
                    },
                    terminal = true,
                    terminalFrameType = "cancelled",
                    executionTrace = ExecutionTrace(
                        title = "执行已停止",
                        subtitle = "可以继续补充指令。",
                        steps = emptyList(),
                        isRunning = false,
                        hasErrors = false,
                    ),
                    assistantTextIsError = false,
                )
                val updatedMessage = assistant.copy(
                    snapshot = updatedSnapshot,
                    firstVisibleAtMs = assistant.nextFirstVisibleAtMs(updatedSnapshot),
                    completedAtMs = System.currentTimeMillis(),
                )
                val updatedMessages = thread.messages.toMutableList()
                updatedMessages[index] = updatedMessage
                thread.copy(messages = updatedMessages)
            } else {
                thread
            }
        }
    } ?: this
    // As in failCurrentRun, the run is removed and the composer released even when no message was
    // found.
    return updatedThreads.withPersistenceBump().copy(
        composer = updatedThreads.composer.clearOperationFor(run.threadId),
        currentRunsById = updatedThreads.currentRunsById - run.id,
    )
}

// An error status stays visible after the operation finishes; other status text is cleared.
internal fun ChatComposerUiState.finishOperationFor(threadId: String?): ChatComposerUiState {
    // A finish for a thread other than the busy one changes nothing. A null thread id finishes
    // whatever is busy.
    if (!shouldClearOperationFor(threadId)) return this
    return if (statusIsError) {
        copy(busyThreadId = null)
    } else {
        copy(statusText = null, statusIsError = false, busyThreadId = null)
    }
}

/**
 * Unlike finishOperationFor, this also drops an error status. It is used after cancel, failure,
 * durable waiting and durable delivery.
 */
private fun ChatComposerUiState.clearOperationFor(threadId: String?): ChatComposerUiState {
    if (!shouldClearOperationFor(threadId)) return this
    return copy(
        statusText = null,
        statusIsError = false,
        busyThreadId = null,
    )
}

/**
 * For example, busy "t1" with threadId "t2" gives false, while threadId null always gives true.
 */
private fun ChatComposerUiState.shouldClearOperationFor(threadId: String?): Boolean {
    return threadId == null || busyThreadId == threadId
}

/**
 * Used by the snapshot, approval, rollback, failure and cancel paths. awaitDurableCompletion and
 * applyDurableMessage call runById directly, so they need an explicit id.
 */
private fun ChatUiState.runForAction(runId: String?): ChatCurrentRun? {
    // A null run id falls back to the current run; an unknown one matches no run.
    return if (runId != null) runById(runId) else currentRun
}

/**
 * One more than the highest sequence among registered runs, starting at 1 when there are none.
 * Runs 3 and 5 give 6, and numbers can repeat once runs are removed.
 */
internal fun ChatUiState.nextRunSequence(): Long = (currentRunsById.values.maxOfOrNull { it.sequence } ?: 0L) + 1L

/**
 * Submitted attachments not already pending come first, then the current pending list. Submitted
 * [a, b] with pending [b, c] gives [a, b, c].
 */
private fun ChatUiState.restoreSubmittedAttachments(run: ChatCurrentRun): List<HermesChatAttachment> {
    if (run.submittedAttachments.isEmpty()) return pendingAttachments
    val pendingIds = pendingAttachments.toSet()
    return run.submittedAttachments.filterNot { pendingIds.contains(it) } + pendingAttachments
}

/**
 * Does nothing useful when selectedThreadId is null or matches no thread; the result is still a
 * new copy.
 */
internal fun ChatUiState.replaceSelectedThread(
    transform: (AndroidChatThread) -> AndroidChatThread,
): ChatUiState {
    return replaceThread(selectedThreadId, transform)
}

/**
 * Always returns a new copy, even when no thread matched. Callers that must know whether anything
 * changed track their own flag.
 */
internal fun ChatUiState.replaceThread(
    threadId: String?,
    transform: (AndroidChatThread) -> AndroidChatThread,
): ChatUiState {
    return copy(threads = threads.map { thread -> if (thread.id == threadId) transform(thread) else thread })
}

/**
 * Starts a new local thread bound to the claimed device. If the selected thread has no messages,
 * it takes that thread's slot; otherwise it is prepended. Composer, pending attachments, uploads
 * and any search highlight are reset, while registered runs are kept.
 */
internal fun ChatUiState.createLocalThread(): ChatUiState {
    val activeSelectedThread = selectedThread
    val reuseCurrentEmptyThread = activeSelectedThread.messages.isEmpty()
    val localThreadId = "local-${UUID.randomUUID()}"
    val nextThread = AndroidChatThread.empty(
        id = localThreadId,
        agentName = activeSelectedThread.agentName,
        boundControlDeviceId = claimedDevice?.controlDeviceId,
        boundChannelDeviceId = claimedDevice?.channelDeviceId,
    )
    // A selected thread with messages is kept, and the new thread goes to the front.
    val updatedThreads = if (!reuseCurrentEmptyThread) {
        listOf(nextThread) + threads
    } else {
        threads.map { thread -> if (thread.id == selectedThreadId) nextThread else thread }
    }
    return copy(
        threads = updatedThreads,
        selectedThreadId = nextThread.id,
        composer = ChatComposerUiState(),
        pendingAttachments = emptyList(),
        attachmentUploads = emptyList(),
        pendingSearchHighlightRequest = null,
    ).withPersistenceBump()
}

/**
 * Archives a thread and drops its runs. If no active thread remains, an empty local thread is
 * appended and selected. Otherwise, if the archived thread was selected, the first active thread
 * is selected.
 */
internal fun ChatUiState.archiveThread(threadId: String): ChatUiState {
    val updatedThreads = threads.map { thread ->
        if (thread.id == threadId) {
            thread.copy(listState = ThreadListState.Archived)
        } else {
            thread
        }
    }
    val activeThreads = updatedThreads.filterNot(AndroidChatThread::isArchived)
    if (activeThreads.isEmpty()) {
        val nextThread = AndroidChatThread.empty(
            id = "local-${UUID.randomUUID()}",
        )
        return copy(
            threads = updatedThreads + nextThread,
            selectedThreadId = nextThread.id,
            currentRunsById = currentRunsById.withoutThread(threadId),
            pendingSearchHighlightRequest = null,
        ).withPersistenceBump()
    }
    // The selection moves only when the archived thread was the selected one.
    val nextSelectedThreadId = if (selectedThreadId == threadId) {
        activeThreads.first().id
    } else {
        selectedThreadId
    }
    return copy(
        threads = updatedThreads,
        selectedThreadId = nextSelectedThreadId,
        currentRunsById = currentRunsById.withoutThread(threadId),
        pendingSearchHighlightRequest = if (selectedThreadId == threadId) null else pendingSearchHighlightRequest,
    ).withPersistenceBump()
}

/**
 * Restores a thread to Active. It becomes selected if it already was, or if the current selection
 * is an archived thread, which is checked before this change.
 */
internal fun ChatUiState.unarchiveThread(threadId: String): ChatUiState {
    val updatedThreads = threads.map { thread ->
        if (thread.id == threadId) {
            thread.copy(listState = ThreadListState.Active)
        } else {
            thread
        }
    }
    val nextSelectedThreadId = if (selectedThreadId == threadId || selectedThread.isArchived) {
        threadId
    } else {
        selectedThreadId
    }
    return copy(
        threads = updatedThreads,
        selectedThreadId = nextSelectedThreadId,
        pendingSearchHighlightRequest = if (selectedThreadId == threadId) null else pendingSearchHighlightRequest,
    ).withPersistenceBump()
}

/**
 * Removes a thread and drops its runs. For threads the backend knows, it first records a tombstone
 * with normalized, non-blank, distinct conversation keys. When no active thread remains (archived
 * ones do not count), an empty local thread is appended and selected.
 */
internal fun ChatUiState.deleteThread(threadId: String): ChatUiState {
    val deletedThread = threads.firstOrNull { it.id == threadId }
    val tombstones = if (deletedThread != null && deletedThread.shouldRecordDeletionTombstone()) {
        val newTombstone = AndroidChatThreadDeletionTombstone(
            threadId = deletedThread.id,
            conversationKeys = deletedThread.deletionConversationKeys()
                .map(::normalizedConversationKey)
                .filter { it.isNotBlank() }
                .distinct(),
            deletedAtMilliseconds = System.currentTimeMillis(),
            title = deletedThread.displayTitle,
        )
        // Any older tombstone for the same thread is replaced, so a thread has at most one
        // tombstone.
        deletedThreadTombstones
            .filterNot { it.matchesThread(deletedThread) } + newTombstone
    } else {
        deletedThreadTombstones
    }
    // An unknown threadId still goes through the rest and bumps persistence.
    val updatedThreads = threads.filterNot { it.id == threadId }
    val activeThreads = updatedThreads.filterNot { it.isArchived }
    if (activeThreads.isNotEmpty()) {
        val nextSelectedThreadId = if (selectedThreadId == threadId) {
            activeThreads.first().id
        } else {
            selectedThreadId
        }
        return copy(
            threads = updatedThreads,
            deletedThreadTombstones = tombstones,
            selectedThreadId = nextSelectedThreadId,
            currentRunsById = currentRunsById.withoutThread(threadId),
            pendingSearchHighlightRequest = if (selectedThreadId == threadId) null else pendingSearchHighlightRequest,
        ).withPersistenceBump()
    }
    // Archived threads do not count as active, so a new thread is created even if archived ones
    // remain.
    val nextThread = AndroidChatThread.empty(
        id = "local-${UUID.randomUUID()}",
    )
    return copy(
        threads = updatedThreads + nextThread,
        deletedThreadTombstones = tombstones,
        selectedThreadId = nextThread.id,
        currentRunsById = currentRunsById.withoutThread(threadId),
        pendingSearchHighlightRequest = null,
    ).withPersistenceBump()
}

// Only threads known to the backend (or notifications) need a tombstone to block re-import.
private fun AndroidChatThread.shouldRecordDeletionTombstone(): Boolean {
    // A lineage list counts only if it holds a non-blank entry.
    return threadKind == ChatThreadKind.Notification ||
        !backendSessionKey.isNullOrBlank() ||
        !remoteSessionKey.isNullOrBlank() ||
        !serverThreadId.isNullOrBlank() ||
        backendSessionLineage.any { it.isNotBlank() }
}

/**
 * Drops every run bound to the given thread, whatever its state.
 */
private fun Map<String, ChatCurrentRun>.withoutThread(threadId: String) =
    filterValues { it.threadId != threadId }
