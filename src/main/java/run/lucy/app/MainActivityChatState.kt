/*
 * Funnels chat state changes through ChatReducer, saves and reloads the thread cache for the
 * current session and device scope, and derives the device status, drawer entries, search sources
 * and composer labels from the resulting chatUiState. Every change goes through reduceChat, which
 * writes the cache whenever the reducer moves persistenceRevision. Loading a scope records the
 * loaded revision as already persisted, so freshly read threads are not written straight back.
 * render first pushes the session, claimed device and runtime bootstrap into the reducer, then
 * bumps appRenderVersion; refreshComposeChrome only bumps it. The composer labels are recomputed
 * on each call and share one priority order: recording, then uploads, then a live run, then busy
 * state, then device state.
 */
package run.lucy.app

import android.widget.Toast
import org.json.JSONArray
import run.lucy.app.ui.chat.ChatComposerChromeState
import run.lucy.app.ui.chat.ChatDeviceChromeState
import run.lucy.app.ui.chat.ChatDeviceStatusKind
import run.lucy.app.ui.chat.ChatDrawerMessageSearchSource
import run.lucy.app.ui.chat.ChatDrawerSearchSourceRole
import run.lucy.app.ui.chat.ChatDrawerThreadItem
import run.lucy.app.ui.chat.ChatMessageUiItem
import run.lucy.app.ui.chat.ChatPromptSuggestionBehavior
import run.lucy.app.ui.chat.ChatPromptSuggestionItem
import run.lucy.app.ui.chat.ChatSlashCommand
import run.lucy.app.ui.chat.chatSlashCommandCatalog
import run.lucy.app.ui.chat.chatSlashCommandSuggestionsForDraft
import run.lucy.app.ui.chat.toChatMessageUiItem

/**
 * The runtime context is synced before the version bump, so anything read after the bump sees the
 * current session and device; refreshComposeChrome skips this sync.
 */
internal fun MainActivity.render() {
    syncChatRuntimeContext()
    appRenderVersion++
}

internal fun MainActivity.reduceChat(action: ChatAction) {
    // The revision is captured before reducing so that a persistence-relevant change can be
    // detected by comparing it afterwards.
    val previousPersistenceRevision = chatUiState.persistenceRevision
    chatUiState = ChatReducer.reduce(chatUiState, action)
    // ReplaceCachedThreads carries data that was just read from the cache, so it is not written
    // back here; loadChatThreadCacheForCurrentScope marks its revision as persisted instead.
    if (chatUiState.persistenceRevision != previousPersistenceRevision && action !is ChatAction.ReplaceCachedThreads) {
        persistChatThreadCacheIfNeeded()
    }
}

internal fun MainActivity.syncChatRuntimeContext() {
    // This goes through reduceChat, so if the reducer bumps the persistence revision for a new
    // context, the cache is written as a side effect.
    reduceChat(
        ChatAction.SetRuntimeContext(
            session = session,
            claimedDevice = claimedDevice,
            runtimeBootstrap = sessionStore.loadRuntimeBootstrap(),
        ),
    )
    // The previous state is kept in lastChatPreviewDeviceState so that the clearing below fires
    // only on the transition into Ready, not on every sync while Ready.
    val nextDeviceUiState = currentDeviceUiState()
    // Retryable image preview errors are cleared when the device becomes Ready, so previews that
    // failed earlier can be fetched again.
    if (nextDeviceUiState == DeviceUiState.Ready && lastChatPreviewDeviceState != DeviceUiState.Ready) {
        clearRetryableChatImagePreviewErrors()
    }
    // Stored on every sync, including non-Ready states, so that a later Offline to Ready change
    // counts as a new transition.
    lastChatPreviewDeviceState = nextDeviceUiState
}

/**
 * The scope depends on the session store, the session and the claimed device, so signing in or
 * switching devices yields a different cache file scope.
 */
internal fun MainActivity.currentChatCacheScopeIdentifier(): String =
    FileChatThreadCacheStore.scopeIdentifier(sessionStore, session, claimedDevice)

