/*
 * Each handler feeds a ChatAction to reduceChat, reads the new chatUiState and then calls render
 * or refreshComposeChrome to show it. Any call to the device needs claimedDevice and a runtime
 * bootstrap that isReadyForDevice, and it runs in activityScope. Send jobs and durable-polling
 * jobs are kept in two maps keyed by run id, so stopping, archiving or deleting can cancel them.
 * At most one queued busy submission is held, and it is sent when a run's job ends. A reply
 * travels from sendChatSnapshot into a channel, then to the reducer and the screen; when the
 * stream breaks, it is fetched from the durable inbox instead.
 */
package run.lucy.app

import android.widget.Toast
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import run.lucy.app.ui.chat.ChatDailyRewardCelebrationState
import run.lucy.app.ui.chat.ChatPromptSuggestionBehavior
import run.lucy.app.ui.chat.ChatPromptSuggestionItem
import run.lucy.app.ui.chat.ChatSlashCommand
import run.lucy.app.ui.chat.chatSlashCommandInvocation

/*
 * The chat shell's handlers: threads (select, search result, rename, archive, restore, delete,
 * new), the composer (draft, skill, slash command, prompt suggestion, edit, send, busy input,
 * stop, approval, clarification) and the daily reward. The function-reference classes
 * (*Ref.kt) name this file's facade class, MainActivityChatActionsKt.
 */

private const val DAILY_REWARD_CELEBRATION_MILLISECONDS = 6_000L

// ── Threads ──

internal fun MainActivity.selectChatThreadFromShell(threadId: String) {
    // The thread is selected before it is marked read, so the list re-renders once with both
    // changes applied.
    reduceChat(ChatAction.SelectThread(threadId))
    markChatThreadReadIfNeeded(threadId)
    render()
}

/**
 * The reducer keeps messageId and query as a pending highlight request, which the shell later
 * clears through clearChatSearchHighlightFromShell.
 */
internal fun MainActivity.openChatSearchResultFromShell(threadId: String, messageId: String?, query: String) {
    reduceChat(ChatAction.OpenSearchResult(threadId = threadId, messageId = messageId, query = query))
    markChatThreadReadIfNeeded(threadId)
    render()
}

/**
 * The shell reports the highlight it has shown; only the pending request it names (by request id
 * or by thread id) is cleared, so a newer highlight survives a late report.
 */
internal fun MainActivity.clearChatSearchHighlightFromShell(threadId: String) {
    val request = chatUiState.pendingSearchHighlightRequest ?: return
    // The reported id may be the request's own id or its thread id; a report naming neither leaves
    // the current request alone.
    if (request.id != threadId && request.threadId != threadId) return
    reduceChat(ChatAction.ClearSearchHighlightRequest(request.id))
    refreshComposeChrome()
}

/**
 * Blank titles and unknown ids are left to the reducer; this handler only forwards them and
 * redraws.
 */
internal fun MainActivity.renameChatThreadFromShell(threadId: String, title: String) {
    reduceChat(ChatAction.RenameThread(threadId = threadId, title = title))
    render()
}

internal fun MainActivity.archiveChatThreadFromShell(threadId: String) {
    // The reducer drops the thread's runs, so their send jobs are stopped with them.
    cancelChatSendJobsForThread(threadId)
    reduceChat(ChatAction.ArchiveThread(threadId))
    render()
}

/**
 * Restoring only unarchives the thread. Runs dropped when it was archived do not come back.
 */
internal fun MainActivity.restoreArchivedChatThreadFromShell(threadId: String) {
    reduceChat(ChatAction.UnarchiveThread(threadId))
    render()
}

