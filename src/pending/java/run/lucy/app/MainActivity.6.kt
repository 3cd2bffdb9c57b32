/*
 * Builds the app's single Compose screen tree from the activity's state. On each composition,
 * onCreateContent reads the session, the legal-consent flag, the recharge and settings holders and
 * the chat state into plain values. It then hands them to LucyAndroidApp together with a callback
 * for every user action. Data flows one way into the UI. Events come back through method
 * references on this activity, or through lambdas that call the settings and recharge state
 * holders. Those change the state that the next composition reads. The signed-in state depends
 * only on whether session is non-null, so sign-in and sign-out work through that one field.
 */
package run.lucy.app

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import run.lucy.app.ui.LucyAndroidApp
import run.lucy.app.ui.chat.ChatPromptSuggestionItem
import run.lucy.app.ui.settings.SettingsArchivedThreadItem

/**
 * Activity that owns the session and the login and prompt fields that onCreateContent reads. Every
 * callback passed to the UI is bound to this instance. Work triggered from the UI therefore runs
 * against this activity's state, and the recharge submit lambda passes the activity itself to the
 * recharge holder.
 */
class MainActivity : ComponentActivity() {
    /**
     * Null means signed out, and onCreateContent turns that directly into isLoggedIn. The lambdas
     * given to the UI read this property when they run, not when they are composed, so a callback
     * fired after a session change sees the new value. onRefreshSettingsBalance uses ?.let and
     * does nothing while this is null. The account-closure, model-usage and recharge lambdas pass
     * the nullable value on to their holders unchanged.
     */
    private var session: CephalonSession? = null
    /**
     * Holds the full list of prompt suggestion items. Because it is lateinit, any read before
     * assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var chatPromptSuggestionCatalog: List<ChatPromptSuggestionItem>
    /**
     * Passed unchanged to LucyAndroidApp as loginInitialStatus on every composition. It must be
     * assigned before the first composition; otherwise that read throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var loginInitialStatus: Pair<String, Boolean>

    /**
     * Main Compose content of the activity: reads the current app state and hands it,
     * together with the activity's callbacks, to [LucyAndroidApp].
     */
    @Composable
    private fun onCreateContent() {
                // Any non-null session counts as logged in, whatever it contains, so the UI
                // switches between the login flow and the main screens on this single check.
                val isLoggedIn = session != null
                // The consent screen is shown while consent has not been accepted. The accept
                // callback first saves the acceptance through sessionStore and then sets
                // hasAcceptedInitialLegalConsent. The next composition then gets false here, and
                // the saved value and the in-memory flag agree. Declining calls finishAffinity,
                // which finishes this activity and those below it in the task instead of leaving
                // the app behind the consent screen.
                val isVisible = !hasAcceptedInitialLegalConsent
                // Recharge visibility and recharge screen state are read as two separate calls on
                // the same holder, and both are passed to the UI. The close, preset and
                // payment-method callbacks change that holder, and the new values are read on the
                // next composition.
                val rechargeScreenVisible = rechargeState.isVisible()
                val rechargeScreenState = rechargeState.currentState()
                // Settings visibility is read before the settings state is built, and both come
                // from settingsState. onCloseSettings and onConfirmSettingsLogout change it
                // through settingsState.close().
                val isSettingsScreenVisible = settingsState.isVisible()

                // Rebuilds the settings screen state on every composition. The archived count and
                // the archived list both come from the same isArchived filter over
                // chatUiState.threads, so they always agree. For example, 5 threads with 2
                // archived give a count of 2 and two items. Each item's message label is the
                // thread's messages.size followed by a fixed suffix, so a thread with 3 messages
                // shows "3 条消息". Saved accounts are loaded from sessionStore again each time. The
                // version, build and application-id fields are fixed literals and are not read
                // from the installed package. appearanceSummary combines the appearance preference
                // with the text size and markdown style.
                val settingsScreenState = settingsState.currentState(
                    session = session,
                    archivedThreadsCount = chatUiState.threads.count { it.isArchived },
                    archivedThreads = chatUiState.threads.filter { it.isArchived }.map { thread ->
                        SettingsArchivedThreadItem(
                            threadId = thread.id,
                            title = thread.title,
                            sourceLabel = thread.groupTitle,
                            messageCountLabel = "${thread.messages.size} 条消息"
                        )
                    },
                    savedAccounts = sessionStore.loadSavedCephalonAccounts(),
                    appearancePreference = appearancePreference,
                    appLogoChoice = appLogoChoice,
                    appTextSizePreference = appTextSizePreference,
                    chatMarkdownRenderStyle = chatMarkdownRenderStyle,
                    appearanceSummary = appearancePreference.summary(appTextSizePreference, chatMarkdownRenderStyle),
                    versionLabel = "0.1.0 (1)",
                    versionName = "0.1.0",
                    buildTimestampLabel = "2026-06-23 19:02:38",
                    applicationId = "cloud.cephalon.app.naohua",
                    localCacheSizeLabel = formattedLocalCacheSize()
                )

                // Passes state and callbacks to the root composable. Most actions are bound method
                // references. Settings and recharge actions are small lambdas that call the
                // holders and read session only when invoked. The drawer threads, new-thread
                // description and device state each take appRenderVersion as an argument, so a new
                // value of it gives those calls a new input. This is why the account-closure flows
                // pass bumpAppRenderVersion as onCompleted, and handleAccountClosureSignedOut for
                // an account that is already closed or already active. Confirming logout closes
                // settings before signOut runs, so the settings overlay is not left open.
                // darkThemeOverride and textScale are derived from the stored appearance and
                // text-size preferences.
                LucyAndroidApp(
                    isLoggedIn = isLoggedIn,
                    isVisible = isVisible,
                    onAcceptInitialLegalConsent = {
                        sessionStore.saveInitialLegalConsentAccepted(true)
                        hasAcceptedInitialLegalConsent = true
                    },
                    onExitLegalConsent = { finishAffinity() },
                    loginInitialStatus = loginInitialStatus,
                    isDebugLoginInitiallyBusy = isDebugLoginInitiallyBusy(),
                    isDebugLoginPasswordVisible = isDebugLoginPasswordVisible(),
                    onSendCode = ::sendLoginCode,
                    onPasswordLogin = ::loginWithPassword,
                    onVerifyCode = ::verifyLoginCode,
                    onSetPassword = ::setLoginPassword,
                    onCodeLogin = ::loginWithCode,
                    onRegister = ::registerAccount,
                    onSendResetCode = ::sendPasswordResetCode,
                    onResetPassword = ::resetPassword,
                    onBindPhone = ::bindPhone,
                    onCompleteLogin = ::completeLogin,
                    savedAccountOptions = sessionStore.loadSavedCephalonAccounts(),
                    onSwitchSavedAccount = ::switchSavedAccount,
                    isAddAccountAuthVisible = isAddAccountAuthVisible,
                    onDismissAddAccountAuth = ::dismissAddAccountAuth,
                    sessionLabel = "当前对话",
                    deviceChrome = currentChatDeviceChromeState(),
                    threads = currentChatDrawerThreads(appRenderVersion),
                    selectedThreadId = chatUiState.selectedThreadId,
                    messages = currentChatMessages(),
                    approvalActionMessageId = currentChatApprovalActionMessageId(),
                    promptSuggestions = currentChatPromptSuggestions(),
                    promptCatalog = chatPromptSuggestionCatalog(),
                    composerState = currentChatComposerState(),
                    showDailyRewardClaim = shouldShowCephalonDailyRewardButton(),
                    isDailyRewardClaiming = isClaimingCephalonDailyReward,
                    dailyRewardCelebration = dailyRewardCelebration,
                    newThreadEntryDescription = currentNewThreadEntryDescription(appRenderVersion),
                    pendingSearchHighlightRequest = chatUiState.pendingSearchHighlightRequest,
                    imageAttachmentPreviews = chatImageAttachmentPreviews,
                    audioPlaybackStates = chatAudioPlaybackStates,
                    documentOpenStates = chatDocumentOpenStates,
                    activeImageAttachmentPreview = activeChatImageAttachmentPreview,
                    deviceState = currentDeviceScreenState(appRenderVersion),
                    connectivitySettingsStore = connectivitySettingsStore,
                    bluetoothStore = bluetoothStore,
                    onOpenBluetoothBridge = ::openBluetoothBridge,
                    onOpenDrawer = ::openChatDrawer,
                    onSend = ::sendChatMessage,
                    onRetryMessage = ::retryChatMessage,
                    onSelectThread = ::selectChatThread,
                    onDeleteThread = ::deleteChatThread,
                    onUpdateThreadWorkspace = ::updateThreadWorkspace,
                    onArchiveThread = ::archiveChatThread,
                    onTogglePinnedThread = ::toggleThreadPinned,
                    onCreateThread = ::startNewThread,
                    onStopActiveMessage = ::stopActiveConversation,
                    onResetConversation = ::resetConversation,
                    onOpenAttachmentPicker = ::openAttachmentPicker,
                    onDraftChanged = ::updateComposerDraft,
                    onSelectAssistantSchema = ::selectAssistantSchema,
                    onSelectComposerAttachment = ::selectComposerAttachment,
                    onDismissComposerTrigger = ::dismissComposerTrigger,
                    onQuickTemplateSelected = ::applyQuickTemplate,
                    onDropPendingAttachment = ::removePendingAttachment,
                    onPromptSuggestionSelected = ::applyPromptSuggestion,
                    onClearPendingSearchHighlight = ::clearPendingSearchHighlightRequest,
                    onClaimDailyReward = ::claimCephalonDailyReward,
                    onDismissDailyRewardCelebration = ::dismissDailyRewardCelebration,
                    onOpenSettings = ::openSettings,
                    onOpenRecharge = ::openRecharge,
                    onOpenDevice = ::openDeviceScreen,
                    onEnsureImageAttachmentPreview = ::ensureChatImageAttachmentPreview,
                    onToggleAudioAttachmentPlayback = ::toggleChatAudioAttachmentPlayback,
                    onOpenDocumentAttachment = ::openChatDocumentAttachment,
                    onOpenImageAttachmentPreview = ::openChatImageAttachmentPreview,
                    onCopyMessage = ::copyChatMessage,
                    onShareMessage = ::shareChatMessage,
                    onOpenProjectWebPage = ::openProjectWebPage,
                    onEditMessage = ::editChatMessage,
                    onRegenerateMessage = ::regenerateChatMessage,
                    onDeleteMessage = ::deleteChatMessage,
                    onDismissImageAttachmentPreview = ::dismissActiveChatImageAttachmentPreview,
                    onSaveImageAttachment = ::saveChatImageAttachment,
                    onLoadEarlier = ::loadEarlierMessages,
                    onResetInputFocus = ::updateThreadInputFocusResetToken,
                    onSearchChats = ::searchChats,
                    onOpenSearchResult = ::openSearchResult,
                    onStartVoiceInput = ::startVoiceInput,
                    onStopVoiceInput = ::stopVoiceInput,
                    onCancelVoiceInput = ::cancelVoiceInput,
                    onOpenCamera = ::openCamera,
                    onOpenImagePicker = ::openImagePicker,
                    onSelectDevice = ::selectDevice,
                    onRenameDevice = ::renameDevice,
                    onUnbindDevice = ::unbindDevice,
                    onSetDeviceVolume = ::setDeviceVolume,
                    onSetDeviceBrightness = ::setDeviceBrightness,
                    onRefreshDevice = ::refreshDeviceStatus,
                    onSaveWifiNetwork = ::saveWifiNetwork,
                    onForgetWifiNetwork = ::forgetWifiNetwork,
                    onStartBluetoothScan = ::startBluetoothScan,
                    onStopBluetoothScan = ::stopBluetoothScan,
                    onRequestBluetoothPermissions = ::requestBluetoothPermissions,
                    onOpenBluetoothSettings = ::openBluetoothSettings,
                    onOpenLocationSettings = ::openLocationSettings,
                    onDisconnectBluetoothDevice = ::disconnectBluetoothDevice,
                    onConnectBluetoothDevice = ::connectBluetoothDevice,
                    onProvisionWifi = ::provisionDeviceWifi,
                    onSetConnectivityMode = ::setConnectivityMode,
                    onSaveConnectivityEndpoint = ::saveConnectivityEndpoint,
                    onOpenSkill = ::openSkill,
                    onInstallSkill = ::installSkill,
                    onUninstallSkill = ::uninstallSkill,
                    onToggleSkillEnabled = ::toggleSkillEnabled,
                    onSelectSkillCategory = ::selectSkillCategory,
                    onSearchSkills = ::searchSkills,
                    onOpenSkillSettings = ::openSkillSettings,
                    onShareSkill = ::shareSkill,
                    onRefreshSkills = ::refreshSkills,
                    onApprove = ::approveChatAction,
                    onReject = ::rejectChatAction,
                    onOpenApprovalDetail = ::openApprovalDetail,
                    onNavigateToChat = ::navigateToChat,
                    onNavigateToDevice = ::navigateToDevice,
                    onNavigateToSkills = ::navigateToSkills,
                    onSelectShellRoute = ::selectShellRoute,
                    onOpenLegalDocument = ::openLegalDocument,
                    onCopyText = ::copyTextToClipboard,
                    onNavigateBack = ::navigateBack,
                    onShowMessage = ::showToastMessage,
                    onOpenFeedback = ::openFeedback,
                    onOpenAbout = ::openAbout,
                    onOpenPrivacyPolicy = ::openPrivacyPolicy,
                    onOpenUserAgreement = ::openUserAgreement,
                    onOpenHelp = ::openHelp,
                    onCheckForUpdate = ::checkForUpdate,
                    isSettingsVisible = isSettingsScreenVisible,
                    settingsState = settingsScreenState,
                    onCloseSettings = {
                        settingsState.close()
                    },
                    onToggleSettingsBalanceExpanded = {
                        settingsState.toggleBalanceExpanded()
                    },
                    onRefreshSettingsBalance = {
                        session?.let { currentSession ->
                            settingsState.refreshBalance(currentSession)
                        }
                    },
                    onRefreshSettingsModelUsage = {
                        settingsState.loadModelUsageRecords(session)
                    },
                    onToggleSettingsPhoneVisibility = {
                        settingsState.togglePhoneRevealed()
                    },
                    onToggleSettingsAccountList = {
                        settingsState.toggleAccountList()
                    },
                    onClearSettingsAccountClosureMessage = {
                        settingsState.clearAccountClosureMessage()
                    },
                    onRequestSettingsAccountClosureCode = { phone, areaCode, onCodeSent ->
                        settingsState.sendAccountClosureCode(
                            currentSession = session,
                            phone = phone,
                            areaCode = areaCode,
                            onCodeSent = onCodeSent
                        )
                    },
                    onSubmitSettingsAccountClosure = { phone, areaCode, code ->
                        settingsState.submitAccountClosure(
                            currentSession = session,
                            phone = phone,
                            areaCode = areaCode,
                            code = code,
                            onAlreadyClosed = ::handleAccountClosureSignedOut,
                            onCompleted = ::bumpAppRenderVersion
                        )
                    },
                    onCancelSettingsAccountClosure = {
                        settingsState.cancelAccountClosure(
                            currentSession = session,
                            onAlreadyActive = ::handleAccountClosureSignedOut,
                            onCompleted = ::bumpAppRenderVersion
                        )
                    },
                    onRefreshSettingsAccountStatus = {
                        settingsState.refreshAccountStatus(
                            currentSession = session,
                            onAlreadyClosed = ::handleAccountClosureSignedOut,
                            onCompleted = ::bumpAppRenderVersion
                        )
                    },
                    onOpenArchivedThread = ::openArchivedThread,
                    onRestoreArchivedThread = ::restoreArchivedThread,
                    onDeleteArchivedThread = ::deleteArchivedThread,
                    onUpdatePersonalizationSetting = ::updatePersonalizationSetting,
                    onSwitchSettingsAccount = ::switchToSavedAccount,
                    onRemoveSettingsAccount = ::removeSavedAccount,
                    onShowSettingsLogoutConfirm = {
                        settingsState.showLogoutConfirmation()
                    },
                    onDismissSettingsLogoutConfirm = {
                        settingsState.hideLogoutConfirmation()
                    },
                    onConfirmSettingsLogout = {
                        settingsState.close()
                        signOut()
                    },
                    onSelectAppearancePreference = ::applyAppearancePreference,
                    onSelectAppLogoChoice = ::applyAppLogoChoice,
                    onClearLocalCache = ::clearLocalCache,
                    onSubmitFeedback = ::submitFeedback,
                    onUpdateProfile = ::updateProfile,
                    onSelectAppTextSizePreference = ::applyAppTextSizePreference,
                    onAddSettingsAccount = ::openAddAccountAuth,
                    darkThemeOverride = appearancePreference.toDarkThemeOverride(),
                    textScale = appTextSizePreference.scaleFactor,
                    isRechargeVisible = rechargeScreenVisible,
                    rechargeState = rechargeScreenState,
                    onRefreshRecharge = ::refreshRecharge,
                    onCloseRecharge = {
                        rechargeState.close()
                    },
                    onSelectRechargePreset = {
                        rechargeState.selectPreset(it)
                    },
                    onSelectRechargePaymentMethod = {
                        rechargeState.selectPaymentMethod(it)
                    },
                    onSubmitRecharge = {
                        rechargeState.submitOrder(session, this@MainActivity)
                    },
                )
    }
}