internal fun MainActivity.currentChatThreadCacheStore(): FileChatThreadCacheStore =
    FileChatThreadCacheStore(this, currentChatCacheScopeIdentifier())

internal fun MainActivity.loadChatThreadCacheForCurrentScope(
    scope: String = currentChatCacheScopeIdentifier(),
) {
    // Detached completions are cancelled only when switching from a known scope to a different
    // one; the first load, with no recorded scope, cancels nothing.
    if (
        chatCacheScopeIdentifier != null
        && chatCacheScopeIdentifier != scope
    ) {
        cancelAllDetachedDurableCompletions()
    }
    chatCacheScopeIdentifier = scope
    // Read errors are caught and handled like an empty cache, so a corrupt or missing file falls
    // back to a fresh thread rather than throwing.
    val loadResult = runCatching {
        FileChatThreadCacheStore(this, scope).loadThreads()
    }
    val snapshot = loadResult.getOrNull()
    // A snapshot that has tombstones but no threads takes the fallback branch, which still keeps
    // those tombstones.
    if (snapshot != null && snapshot.threads.isNotEmpty()) {
        reduceChat(
            ChatAction.ReplaceCachedThreads(
                threads = snapshot.threads,
                deletedThreadTombstones = snapshot.deletedThreadTombstones,
                selectedThreadId = snapshot.selectedThreadId,
            ),
        )
    } else {
        // The fallback is one empty thread selected by the fixed id "local-current-thread"; a
        // failed load gives a null snapshot and therefore an empty tombstone list.
        reduceChat(
            ChatAction.ReplaceCachedThreads(
                threads = listOf(AndroidChatThread.empty()),
                deletedThreadTombstones = snapshot?.deletedThreadTombstones.orEmpty(),
                selectedThreadId = "local-current-thread",
            ),
        )
    }
    // Marks the loaded state as saved, so persistChatThreadCacheIfNeeded writes again only after
    // the reducer moves the revision.
    lastPersistedChatRevision = chatUiState.persistenceRevision
}

internal fun MainActivity.reloadChatThreadCacheForCurrentScope() {
    val scopeIdentifier = currentChatCacheScopeIdentifier()
    // When this check declines, the in-memory threads are kept and only the runtime context is
    // refreshed; on either path syncChatRuntimeContext runs last, after any cache swap.
    if (
        !shouldReloadChatThreadCacheForScope(
            currentScopeIdentifier = chatCacheScopeIdentifier,
            nextScopeIdentifier = scopeIdentifier,
            hasActiveRun = chatUiState.hasActiveRun,
        )
    ) {
        syncChatRuntimeContext()
        return
    }
    loadChatThreadCacheForCurrentScope(scopeIdentifier)
    syncChatRuntimeContext()
}

internal fun MainActivity.persistChatThreadCacheIfNeeded() {
    val scopeIdentifier = currentChatCacheScopeIdentifier()
    // If the scope changed since the last load or save, the marker is reset so that the check
    // below is no longer compared against a revision saved under the old scope.
    if (chatCacheScopeIdentifier != scopeIdentifier) {
        chatCacheScopeIdentifier = scopeIdentifier
        lastPersistedChatRevision = -1L
    }
    // Skips the disk write when nothing persistence-relevant changed since the last successful
    // save.
    if (chatUiState.persistenceRevision == lastPersistedChatRevision) {
        return
    }
    // Errors from filtering or writing are caught; the marker is then left unchanged, so the next
    // call tries the write again.
    val saveResult = runCatching {
        // Threads rejected by shouldPersistThreadInList are not saved, even though they stay in
        // memory.
        val persistedThreads = chatUiState.threads.filter(AndroidChatThread::shouldPersistThreadInList)
        // The selection is only kept when the selected thread itself is persisted.
        val persistedSelectedThreadId = chatUiState.selectedThreadId
            .takeIf { selectedId -> persistedThreads.any { it.id == selectedId } }
        FileChatThreadCacheStore(this, scopeIdentifier).saveThreads(
            persistedThreads,
            chatUiState.deletedThreadTombstones,
            persistedSelectedThreadId,
        )
    }
    // Only a successful save advances the marker.
    if (saveResult.isSuccess) {
        lastPersistedChatRevision = chatUiState.persistenceRevision
    }
}

