/*
 * Drives the full ChatShellScreen from a ChatUiState built by the real ChatReducer. Two exchanges,
 * each a user prompt followed by one assistant.final frame folded through
 * HermesAppFrameAccumulator, leave two threads, with the second one selected. The screen's drawer
 * items, message list and composer state are all derived from one Compose state variable. Only the
 * draft-change and send callbacks feed back into it, through the reducer, and the search-result
 * callback is recorded; the rest do nothing. The test checks the rendered conversation, the
 * drawer's thread count and message search, the search result's arguments, and the composer's send
 * path.
 */
package run.lucy.app.ui.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import run.lucy.app.AndroidChatMessage
import run.lucy.app.ChatAction
import run.lucy.app.ChatMarkdownRenderStyle
import run.lucy.app.ChatReducer
import run.lucy.app.ChatUiState
import run.lucy.app.ConnectivitySettingsStore
import run.lucy.app.HermesAppFrame
import run.lucy.app.HermesAppFrameAccumulator
import run.lucy.app.LucyBluetoothProvisioningStore
import run.lucy.app.ui.LucyTheme
import run.lucy.app.ui.device.DeviceConnectionKind
import run.lucy.app.ui.device.DeviceScreenState
import run.lucy.app.ui.device.RemoteTerminalAvailability

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChatShellScreenTest {
    @get:Rule
    val compose = createComposeRule()

    /** One exchange through the reducer: the prompt, then the streamed reply ending in final. */
    private fun ChatUiState.exchange(prompt: String, reply: String): ChatUiState {
        // The !! on currentRun below relies on this reduce leaving a current run set. The snapshot
        // is tied to that run, so the prompt must be submitted before the reply is applied.
        var state = ChatReducer.reduce(this, ChatAction.SubmitUserMessage(prompt))
        // A new accumulator per call, so each exchange's snapshot is built only from its own
        // frame.
        val accumulator = HermesAppFrameAccumulator()
        // One frame carries the whole reply: sequence 1, terminal true, frame_type
        // assistant.final. request_id embeds the prompt, so the two exchanges get distinct ids,
        // e.g. req-banana bread recipe and req-what about apples.
        accumulator.apply(
            HermesAppFrame.fromJson(
                JSONObject().put("request_id", "req-$prompt").put("sequence", 1).put("frame_type", "assistant.final")
                    .put("terminal", true).put("assistant_text", reply),
            ),
        )
        // snapshot() is nullable, and the !! fails the test if the applied frame produced none.
        // Passing currentRun's id routes the reply to the run the prompt just started.
        state = ChatReducer.reduce(state, ChatAction.ApplyHermesSnapshot(accumulator.snapshot()!!, state.currentRun!!.id))
        return state
    }

    /**
     * Builds the drawer items the screen expects from the active threads, marking the one whose id
     * equals selectedThreadId. Every message becomes a search source: user text under the label 我
     * with the User role, and assistant text (the snapshot's assistantText) under Lucy. This is
     * what lets the drawer search match reply text such as 180 degrees.
     */
    private fun ChatUiState.drawerThreads() = activeThreads.map { thread ->
        ChatDrawerThreadItem(
            id = thread.id, group = thread.groupTitle, title = thread.displayTitle, timeLabel = thread.timeLabel,
            agentName = thread.agentName, selected = thread.id == selectedThreadId, contentDescription = thread.displayTitle,
            messageSearchSources = thread.messages.map { message ->
                when (message) {
                    is AndroidChatMessage.User -> ChatDrawerMessageSearchSource(message.id, "我", ChatDrawerSearchSourceRole.User, message.text)
                    is AndroidChatMessage.Assistant ->
                        ChatDrawerMessageSearchSource(message.id, "Lucy", ChatDrawerSearchSourceRole.Assistant, message.snapshot.assistantText)
                }
            },
        )
    }

    @Test
    fun rendersTheChatStateAndSendsOnlyTypedText() {
        // First exchange, in a brand-new state; its reply Bake it at 180 degrees is what the
        // drawer search looks for later.
        var uiState = ChatUiState().exchange("banana bread recipe", "Bake it at 180 degrees")
        // Captured before the next reduce replaces uiState; this thread supplies the expected
        // thread id and reply id for the search-result assertion.
        val bananaThread = uiState.selectedThread
        // ClearForNewThread makes the next prompt open a second thread, which is the selected one
        // when the screen renders. Its reply carries bold and a bullet item, so markdown rendering
        // can be checked.
        uiState = ChatReducer.reduce(uiState, ChatAction.ClearForNewThread).exchange("what about apples", "**Hello** there\n\n- crisp")
        // Robolectric's Application backs the two real stores the screen takes.
        val context = RuntimeEnvironment.getApplication()
        // Device state only has to construct; the test never opens the device sheet, so none of
        // these values are asserted on.
        val deviceScreenState = DeviceScreenState(
            connectionKind = DeviceConnectionKind.Ready, deviceTitle = "Pi", deviceStatusText = "在线", deviceStatusDetail = "",
            claimedAtLabel = null, accountDevices = emptyList(), accountDevicesLoading = false, accountDevicesError = null,
            selectedModel = "m", selectedModelTitle = "m", modelOptions = emptyList(), modelOptionsLoading = false,
            modelOptionsError = null, modelPricingLines = emptyList(), attachmentStorageLabel = "", localConnectionLabel = "",
            bluetoothTerminalLabel = "", remoteTerminalLabel = "", backendConnectionLabel = "", transportPathLabel = "",
            backendModeLabel = "", mediaConnectionLabel = "", forceP2POnly = false,
            remoteTerminalAvailability = RemoteTerminalAvailability.Ready, remoteTerminalRuntime = null,
            networkSpeedTesting = false, networkSpeedError = null, networkSpeedResult = null, albumAutoSync = false,
            albumWifiOnly = false, albumLowPowerPause = false, localTestAddress = "", deviceAlbumEnabled = false,
            mediaAssets = emptyList(), mediaAssetsLoading = false, mediaAssetsError = null, mediaImporting = false,
            mediaImportStatus = null, mediaExporting = false, mediaExportStatus = null,
        )
        // The draft text at each send click.
        val sent = mutableListOf<String>()
        // Each onOpenSearchResult call as thread id, nullable message id and query.
        val openedResults = mutableListOf<Triple<String, String?, String>>()
        // Holding the state in Compose state lets onComposerDraftChanged replace it through the
        // reducer and recompose the screen, so composerState.draftText follows the typing.
        var state by mutableStateOf(uiState)
        compose.setContent {
            LucyTheme {
                ChatShellScreen(
                    title = "Lucy", deviceState = ChatDeviceChromeState(ChatDeviceStatusKind.Ready, "打开设备", "在线"),
                    drawerThreads = state.drawerThreads(), selectedThreadId = state.selectedThreadId,
                    messages = state.displayItems.map { it.toChatMessageUiItem() }, promptSuggestions = emptyList(),
                    skillSuggestions = emptyList(), markdownRenderStyle = ChatMarkdownRenderStyle.LucyChat,
                    composerState = ChatComposerChromeState(
                        draftText = state.composer.draftText, selectedSkillTitle = null, statusText = null, statusIsError = false,
                        isBusy = false, isUploadingAttachment = false, isExecuting = false, isRecordingAudio = false,
                        pendingAttachments = emptyList(), attachmentUploads = emptyList(), isThreadEmpty = false,
                        inputDescription = "input", attachmentDescription = "attach", cameraDescription = "camera",
                        micDescription = "mic", sendDescription = "send", placeholderPrompts = listOf("ask"),
                    ),
                    showDailyReward = false, isClaimingDailyReward = false, dailyRewardCelebration = null,
                    newThreadContentDescription = "新对话", deviceScreenState = deviceScreenState,
                    connectivitySettingsStore = ConnectivitySettingsStore(context), bluetoothStore = LucyBluetoothProvisioningStore(context),
                    searchHighlightRequest = null, imagePreviewStates = emptyMap(), audioPlaybackStates = emptyMap(),
                    documentOpenStates = emptyMap(), activeImagePreview = null,
                    onOpenDeviceConnection = {}, onRefreshDeviceList = {}, onBindDevice = { _, _, _, _ -> },
                    onAdoptCloudDevice = { _, _, _ -> }, onSaveDeviceName = {}, onWiFiRecoverySecretSynced = {},
                    onUnbindDevice = { _, _, _, _ -> }, onDeviceSelected = {}, onDeviceUnavailableAction = {},
                    onRefreshDeviceInfo = {}, onCheckDeviceUpdate = {}, onApplyDeviceUpdate = {}, onRefreshDeviceApps = {},
                    onApplyDeviceAppLifecycle = { _, _ -> }, onSetRemoteTerminalCapability = {}, onSetHermesAllPermissions = { _, _ -> },
                    onRefreshModelOptions = {}, onSelectModel = {}, onToggleAlbumAutoSync = {}, onToggleAlbumWifiOnly = {},
                    onToggleAlbumLowPowerPause = {}, onRequestPhotoPermission = {}, onRefreshHermesModelConfig = {},
                    onSaveModelConfiguration = {}, onDiscardModelConfiguration = {}, onRetryModelProvisioning = {},
                    onToggleHermesNativeImageInput = {}, onToggleCustomModelProvisioning = {},
                    onToggleAutomaticModelProvisioning = {}, onSelectBusyInputMode = {},
                    onToggleAttachmentStorageToDeviceFiles = {}, onSelectCustomModelProviderProfile = {},
                    onRemoveCustomModelProviderProfile = {}, onSaveCustomModelProvisioningSettings = { _, _, _, _, _ -> },
                    onSaveCustomModelProvisioningSettingsAndConfiguration = { _, _, _, _, _ -> },
                    onSaveAuxiliaryModelPreferenceAndConfiguration = {}, onClearDeviceConversationMediaRenderCache = {},
                    onSelectHermesPlatform = {}, onRefreshHermesPlatformConfig = {}, onSaveHermesPlatformConfiguration = { _, _ -> },
                    onDisconnectHermesPlatform = {}, onRequestWeixinPlatformQrLogin = {}, onCheckWeixinPlatformQrStatus = {},
                    onCopyWeixinPlatformQrData = {}, onShareWeixinPlatformQr = {}, onSaveWeixinPlatformQrToPhotoLibrary = {},
                    onRefreshMediaAssets = {}, onOpenMediaAsset = {}, onImportMediaAsset = {}, onExportMediaAssets = {},
                    onSaveMediaAssetsToPhotoLibrary = {}, onDeleteMediaAssets = {}, onRefreshManagedMediaFolders = {},
                    onAddManagedMediaFolder = {}, onRemoveManagedMediaFolder = {}, onRefreshManagedMediaIndex = {},
                    onPauseMediaTransfer = {}, onResumeMediaTransfer = {}, onCancelMediaTransfer = {}, onTestHttpMedia = {},
                    onOpenSettings = {}, onSelectThread = {},
                    onOpenSearchResult = { threadId, messageId, query -> openedResults += Triple(threadId, messageId, query) },
                    onSearchHighlightRequestHandled = {}, onRenameThread = { _, _ -> }, onArchiveThread = {}, onDeleteThread = {},
                    onPromptSuggestionSelected = {}, onEditUserMessage = {}, onLoadImageAttachmentPreview = {},
                    onOpenImageAttachment = {}, onOpenAudioAttachment = {}, onOpenDocumentAttachment = {},
                    onCloseImageAttachmentPreview = {}, approvalActionMessageId = null, onApprovalAction = {},
                    onClarificationSubmit = {},
                    onComposerDraftChanged = { state = ChatReducer.reduce(state, ChatAction.SetComposerDraft(it)) },
                    onPickComposerAttachment = {}, onPickComposerFileAttachment = {}, onPickComposerAudioAttachment = {},
                    onRemoveComposerAttachment = {}, onRetryComposerAttachmentUpload = {}, onDismissComposerAttachmentUpload = {},
                    onClearComposerSkill = {}, onSlashCommandSelected = {}, onComposerCameraCapture = {},
                    onToggleComposerAudioRecording = { false }, onSendComposerMessage = { sent += state.composer.draftText },
                    onNewThread = {}, onClaimDailyReward = {}, onDismissDailyRewardCelebration = {},
                )
            }
        }
        // The selected thread's prompt and its markdown reply, drawn without the markdown marks.
        compose.onNode(hasTestTag("chatUserMessage") and hasText("what about apples")).assertExists()
        // hasText matches the whole text by default, so Hello there is found only if the ** marks
        // were dropped. The ancestor check pins the text inside the assistant bubble.
        compose.onNode(hasText("Hello there") and hasAnyAncestor(hasTestTag("chatAssistantMessage"))).assertExists()
        // The bullet line - crisp must be drawn as crisp alone, without its marker.
        compose.onNode(hasText("crisp") and hasAnyAncestor(hasTestTag("chatAssistantMessage"))).assertExists()

        // The drawer lists both threads; searching a word of the other thread's messages leaves that one.
        compose.onNodeWithTag("chatDrawerButton").performClick()
        // One chatDrawerThread node per active thread: the banana thread and the apples thread.
        assertEquals(2, compose.onAllNodesWithTag("chatDrawerThread").fetchSemanticsNodes().size)
        // Only the first thread's assistant reply contains 180 degrees, reached through its
        // messageSearchSources.
        compose.onNodeWithTag("chatDrawerSearchField").performTextInput("180 degrees")
        // The apples thread is filtered out, leaving the banana thread.
        assertEquals(1, compose.onAllNodesWithTag("chatDrawerThread").fetchSemanticsNodes().size)
        // Opening the result is expected to report the banana thread, its matching assistant
        // message and the query as typed.
        compose.onNodeWithTag("chatDrawerSearchResult").performClick()
        // exchange appended the reply after the prompt, so it is the thread's last message; the
        // cast fails the test otherwise.
        val reply = bananaThread.messages.last() as AndroidChatMessage.Assistant
        assertEquals(listOf(Triple<String, String?, String>(bananaThread.id, reply.id, "180 degrees")), openedResults)

        // Empty composer: no send action; typed text reaches the send callback through the state.
        assertEquals(0, compose.onAllNodesWithTag("chatComposerSendButton").fetchSemanticsNodes().size)
        // Typing goes through SetComposerDraft, so state.composer.draftText holds hello lucy by
        // the time send is clicked.
        compose.onNodeWithTag("chatComposerInput").performTextInput("hello lucy")
        compose.onNodeWithTag("chatComposerSendButton").performClick()
        // Exactly one send, carrying only the typed text.
        assertEquals(listOf("hello lucy"), sent)
    }
}