internal fun MainActivity.deleteChatThreadFromShell(threadId: String) {
    val thread = chatUiState.threads.firstOrNull { it.id == threadId } ?: return
    // Read before the thread is deleted, because the reducer drops its runs; the device is then
    // told whether to stop a reply still in progress.
    val hadActiveRun = chatUiState.runsForThread(threadId).any { !it.terminal }
    cancelChatSendJobsForThread(threadId)
    reduceChat(ChatAction.DeleteThread(threadId))
    render()
    // A thread that reached the device is deleted there as well; the local tombstone keeps it from
    // coming back through the durable inbox even when the device cannot be reached now.
    val knownToDevice = !thread.backendSessionKey.isNullOrBlank() ||
        !thread.remoteSessionKey.isNullOrBlank() ||
        !thread.serverThreadId.isNullOrBlank()
    // A thread with no backend key, remote key or server id exists only on the phone, so deleting
    // it locally is enough.
    if (!knownToDevice) return
    val device = claimedDevice ?: return
    val bootstrap = sessionStore.loadRuntimeBootstrap()
    if (bootstrap == null || !bootstrap.isReadyForDevice(device)) return
    // The conversation id prefers the remote session key and falls back to the resolved backend
    // key. The same rule is used by every device call in this file.
    val conversationId = thread.remoteSessionKey?.takeIf { it.isNotBlank() } ?: thread.resolvedBackendSessionKey()
    activityScope.launch {
        try {
            HermesDurableMessageClient().deleteConversation(
                device = device,
                bootstrap = bootstrap,
                requesterInstallId = requesterInstallId(),
                conversationId = conversationId,
                stopRunning = hadActiveRun,
                forceDirectOnly = sessionStore.loadForceP2POnly(),
                connectionTarget = currentHermesConnectionTargetFromRegisteredDeviceSnapshotOrNull(device, bootstrap),
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine really stops and is not reported as a
            // failed delete.
            throw error
        } catch (error: Throwable) {
            // The local delete has already happened, so a failure here only shows a toast.
            Toast.makeText(this@deleteChatThreadFromShell, error.message ?: "设备会话删除失败，请稍后重试。", Toast.LENGTH_LONG).show()
        }
    }
}

/**
 * Nothing is sent to the device. The reducer clears the selection, and the next send starts a new
 * thread.
 */
internal fun MainActivity.requestNewThreadFromShell() {
    reduceChat(ChatAction.ClearForNewThread)
    render()
}

private fun MainActivity.markChatThreadReadIfNeeded(threadId: String) {
    val thread = chatUiState.threads.firstOrNull { it.id == threadId } ?: return
    val latestUnreadMessageId = thread.latestUnreadMessageId
    // Nothing is sent when the thread has neither the unread flag nor an unread message id.
    if (!thread.hasUnreadMessages && latestUnreadMessageId == null) return
    reduceChat(ChatAction.MarkThreadRead(threadId))
    // The local read mark is applied even without a message id, but a read receipt goes to the
    // device only when there is one.
    val messageId = latestUnreadMessageId ?: return
    val device = claimedDevice ?: return
    val bootstrap = sessionStore.loadRuntimeBootstrap()
    if (bootstrap == null || !bootstrap.isReadyForDevice(device)) return
    val conversationId = thread.remoteSessionKey?.takeIf { it.isNotBlank() } ?: thread.resolvedBackendSessionKey()
    activityScope.launch {
        // A failed read receipt only leaves the device's unread count behind; the next inbox sync
        // reports it again.
        runCatching {
            HermesDurableMessageClient().markMessageRead(
                device = device,
                bootstrap = bootstrap,
                requesterInstallId = requesterInstallId(),
                conversationId = conversationId,
                messageId = messageId,
                forceDirectOnly = sessionStore.loadForceP2POnly(),
                connectionTarget = currentHermesConnectionTargetFromRegisteredDeviceSnapshotOrNull(device, bootstrap),
            )
        }
    }
}

private fun MainActivity.cancelChatSendJobsForThread(threadId: String) {
    chatUiState.runsForThread(threadId).forEach { run ->
        sendJobsByRunId.remove(run.id)?.cancel()
        durableCompletionJobsByRunId.remove(run.id)?.cancel()
    }
}

// ── Composer ──

internal fun MainActivity.updateComposerDraftFromShell(text: String) {
    // Typing clears any earlier composer status or error, so an old message does not stay above a
    // new draft.
    reduceChat(ChatAction.SetComposerDraft(text))
    clearComposerStatus()
    refreshComposeChrome()
}

internal fun MainActivity.clearComposerSkillFromShell() {
    reduceChat(ChatAction.ClearComposerSkill)
    refreshComposeChrome()
}

/**
 * The command's insertion text replaces the draft but is not sent, so the user can add arguments
 * first.
 */
internal fun MainActivity.selectSlashCommandFromShell(command: ChatSlashCommand) {
    reduceChat(ChatAction.SetComposerDraft(command.insertionText))
    refreshComposeChrome()
}

/**
 * A prefill suggestion (the skill sheet, the empty-state cards, the follow-up chips) becomes the
 * composer's skill, whose template is sent ahead of the draft; a send suggestion is sent at once.
 */
internal fun MainActivity.prefillPromptSuggestionFromShell(suggestion: ChatPromptSuggestionItem) {
    // A Prefill suggestion replaces any earlier skill. A Send suggestion goes through the same
    // slash-command and busy-input handling as a typed message.
    when (suggestion.behavior) {
        ChatPromptSuggestionBehavior.Prefill -> {
            reduceChat(ChatAction.SetComposerSkill(title = suggestion.title, template = suggestion.template))
            refreshComposeChrome()
        }

        ChatPromptSuggestionBehavior.Send -> submitChatText(
            displayText = suggestion.template,
            outgoingText = suggestion.template,
            attachments = emptyList(),
        )
    }
}

/**
 * Puts a sent user message back into the composer so it can be changed and sent again. The message
 * list hands over the message's text (ChatItemContent); a message id brings the message's
 * attachments back as well.
 */
internal fun MainActivity.editUserMessageFromShell(messageId: String) {
    val message = chatUiState.selectedThread.messages
        .filterIsInstance<AndroidChatMessage.User>()
        .firstOrNull { it.id == messageId }
    // When no user message has this id, the value itself becomes the draft, which is how text
    // handed over by the list gets in.
    reduceChat(ChatAction.SetComposerDraft(message?.text ?: messageId))
    // Attachments are added to whatever is already pending; the pending list is not cleared first.
    message?.attachments?.forEach { attachment ->
        reduceChat(ChatAction.AddPendingAttachment(attachment))
    }
    clearComposerStatus()
    refreshComposeChrome()
}

/**
 * The send button: with a live run and nothing to send it stops the run; otherwise the draft (with
 * the skill template ahead of it) and the pending attachments are sent, handed to the running
 * reply according to the busy input mode when one is live.
 */
internal fun MainActivity.sendComposerMessageFromShell() {
    // With a live run and nothing to submit, the button acts as stop. This check comes before the
    // recording and upload checks so stop always works.
    val liveRun = chatUiState.currentRun?.takeIf { !it.terminal }
    if (liveRun != null && !currentComposerCanSubmit()) {
        stopChatRun(liveRun)
        return
    }
    if (isRecordingAudio) {
        showComposerError("正在录音，停止后才可发送。")
        return
    }
    if (chatUiState.attachmentUploads.any { it.isUploading }) {
        showComposerError("附件还在上传，上传完成后再发送。")
        return
    }
    // If a composer operation is already busy or nothing can be submitted, the tap is ignored
    // without any message.
    if (isComposerOperationBusy() || !currentComposerCanSubmit()) return
    val composer = chatUiState.composer
    val draft = composer.draftText.trim()
    // Blank parts are dropped before joining. For example, template "Summarize:" with draft "the
    // memo" gives "Summarize:\nthe memo", and an empty draft gives just "Summarize:".
    val outgoingText = listOfNotNull(
        composer.selectedSkillTemplate?.trim()?.takeIf { it.isNotEmpty() },
        draft.takeIf { it.isNotEmpty() },
    ).joinToString("\n")
    submitChatText(
        displayText = outgoingText,
        outgoingText = outgoingText,
        attachments = chatUiState.pendingAttachments,
    )
}

private fun MainActivity.submitChatText(
    displayText: String,
    outgoingText: String,
    attachments: List<HermesChatAttachment>,
) {
    // The slash command is read from the combined text, so a skill template that starts with "/"
    // counts as the command.
    val invocation = chatSlashCommandInvocation(outgoingText, currentSlashCommandCatalog())
    // The app's own commands act on the phone; the others go to the device.
    when (invocation?.command?.key) {
        "new" -> {
            chatUiState.currentRun?.takeIf { !it.terminal }?.let(::stopChatRun)
            requestNewThreadFromShell()
            return
        }

        "title" -> if (invocation.arguments.isNotBlank()) {
            reduceChat(ChatAction.SetComposerDraft(""))
            // "/title Trip plan" renames the selected thread to "Trip plan". A bare "/title" falls
            // through and is sent like any other text.
            renameChatThreadFromShell(chatUiState.selectedThreadId, invocation.arguments)
            return
        }

        "stop" -> chatUiState.currentRun?.takeIf { !it.terminal }?.let { run ->
            reduceChat(ChatAction.SetComposerDraft(""))
            // "/stop" with no live run also falls through, so it goes to the device as a new
            // message.
            stopChatRun(run)
            return
        }
    }
    val liveRun = chatUiState.currentRun?.takeIf { !it.terminal }
    if (liveRun == null) {
        startChatRun(displayText, outgoingText, attachments, busyInputMode = null)
        return
    }
    // Any other recognised command typed during a live run goes to that run as a running command
    // and does not start a new run.
    if (invocation != null) {
        invokeRunningChatCommand(liveRun, outgoingText, clearDraft = true)
        return
    }
    // The mode is read from the session store on every send, so a settings change applies to the
    // next message.
    when (sessionStore.loadBusyInputMode()) {
        BusyInputMode.Interrupt -> startChatRun(displayText, outgoingText, attachments, BusyInputMode.Interrupt)
        BusyInputMode.Queue -> {
            // Sent by this phone when the live run ends; the composer is free meanwhile.
            if (queuedBusySubmission != null) {
                showComposerError("已有一条消息在排队，当前回复结束后再发送。")
                return
            }
            queuedBusySubmission = PendingBusySubmission(
                displayText = displayText,
                outgoingText = outgoingText,
                attachments = attachments,
                busyInputMode = BusyInputMode.Queue,
            )
            reduceChat(ChatAction.SetComposerDraft(""))
            reduceChat(ChatAction.ClearComposerSkill)
            // Only the attachments captured in the queued submission leave the pending list.
            reduceChat(ChatAction.RemovePendingAttachments(attachments))
            setComposerStatus("${BusyInputMode.Queue.acknowledgementTitle}：当前回复结束后发送。")
        }

        // A steer carries only the text. The draft and skill are cleared by steerChatRun.
        BusyInputMode.Steer -> steerChatRun(liveRun, outgoingText)
    }
}

/**
 * Starts one run: the user message and an empty reply are added at once, the reply is streamed
 * into the list through [sendChatSnapshot], and its end completes, fails or hands the run to the
 * durable inbox.
 */
private fun MainActivity.startChatRun(
    displayText: String,
    outgoingText: String,
    attachments: List<HermesChatAttachment>,
    busyInputMode: BusyInputMode?,
) {
    val device = claimedDevice
    // These checks come before the reducer runs, so a send that cannot reach a device adds no
    // message to the thread.
    if (device == null) {
        showComposerError("请先导入设备激活链接，再发送消息。")
        return
    }
    val bootstrap = sessionStore.loadRuntimeBootstrap()
    if (bootstrap == null || !bootstrap.isReadyForDevice(device)) {
        showComposerError("${device.effectiveDisplayName} 设备连接配置缺失，请重新导入设备激活链接。")
        return
    }
    // Permission is requested before the run so the completion notification can appear if the app
    // is in the background by then.
    requestNotificationPermissionIfNeeded()
    // This id links the local run to the device's reply. It is also what matchesRequest checks
    // during durable polling.
    val backendMessageId = "android-${UUID.randomUUID()}"
    reduceChat(ChatAction.SubmitUserMessage(displayText = displayText, attachments = attachments, backendMessageId = backendMessageId))
    // The run is found by this id because the reducer creates it. If no run carries the id,
    // nothing is sent.
    val run = chatUiState.currentRunsById.values.firstOrNull { it.backendMessageId == backendMessageId } ?: return
    reduceChat(ChatAction.SetComposerBusy(true, run.threadId))
    render()
    val thread = chatUiState.threads.firstOrNull { it.id == run.threadId } ?: return
    // An unlimited buffer means the sender on the IO dispatcher never has to wait for the screen
    // to catch up.
    val snapshots = Channel<HermesChatSnapshot>(Channel.UNLIMITED)
    val job = activityScope.launch {
        val consumer = launch {
            for (snapshot in snapshots) {
                reduceChat(ChatAction.ApplyHermesSnapshot(snapshot, run.id))
                render()
            }
        }
        try {
            val connectionTarget = currentHermesConnectionTargetFromRegisteredDeviceSnapshotOrNull(device, bootstrap)
            val forceDirectOnly = sessionStore.loadForceP2POnly()
            // Network streaming runs off the activity's dispatcher, while snapshots come back
            // through the channel to the consumer.
            val final = withContext(Dispatchers.IO) {
                sendChatSnapshot(
                    device = device,
                    bootstrap = bootstrap,
                    activity = this@startChatRun,
                    text = outgoingText,
                    backendThreadId = thread.resolvedBackendSessionKey(),
                    backendMessageId = backendMessageId,
                    threadTitle = thread.displayTitle,
                    agentName = thread.agentName,
                    modelId = selectedCephalonModelId,
                    attachments = attachments,
                    busyInputMode = busyInputMode,
                    suppressBusyAck = false,
                    forceDirectOnly = forceDirectOnly,
                    connectionTarget = connectionTarget,
                    snapshotChannel = snapshots,
                )
            }
            // The consumer's loop ends only once the channel is closed. Waiting for it means the
            // final snapshot is applied after every streamed one.
            consumer.join()
            reduceChat(ChatAction.ApplyHermesSnapshot(final, run.id))
            // The sent attachments are passed on so the reducer can settle them together with the
            // completed run.
            reduceChat(ChatAction.CompleteCurrentRun(runId = run.id, sentAttachments = attachments))
            notifyChatReplyCompletedIfNeeded(run.threadId, final)
        } catch (error: CancellationException) {
            // Closing the channel ends the consumer's loop instead of leaving it waiting on a run
            // that will never finish.
            snapshots.close()
            throw error
        } catch (error: HermesChatResponseInterruptedException) {
            // The device may still finish the reply; it is then picked up from the durable inbox.
            consumer.join()
            // The run is marked as waiting before polling starts, so the screen shows it is still
            // in progress.
            reduceChat(ChatAction.AwaitDurableCompletion(run.id))
            awaitDurableChatCompletion(run.id, device, bootstrap)
        } catch (error: Throwable) {
            consumer.join()
            // A blank or missing error message falls back to a generic send-failure text.
            reduceChat(ChatAction.FailCurrentRun(error.message?.takeIf { it.isNotBlank() } ?: "发送失败，请稍后重试。", run.id))
        } finally {
            sendJobsByRunId.remove(run.id)
            // The finally block runs on every path, cancellation included, so the composer is
            // never left busy.
            finishComposerOperation(threadId = run.threadId)
            render()
        }
        // This sits outside the finally block, so a cancelled run does not start the queued
        // message.
        sendQueuedBusySubmissionIfIdle()
    }
    // The job is stored after launch so stopChatRun and thread cleanup can cancel it by run id.
    sendJobsByRunId[run.id] = job
}

/**
 * Polls the device's durable messages for a reply whose stream broke off, until a terminal one
 * ends the run or the attempts run out.
 */
private fun MainActivity.awaitDurableChatCompletion(
    runId: String,
    device: ClaimedLucyDevice,
    bootstrap: LucyRuntimeBootstrap,
) {
    // Any earlier poller for the same run is cancelled, so only one of them advances the sequence
    // cursor.
    durableCompletionJobsByRunId.remove(runId)?.cancel()
    durableCompletionJobsByRunId[runId] = activityScope.launch {
        try {
            var afterSequence: Long? = null
            // Thirty rounds with a two-second wait between them give about a minute, plus network
            // time, before the run is failed.
            repeat(30) {
                // Polling stops silently once the run or its thread is gone, for example after a
                // stop or a delete.
                val run = chatUiState.runById(runId) ?: return@launch
                val thread = chatUiState.threads.firstOrNull { it.id == run.threadId } ?: return@launch
                val conversationId = thread.remoteSessionKey?.takeIf { it.isNotBlank() } ?: thread.resolvedBackendSessionKey()
                // A failed sync counts as one empty round; the loop keeps the same cursor and
                // tries again.
                val result = runCatching {
                    HermesDurableMessageClient().syncMessages(
                        device = device,
                        bootstrap = bootstrap,
                        requesterInstallId = requesterInstallId(),
                        conversationId = conversationId,
                        afterSequence = afterSequence,
                        forceDirectOnly = sessionStore.loadForceP2POnly(),
                    )
                }.getOrNull()
                result?.messages?.forEach { message ->
                    reduceChat(ChatAction.ApplyDurableMessage(runId, message))
                }
                // The cursor only moves forward, so each sync asks only for messages after those
                // already applied.
                result?.nextAfterSequence?.let { afterSequence = it }
                render()
                // The reducer removes the run once a terminal durable message ends it. The run
                // captured at the top of this round still has the request id needed to find that
                // reply.
                if (chatUiState.runById(runId) == null) {
                    val reply = result?.messages?.lastOrNull { it.terminal && it.matchesRequest(run.backendMessageId) }
                    reply?.let { notifyChatReplyCompletedIfNeeded(run.threadId, it.toSnapshot()) }
                    return@launch
                }
                delay(2_000L)
            }
            // Reached only after all rounds pass with the run still present.
            reduceChat(ChatAction.FailCurrentRun("设备回复连接已中断，无法确认本次结果。", runId))
            render()
        } finally {
            durableCompletionJobsByRunId.remove(runId)
        }
    }
}

private fun MainActivity.sendQueuedBusySubmissionIfIdle() {
    val queued = queuedBusySubmission ?: return
    // The queued message waits while the current run is live. It is sent once there is no current
    // run or the current one has ended.
    if (chatUiState.currentRun?.terminal == false) return
    queuedBusySubmission = null
    // No busy mode is passed, because by now no run is live.
    startChatRun(queued.displayText, queued.outgoingText, queued.attachments, busyInputMode = null)
}

private fun MainActivity.notifyChatReplyCompletedIfNeeded(threadId: String, snapshot: HermesChatSnapshot) {
    // The reply is on screen while the app is in front and the thread is open.
    if (isAppInForeground && chatUiState.selectedThreadId == threadId) return
    val thread = chatUiState.threads.firstOrNull { it.id == threadId } ?: return
    // The notification's conversation id uses the raw backend key, not the resolved one.
    chatReplyNotificationManager.notifyReplyCompleted(
        threadTitle = thread.displayTitle,
        preview = snapshot.assistantText,
        threadId = thread.id,
        conversationId = thread.remoteSessionKey ?: thread.backendSessionKey,
    )
}

private fun MainActivity.stopChatRun(run: ChatCurrentRun) {
    val device = claimedDevice
    val bootstrap = sessionStore.loadRuntimeBootstrap()
    val thread = chatUiState.threads.firstOrNull { it.id == run.threadId }
    // Without a reachable device configuration the run is simply ended on the phone.
    if (device == null || bootstrap == null || thread == null || !bootstrap.isReadyForDevice(device)) {
        cancelChatRunLocally(run)
        return
    }
    // The status stays until the device confirms or the call fails.
    setComposerStatus("正在停止当前执行…")
    activityScope.launch {
        try {
            HermesCommandClient().stopCurrentRun(
                device = device,
                bootstrap = bootstrap,
                requesterInstallId = requesterInstallId(),
                conversationID = thread.remoteSessionKey ?: thread.resolvedBackendSessionKey(),
                messageID = run.backendMessageId,
                forceDirectOnly = sessionStore.loadForceP2POnly(),
                connectionTarget = currentHermesConnectionTargetFromRegisteredDeviceSnapshotOrNull(device, bootstrap),
            )
            // The device ends the stream with its cancelled frame, which completes the run.
            setComposerStatus(null)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // The device did not confirm: the phone stops waiting for this reply.
            cancelChatRunLocally(run)
            showComposerError(error.message ?: "停止指令发送失败。")
        }
    }
}

/**
 * The order matters: cancelling the jobs first stops any snapshot that would otherwise arrive
 * after the run is marked cancelled.
 */
private fun MainActivity.cancelChatRunLocally(run: ChatCurrentRun) {
    sendJobsByRunId.remove(run.id)?.cancel()
    durableCompletionJobsByRunId.remove(run.id)?.cancel()
    reduceChat(ChatAction.CancelCurrentRun("已停止。", run.id))
    finishComposerOperation(threadId = run.threadId)
}

private fun MainActivity.steerChatRun(run: ChatCurrentRun, text: String) {
    val device = claimedDevice ?: return
    val bootstrap = sessionStore.loadRuntimeBootstrap() ?: return
    val thread = chatUiState.threads.firstOrNull { it.id == run.threadId } ?: return
    // The draft is cleared before the call; the catch below puts the text back if the device
    // refuses it.
    reduceChat(ChatAction.SetComposerDraft(""))
    reduceChat(ChatAction.ClearComposerSkill)
    setComposerStatus("正在调整当前执行…")
    activityScope.launch {
        try {
            HermesCommandClient().steerRunningMessage(
                device = device,
                bootstrap = bootstrap,
                requesterInstallId = requesterInstallId(),
                conversationID = thread.remoteSessionKey ?: thread.resolvedBackendSessionKey(),
                messageID = "android-${UUID.randomUUID()}",
                text = text,
                forceDirectOnly = sessionStore.loadForceP2POnly(),
                connectionTarget = currentHermesConnectionTargetFromRegisteredDeviceSnapshotOrNull(device, bootstrap),
            )
            // The status shows the acknowledgement title and the steered text, for example
            // "<title>：shorter please".
            setComposerStatus("${BusyInputMode.Steer.acknowledgementTitle}：$text")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // The text goes back into the composer so it is not lost.
            reduceChat(ChatAction.SetComposerDraft(text))
            showComposerError(error.message ?: "设备拒绝了运行中调整。")
        }
    }
}

/**
 * Approvals and clarifications pass clearDraft false because the draft being typed has nothing to
 * do with them.
 */
private fun MainActivity.invokeRunningChatCommand(run: ChatCurrentRun, command: String, clearDraft: Boolean) {
    val device = claimedDevice ?: return
    val bootstrap = sessionStore.loadRuntimeBootstrap() ?: return
    val thread = chatUiState.threads.firstOrNull { it.id == run.threadId } ?: return
    if (clearDraft) {
        reduceChat(ChatAction.SetComposerDraft(""))
        refreshComposeChrome()
    }
    activityScope.launch {
        try {
            HermesCommandClient().invokeRunningCommand(
                device = device,
                bootstrap = bootstrap,
                requesterInstallId = requesterInstallId(),
                conversationID = thread.remoteSessionKey ?: thread.resolvedBackendSessionKey(),
                messageID = "android-${UUID.randomUUID()}",
                command = command,
                forceDirectOnly = sessionStore.loadForceP2POnly(),
                connectionTarget = currentHermesConnectionTargetFromRegisteredDeviceSnapshotOrNull(device, bootstrap),
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            showComposerError(error.message ?: "运行中命令发送失败。")
        }
    }
}

/**
 * The approval buttons of the reply that waits for one: "/approve" (optionally with its scope) or
 * "/deny".
 */
internal fun MainActivity.submitChatApprovalActionFromShell(action: String) {
    val run = chatUiState.runForThread(chatUiState.selectedThreadId)?.takeIf { !it.terminal } ?: return
    val trimmed = action.trim()
    // "Deny" or the Chinese word for deny counts as a denial; anything else counts as approval.
    val denied = trimmed.contains("deny", ignoreCase = true) || trimmed.contains("拒绝")
    val command = when {
        // Text that already starts with "/" is sent unchanged, for example "/approve session". A
        // "/deny …" action still records Denied.
        trimmed.startsWith("/") -> trimmed
        denied -> "/deny"
        else -> "/approve"
    }
    // The decision is recorded and shown before the command is sent, and it is not rolled back if
    // the send fails.
    reduceChat(
        ChatAction.MarkRunApprovalDecision(
            decision = if (denied) ChatRunApprovalDecision.Denied else ChatRunApprovalDecision.Approved,
            runId = run.id,
        ),
    )
    render()
    invokeRunningChatCommand(run, command, clearDraft = false)
}

internal fun MainActivity.submitChatClarificationFromShell(answer: String) {
    val trimmed = answer.trim()
    // A blank answer is ignored. For example, " yes " is sent as "/clarify yes".
    if (trimmed.isEmpty()) return
    val run = chatUiState.runForThread(chatUiState.selectedThreadId)?.takeIf { !it.terminal } ?: return
    invokeRunningChatCommand(run, "/clarify $trimmed", clearDraft = false)
}

// ── Daily reward ──

private fun cephalonDailyRewardDayIdentifier(now: Date = Date()): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now)

/**
 * The button shows while signed in and until a claim result is saved for today's date.
 */
internal fun MainActivity.shouldShowCephalonDailyRewardButton(): Boolean =
    session != null && !sessionStore.hasHandledCephalonDailyReward(cephalonDailyRewardDayIdentifier())

internal fun MainActivity.claimCephalonDailyRewardFromShell() {
    // The flag stops a double tap from starting a second claim; the finally block below clears it.
    if (isClaimingCephalonDailyReward) return
    val currentSession = session ?: return
    // The day is fixed when the user taps, so a claim that finishes after midnight is still
    // recorded for the day it was started.
    val dayIdentifier = cephalonDailyRewardDayIdentifier()
    isClaimingCephalonDailyReward = true
    activityScope.launch {
        try {
            val client = CephalonClient(currentSession.baseUrl)
            // A failed fetch gives a starting balance of 0, because null becomes 0 in
            // toWholeBalance.
            val previousBalance = runCatching {
                client.fetchBrainBalance(accessToken = currentSession.accessToken, tokenType = currentSession.tokenType)
            }.getOrNull()?.visibleBalance.toWholeBalance()
            val result = client.claimDailyReward(accessToken = currentSession.accessToken, tokenType = currentSession.tokenType)
            // The result is saved whether or not a reward was granted, so the button hides in both
            // cases.
            sessionStore.saveCephalonDailyRewardRecord(
                dayIdentifier = dayIdentifier,
                granted = result.granted,
                rewardAmount = result.rewardAmount,
                handledAtMilliseconds = System.currentTimeMillis(),
            )
            if (result.granted) {
                // If the second fetch fails, the shown total is the start plus the reward. For
                // example, 100 + 5 gives 105.
                val finalBalance = runCatching {
                    client.fetchBrainBalance(accessToken = currentSession.accessToken, tokenType = currentSession.tokenType)
                }.getOrNull()?.visibleBalance?.let { it.toWholeBalance() } ?: (previousBalance + result.rewardAmount)
                // An earlier timer is cancelled so the new celebration stays for the full six
                // seconds.
                dailyRewardCelebrationJob?.cancel()
                dailyRewardCelebration = ChatDailyRewardCelebrationState(
                    previousBalance = previousBalance,
                    rewardAmount = result.rewardAmount,
                    finalBalance = finalBalance,
                )
                dailyRewardCelebrationJob = activityScope.launch {
                    delay(DAILY_REWARD_CELEBRATION_MILLISECONDS)
                    dailyRewardCelebration = null
                }
                settingsState.refreshBalance(currentSession)
            } else {
                Toast.makeText(this@claimCephalonDailyRewardFromShell, "今天的奖励已经领取过了。", Toast.LENGTH_SHORT).show()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // An expired session hands off to account expiry, as the other account calls do.
            if (error.shouldExpireCephalonSession()) {
                expireAccountSession(error = error)
                return@launch
            }
            Toast.makeText(this@claimCephalonDailyRewardFromShell, error.message ?: "每日奖励领取失败，请稍后重试。", Toast.LENGTH_LONG).show()
        } finally {
            // The flag is cleared and the chrome refreshed on every path, cancellation included.
            isClaimingCephalonDailyReward = false
            refreshComposeChrome()
        }
    }
}

/**
 * The timer is cancelled first so it cannot clear a later celebration.
 */
internal fun MainActivity.dismissDailyRewardCelebrationFromShell() {
    dailyRewardCelebrationJob?.cancel()
    dailyRewardCelebrationJob = null
    dailyRewardCelebration = null
}

/**
 * The fraction is cut off, so "12.9" becomes 12. A null or unparsable value becomes 0.
 */
private fun String?.toWholeBalance(): Long =
    this?.toBigDecimalOrNull()?.toLong() ?: BigDecimal.ZERO.toLong()