internal fun MainActivity.refreshComposeChrome() {
    appRenderVersion++
}

/**
 * This reloads the runtime bootstrap and reads the clock on every call, so callers that evaluate
 * it several times may see different results across calls.
 */
internal fun MainActivity.currentDeviceUiState(
    device: ClaimedLucyDevice? = this.claimedDevice,
): DeviceUiState {
    return resolveChatTopDeviceUiState(
        hasClaimedDevice = device != null,
        hasReadyRuntime = device != null && sessionStore.loadRuntimeBootstrap().isReadyForDevice(device),
        claimedDevicePresenceStatus = claimedDevicePresenceStatus,
        registeredDeviceOnline = currentRegisteredDevice(device)?.isOnlineAt(System.currentTimeMillis()) == true,
        transportPath = deviceTransportPath,
    )
}

/**
 * The checks run in order, so the first failing condition wins. For example, with a claimed
 * device, a ready runtime, a presence status that is neither Unknown nor Offline, the registered
 * device online and the transport Unknown, the result is Pending. With the registered device
 * offline, the result is Offline even when presence is not Offline.
 */
internal fun resolveChatTopDeviceUiState(
    hasClaimedDevice: Boolean,
    hasReadyRuntime: Boolean,
    claimedDevicePresenceStatus: ClaimedDevicePresenceStatus,
    registeredDeviceOnline: Boolean,
    transportPath: AndroidRealtimePath,
): DeviceUiState = when {
    !hasClaimedDevice -> DeviceUiState.Unbound
    !hasReadyRuntime -> DeviceUiState.MissingRuntime
    claimedDevicePresenceStatus == ClaimedDevicePresenceStatus.Unknown -> DeviceUiState.Pending
    claimedDevicePresenceStatus == ClaimedDevicePresenceStatus.Offline -> DeviceUiState.Offline
    // Also false when accountDevices has no entry matching the claimed device, because the caller
    // compares the nullable result with == true.
    !registeredDeviceOnline -> DeviceUiState.Offline
    transportPath == AndroidRealtimePath.Unknown -> DeviceUiState.Pending
    else -> DeviceUiState.Ready
}

internal fun MainActivity.currentRegisteredDevice(
    device: ClaimedLucyDevice? = this.claimedDevice,
): RegisteredLucyDevice? {
    val claimed = device ?: return null
    // Takes the first account device that matches; the result is null when there is no claimed
    // device or no match.
    return accountDevices.firstOrNull { it.matchesClaimedDevice(claimed) }
}

internal fun MainActivity.currentChatDeviceChromeState(): ChatDeviceChromeState {
    val claimedDevice = this.claimedDevice
    return resolveChatDeviceChromeState(
        device = claimedDevice,
        state = currentDeviceUiState(claimedDevice),
    )
}

internal fun resolveChatDeviceChromeState(
    device: ClaimedLucyDevice?,
    state: DeviceUiState,
): ChatDeviceChromeState {
    val deviceName = device?.effectiveDisplayName
    // A missing device name forces the Unbound chrome even when the state says otherwise, so every
    // later branch can embed a non-null name.
    if (state == DeviceUiState.Unbound || deviceName == null) {
        return ChatDeviceChromeState(
            kind = ChatDeviceStatusKind.Unbound,
            openDescription = "打开设备连接：等待导入设备激活链接",
            statusDescription = "顶部设备连接状态：未导入设备激活链接",
        )
    }
    if (state == DeviceUiState.MissingRuntime) {
        return ChatDeviceChromeState(
            kind = ChatDeviceStatusKind.MissingRuntime,
            openDescription = "打开设备连接：设备连接配置缺失：$deviceName",
            statusDescription = "顶部设备连接状态：设备连接配置缺失：$deviceName",
        )
    }
    if (state == DeviceUiState.Pending) {
        return ChatDeviceChromeState(
            kind = ChatDeviceStatusKind.Pending,
            openDescription = "打开设备连接：正在确认设备连接：$deviceName",
            statusDescription = "顶部设备连接状态：待检查：$deviceName",
        )
    }
    if (state == DeviceUiState.Offline) {
        return ChatDeviceChromeState(
            kind = ChatDeviceStatusKind.Offline,
            openDescription = "打开设备连接：设备离线：$deviceName",
            statusDescription = "顶部设备连接状态：设备离线：$deviceName",
        )
    }
    return ChatDeviceChromeState(
        kind = ChatDeviceStatusKind.Ready,
        openDescription = "打开设备连接：已绑定设备：$deviceName",
        statusDescription = "顶部设备连接状态：已绑定设备：$deviceName",
    )
}

internal fun MainActivity.currentNewThreadEntryDescription(
    version: Int,
): String {
    // The label switches to the clear-and-create wording whenever the state reports local
    // conversation content.
    return if (chatUiState.hasLocalConversationState()) {
        "清空并新建对话"
    } else {
        "新建对话"
    }
}

internal fun MainActivity.currentChatDrawerThreads(
    version: Int,
): List<ChatDrawerThreadItem> {
    // Builds one drawer card per active thread, and marks a card selected only when its id equals
    // selectedThreadId.
    return chatUiState.activeThreads.map { thread ->
        val systemPreview = thread.threadKind == ChatThreadKind.Notification
        val subtitle = currentChatDrawerThreadSubtitle(thread)
        ChatDrawerThreadItem(
            id = thread.id,
            group = thread.groupTitle,
            title = thread.displayTitle,
            timeLabel = thread.timeLabel,
            agentName = thread.agentName,
            selected = thread.id == chatUiState.selectedThreadId,
            contentDescription = "当前对话历史卡片：${thread.groupTitle} · ${thread.displayTitle}；$subtitle",
            searchText = listOf(
                thread.groupTitle,
                thread.displayTitle,
                thread.title,
                thread.timeLabel,
                thread.agentName,
                if (systemPreview) "通知" else "聊天",
                subtitle,
                thread.messages.joinToString(" ") { message ->
                    when (message) {
                        is AndroidChatMessage.User -> listOf(
                            message.text,
                            message.attachments.joinToString(" ") { attachment ->
                                attachment.searchableText()
                            },
                        ).joinToString(" ")

                        is AndroidChatMessage.Assistant -> listOf(
                            message.snapshot.assistantText,
                            message.snapshot.attachments.joinToString(" ") { attachment ->
                                attachment.searchableText()
                            },
                        ).joinToString(" ")
                    }
                },
            ).joinToString(" "),
            messageSearchSources = currentChatDrawerThreadMessageSearchSources(thread),
            isNotification = systemPreview,
            hasUnread = thread.hasUnreadMessages,
        )
    }
}

internal fun MainActivity.currentChatDrawerThreadMessageSearchSources(
    thread: AndroidChatThread,
): List<ChatDrawerMessageSearchSource> {
    // Each message yields one source for non-blank text plus one source per attachment, and all of
    // them share the message id so a search hit can point back at that message.
    return thread.messages.flatMap { message ->
        val messageId = message.id
        when (message) {
            is AndroidChatMessage.User -> listOfNotNull(
                message.text
                    .takeIf { text -> text.isNotBlank() }
                    ?.let { text ->
                        ChatDrawerMessageSearchSource(
                            messageId = messageId,
                            sourceLabel = "我",
                            role = ChatDrawerSearchSourceRole.User,
                            text = text,
                        )
                    },
            ) + message.attachments.map { attachment ->
                ChatDrawerMessageSearchSource(
                    messageId = messageId,
                    sourceLabel = "附件",
                    role = ChatDrawerSearchSourceRole.Attachment,
                    text = chatAttachmentSearchText(attachment),
                )
            }

            is AndroidChatMessage.Assistant -> listOfNotNull(
                message.snapshot.assistantText
                    .takeIf { text -> text.isNotBlank() }
                    ?.let { text ->
                        ChatDrawerMessageSearchSource(
                            messageId = messageId,
                            sourceLabel = "Lucy",
                            role = ChatDrawerSearchSourceRole.Assistant,
                            text = text,
                        )
                    },
            ) + message.snapshot.attachments.map { attachment ->
                ChatDrawerMessageSearchSource(
                    messageId = messageId,
                    sourceLabel = "附件",
                    role = ChatDrawerSearchSourceRole.Attachment,
                    text = chatAttachmentSearchText(attachment),
                )
            }
        }
    }
}

/**
 * A null size is passed as -1. Null results are dropped by listOfNotNull and blank ones by the
 * filter, so if only the name and kind survive, the result is "<name> · <kind>".
 */
internal fun MainActivity.chatAttachmentSearchText(attachment: HermesChatAttachment): String =
    listOfNotNull(
        displayAttachmentName(attachment.name),
        attachment.kind,
        displayAttachmentMimeTypeForName(attachment.mimeType, attachment.name),
        displayAttachmentSize(attachment.sizeBytes ?: -1L),
    )
        .filter { it.isNotBlank() }
        .joinToString(separator = " · ")

internal fun MainActivity.currentChatDrawerThreadSubtitle(
    thread: AndroidChatThread = chatUiState.selectedThread,
): String {
    val boundDevice = claimedDevice
    val bootstrap = sessionStore.loadRuntimeBootstrap()
    // The text is chosen from the claimed device and the runtime bootstrap alone.
    return when {
        boundDevice == null ->
            "当前会话只在这台手机上显示；导入设备激活链接后才会接入设备历史。"

        !bootstrap.isReadyForDevice(boundDevice) ->
            "当前会话仍只在这台手机上显示；${boundDevice.effectiveDisplayName} 设备连接配置缺失，暂不能接入设备历史。"

        else ->
            "当前会话在这台手机上显示；设备历史会通过 ${boundDevice.effectiveDisplayName} 的设备连接接入。"
    }
}

/**
 * Maps reducer display items one to one into UI items, keeping their order.
 */
internal fun MainActivity.currentChatMessages(): List<ChatMessageUiItem> = chatUiState.displayItems.map { item ->
    item.toChatMessageUiItem()
}

/**
 * Returns the assistant message id of the selected thread's run only while that run is not
 * terminal; otherwise it returns null.
 */
internal fun MainActivity.currentChatApprovalActionMessageId(): String? =
    chatUiState.runForThread(chatUiState.selectedThreadId)
        ?.takeUnless { it.terminal }
        ?.assistantMessageId

/**
 * True only when the reducer marks the selected thread busy, no upload is in progress, and the
 * current run is absent or terminal (!= false holds for null and for true). Uploads and live runs
 * are therefore reported by their own flags, not as busy.
 */
internal fun MainActivity.isComposerOperationBusy(): Boolean =
    chatUiState.isComposerBusyForSelectedThread &&
        chatUiState.attachmentUploads.none { it.isUploading } &&
        chatUiState.currentRun?.terminal != false

internal fun MainActivity.currentChatComposerState(): ChatComposerChromeState {
    val uploading = chatUiState.attachmentUploads.any { it.isUploading }
    // True only when a current run exists and is not terminal; a null run counts as not executing.
    val currentRun = chatUiState.currentRun?.terminal == false
    return ChatComposerChromeState(
        draftText = chatUiState.composer.draftText,
        selectedSkillTitle = chatUiState.composer.selectedSkillTitle,
        statusText = chatUiState.composer.statusText,
        statusIsError = chatUiState.composer.statusIsError,
        isBusy = isComposerOperationBusy(),
        isUploadingAttachment = uploading,
        isExecuting = currentRun,
        isRecordingAudio = isRecordingAudio,
        pendingAttachments = chatUiState.pendingAttachments,
        attachmentUploads = chatUiState.attachmentUploads,
        isThreadEmpty = chatUiState.selectedThread.messages.isEmpty(),
        inputDescription = currentComposerInputDescription(),
        attachmentDescription = currentAttachmentSourceEntryDescription(),
        cameraDescription = currentCameraCaptureDescription(),
        micDescription = currentAudioRecordingDescription(),
        sendDescription = currentSendButtonDescription(),
        placeholderPrompts = currentComposerPlaceholderPrompts(),
        slashCommandSuggestions = chatSlashCommandSuggestionsForDraft(
            text = chatUiState.composer.draftText,
            commands = currentSlashCommandCatalog(),
        ),
    )
}

internal fun MainActivity.currentSlashCommandCatalog(): List<ChatSlashCommand> =
    chatSlashCommandCatalog(dynamicSlashCommands)

internal fun MainActivity.currentComposerInputHint(): String {
    val deviceUiState = currentDeviceUiState()
    // Branch order sets priority. Recording beats uploads, uploads beat a live reply, and device
    // hints appear only when no composer activity applies.
    return when {
        isRecordingAudio -> "正在录音，点麦克风停止并上传"
        chatUiState.attachmentUploads.any { it.isUploading } -> "附件上传中，可继续输入，暂不能发送"
        chatUiState.currentRun?.terminal == false -> "Lucy 正在回复，可继续输入"
        isComposerOperationBusy() -> "消息发送中，可继续输入，暂不能发送"
        chatUiState.attachmentUploads.any { it.status == ComposerAttachmentUploadStatus.Failed } ->
            "可重试或移除上传失败附件"

        // Reached when hasActiveRun is set but the current run is absent or terminal; the hint
        // points the user to the running conversation.
        chatUiState.hasActiveRun -> "输入消息，或切回运行中的会话查看回复"
        chatUiState.pendingAttachments.isNotEmpty() -> "可补充消息，或直接发送附件"
        deviceUiState == DeviceUiState.Unbound -> "可先输入消息"
        deviceUiState == DeviceUiState.MissingRuntime -> "可先输入消息"
        deviceUiState == DeviceUiState.Pending -> "可先输入消息，正在确认已绑定设备"
        deviceUiState == DeviceUiState.Offline -> "可先输入消息，发送会尝试连接已绑定设备"
        else -> "输入消息，或添加附件"
    }
}

internal fun MainActivity.currentComposerInputDescription(): String =
    "聊天输入框：${currentComposerInputHint()}"

internal fun MainActivity.currentComposerPlaceholderPrompts(): List<String> {
    // No placeholders are shown while the draft has any text, including whitespace.
    if (chatUiState.composer.draftText.isNotEmpty()) return emptyList()
    // A selected skill replaces the rotating prompts with one skill-specific prompt.
    if (!chatUiState.composer.selectedSkillTitle.isNullOrBlank()) {
        return listOf("补充这个技能的具体要求")
    }
    return when {
        isRecordingAudio -> listOf("正在录音，点麦克风停止并上传")
        chatUiState.attachmentUploads.any { it.status == ComposerAttachmentUploadStatus.Failed } ->
            listOf("重试附件，或继续输入")

        else -> listOf(
            if (chatUiState.selectedThread.messages.isEmpty()) "问问脑花" else "继续输入",
            "/help 可以查看命令列表",
            "输入 / 唤起命令列表",
            "/status 查看会话状态",
            "/new 开启新会话",
            "按住麦克风直接说话",
            "添加照片或文件一起问",
            "点相机让脑花看看现场",
        )
    }
}

internal fun MainActivity.currentAttachmentSourceEntryDescription(): String {
    // A live run, an upload or busy state returns the default text before the device checks, so
    // device warnings appear only when the composer is idle.
    return when {
        chatUiState.currentRun?.terminal == false -> "添加附件：打开附件来源面板"
        chatUiState.attachmentUploads.any { it.isUploading } -> "添加附件：打开附件来源面板"
        isComposerOperationBusy() -> "添加附件：打开附件来源面板"
        currentDeviceUiState() == DeviceUiState.Unbound -> "添加附件：可先选择素材；上传和发送需要绑定设备"
        currentDeviceUiState() == DeviceUiState.MissingRuntime -> "添加附件：可先选择素材；上传和发送需要设备连接配置"
        currentDeviceUiState() == DeviceUiState.Pending -> "添加附件：可先选择素材；上传和发送需要设备完成连接检查"
        currentDeviceUiState() == DeviceUiState.Offline -> "添加附件：可先选择素材；上传和发送需要设备在线"
        else -> "添加附件：打开附件来源面板"
    }
}

internal fun MainActivity.currentCameraCaptureDescription(): String {
    // Unlike the attachment entry, recording blocks the camera first; busy state also blocks it,
    // but live runs and uploads do not.
    return when {
        isRecordingAudio -> "拍照：正在录音，暂不能拍照"
        chatUiState.currentRun?.terminal == false -> "拍照：拍摄照片并上传到已绑定设备"
        chatUiState.attachmentUploads.any { it.isUploading } -> "拍照：拍摄照片并上传到已绑定设备"
        isComposerOperationBusy() -> "拍照：正在发送或上传，暂不能拍照"
        currentDeviceUiState() == DeviceUiState.Unbound -> "拍照：可先拍摄；上传和发送需要绑定设备"
        currentDeviceUiState() == DeviceUiState.MissingRuntime -> "拍照：可先拍摄；上传和发送需要设备连接配置"
        currentDeviceUiState() == DeviceUiState.Pending -> "拍照：可先拍摄；上传和发送需要设备完成连接检查"
        currentDeviceUiState() == DeviceUiState.Offline -> "拍照：可先拍摄；上传和发送需要设备在线"
        else -> "拍照：拍摄照片并上传到已绑定设备"
    }
}

internal fun MainActivity.currentAudioRecordingDescription(): String {
    // Recording comes first here because the same control stops the recording.
    return when {
        isRecordingAudio -> "录音：停止录音并上传到已绑定设备"
        chatUiState.currentRun?.terminal == false -> "录音：按住说话，松开后上传到已绑定设备"
        chatUiState.attachmentUploads.any { it.isUploading } -> "录音：按住说话，松开后上传到已绑定设备"
        isComposerOperationBusy() -> "录音：正在发送或上传，暂不能录音"
        currentDeviceUiState() == DeviceUiState.Unbound -> "录音：可先录制；上传和发送需要绑定设备"
        currentDeviceUiState() == DeviceUiState.MissingRuntime -> "录音：可先录制；上传和发送需要设备连接配置"
        currentDeviceUiState() == DeviceUiState.Pending -> "录音：可先录制；上传和发送需要设备完成连接检查"
        currentDeviceUiState() == DeviceUiState.Offline -> "录音：可先录制；上传和发送需要设备在线"
        else -> "录音：按住说话，松开后上传到已绑定设备"
    }
}

internal fun MainActivity.currentSendButtonDescription(): String {
    // With a live run, submittable content yields the interrupt-and-send text; with nothing to
    // submit, the button only stops the run. Pending and Offline devices still allow a send
    // attempt.
    return when {
        isRecordingAudio -> "发送消息：正在录音，停止后才可发送"
        chatUiState.attachmentUploads.any { it.isUploading } -> "发送消息：附件还在上传，上传完成后再发送"
        chatUiState.currentRun?.terminal == false && currentComposerCanSubmit() -> "发送消息：发送新消息并打断当前执行"
        chatUiState.currentRun?.terminal == false -> "发送消息：停止当前执行"
        isComposerOperationBusy() -> "发送消息：正在发送或上传，暂不能重复发送"
        !currentComposerCanSubmit() -> "发送消息：请输入消息或选择附件"
        currentDeviceUiState() == DeviceUiState.Pending -> "发送消息：设备连接正在检查，仍会尝试发送"
        currentDeviceUiState() == DeviceUiState.Offline -> "发送消息：设备当前离线，仍会尝试发送"
        else -> "发送消息：可发送"
    }
}

internal fun MainActivity.currentComposerCanSubmit(): Boolean {
    // A whitespace-only draft does not count, but a non-blank skill template or any pending
    // attachment is enough to submit.
    return chatUiState.composer.draftText.trim().isNotEmpty()
        || !chatUiState.composer.selectedSkillTemplate.isNullOrBlank()
        || chatUiState.pendingAttachments.isNotEmpty()
}

internal fun MainActivity.currentChatPromptSuggestions(): List<ChatPromptSuggestionItem> {
    val threadId = chatUiState.selectedThreadId
    // Three random suggestions are kept until the selected thread changes or the selection is
    // empty; an empty catalog therefore reshuffles on each call.
    if (chatPromptSuggestionThreadId != threadId || chatPromptSuggestionSelection.isEmpty()) {
        chatPromptSuggestionThreadId = threadId
        // take(3) returns the whole catalog when it has fewer than three items.
        chatPromptSuggestionSelection = chatPromptSuggestionCatalog().shuffled().take(3)
    }
    return chatPromptSuggestionSelection
}

internal fun MainActivity.chatPromptSuggestionCatalog(): List<ChatPromptSuggestionItem> {
    // The parsed catalog is cached in a field after the first call.
    chatPromptSuggestionCatalog?.let { return it }
    // A missing asset, bad JSON, or an item lacking id, title or template empties the whole
    // catalog, and that empty result is cached as well, so the asset is not read again.
    val catalog = runCatching {
        assets.open("ChatEmptyStatePrompts.json").bufferedReader().use { reader ->
            val array = JSONArray(reader.readText())
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                ChatPromptSuggestionItem(
                    id = item.getString("id"),
                    symbolName = item.optString("symbolName"),
                    title = item.getString("title"),
                    subtitle = item.optString("subtitle").takeIf { it.isNotBlank() },
                    template = item.getString("template"),
                    behavior = when (item.optString("behavior", "prefill")) {
                        "send" -> ChatPromptSuggestionBehavior.Send
                        else -> ChatPromptSuggestionBehavior.Prefill
                    },
                )
            }
        }
    }.getOrDefault(emptyList())
    chatPromptSuggestionCatalog = catalog
    return catalog
}

internal fun MainActivity.setComposerStatus(status: String?, isError: Boolean = false) {
    reduceChat(ChatAction.SetComposerStatus(status, isError))
    // Without a session, the status still reaches the reducer but no render happens.
    if (session != null) {
        render()
    }
}

internal fun MainActivity.showComposerError(message: String) {
    setComposerStatus(message, isError = true)
    // The error is shown both as a composer status and as a long toast.
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}

internal fun MainActivity.finishComposerOperation(
    setBusy: ((Boolean) -> Unit)? = null,
    threadId: String? = null,
) {
    // Computed before reducing, because the finish action may clear busyThreadId; a null threadId
    // matches any thread.
    val matchesComposerThread = threadId == null || chatUiState.composer.busyThreadId == threadId
    reduceChat(ChatAction.FinishComposerOperation(threadId))
    setBusy?.invoke(false)
    // Finishing an operation for another thread only refreshes the chrome and leaves this
    // composer's status alone.
    if (!matchesComposerThread) {
        refreshComposeChrome()
    } else if (chatUiState.composer.statusIsError) {
        if (session != null) {
            render()
        }
    } else {
        // On success the status is cleared through setComposerStatus, which also renders when a
        // session exists.
        setComposerStatus(null)
    }
}

internal fun MainActivity.clearComposerStatus() {
    // Skips the reducer call and the chrome refresh when there is no status to clear.
    if (chatUiState.composer.statusText != null) {
        reduceChat(ChatAction.ClearComposerStatus)
        refreshComposeChrome()
    }
}

/**
 * Both debug-login queries return false unconditionally and read no state.
 */
internal fun MainActivity.isDebugLoginInitiallyBusy(): Boolean = false

internal fun MainActivity.isDebugLoginPasswordVisible(): Boolean = false
