package run.lucy.app

import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import android.widget.Toast
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Settings handlers of MainActivity: the settings overlay, appearance, launcher logo, text size,
// reply style, local chat cache, feedback, and saved-account switching and sign-out.

internal fun MainActivity.openSettingsFromShell() {
    // A signed-out shell has nothing to show; open() ignores a null session.
    settingsState.open(session)
}

internal fun MainActivity.selectAppearancePreference(preference: AppAppearancePreference) {
    sessionStore.saveAppearancePreference(preference)
    appearancePreference = preference
}

internal fun MainActivity.selectAppLogoChoice(
    choice: AppLogoChoice,
    onMessage: (String, Boolean) -> Unit,
) {
    if (choice == appLogoChoice) {
        onMessage("当前已是「${choice.title}」图标。", false)
        return
    }
    // The launcher alias is switched first; the choice is stored only once the system took it.
    runCatching { applyLauncherIconChoice(this, choice) }
        .onSuccess {
            sessionStore.saveAppLogoChoice(choice)
            appLogoChoice = choice
            onMessage("应用图标已切换为「${choice.title}」，桌面图标可能需要片刻才会更新。", false)
        }
        .onFailure {
            onMessage("应用图标切换失败，请稍后重试。", true)
        }
}

internal fun MainActivity.selectAppTextSizePreference(preference: AppTextSizePreference) {
    sessionStore.saveAppTextSizePreference(preference)
    appTextSizePreference = preference
}

internal fun MainActivity.selectChatMarkdownRenderStyle(style: ChatMarkdownRenderStyle) {
    sessionStore.saveChatMarkdownRenderStyle(style)
    chatMarkdownRenderStyle = style
}

/**
 * Size of the current scope's conversation cache as the settings row shows it.
 */
internal fun MainActivity.formattedLocalCacheSize(): String {
    val chatCacheBytes = runCatching { currentChatThreadCacheStore().cachedDataSizeBytes() }.getOrDefault(0L)
    val bytes = chatCacheBytes + localChatViewerCacheDirectories().sumOf { it.directorySizeBytes() }
    return formattedMediaAssetSize(bytes)
}

internal fun MainActivity.clearLocalChatCache() {
    // Running replies would write into the threads that are about to go away.
    cancelSendJobs()
    reduceChat(ChatAction.ResetLocalChat)
    runCatching { currentChatThreadCacheStore().clearThreads() }
    localChatViewerCacheDirectories().forEach { runCatching { it.deleteRecursively() } }
    chatImageAttachmentPreviews = emptyMap()
    activeChatImageAttachmentPreview = null
    lastPersistedChatRevision = chatUiState.persistenceRevision
    Toast.makeText(this, "已清理本地对话缓存。", Toast.LENGTH_SHORT).show()
    render()
}

private fun MainActivity.localChatViewerCacheDirectories(): List<File> =
    listOf(
        CHAT_IMAGE_PREVIEW_CACHE_DIR,
        CHAT_AUDIO_VIEWER_CACHE_DIR,
        CHAT_DOCUMENT_VIEWER_CACHE_DIR,
    ).map { File(cacheDir, it) }

internal fun File.directorySizeBytes(): Long =
    if (exists()) walkTopDown().filter { it.isFile }.sumOf { it.length() } else 0L

/**
 * Reads the picked images into feedback drafts. The page passes its image limit as the count and
 * replaces its selection with the drafts it gets back, so at most that many (and never more than
 * [MainActivity.MAX_FEEDBACK_IMAGE_COUNT]) are kept.
 */
internal fun MainActivity.prepareFeedbackImagesFromSettings(
    uris: List<Uri>,
    existingCount: Int,
    onBusy: (Boolean) -> Unit,
    onMessage: (String, Boolean) -> Unit,
    onReady: (List<FeedbackImageDraft>) -> Unit,
) {
    if (uris.isEmpty()) return
    val limit = existingCount.coerceIn(0, MainActivity.MAX_FEEDBACK_IMAGE_COUNT)
    onBusy(true)
    activityScope.launch {
        try {
            val drafts = withContext(Dispatchers.IO) {
                uris.take(limit).map { uri -> readFeedbackImageDraft(uri) }
            }
            onReady(drafts)
            if (uris.size > limit) {
                onMessage("最多添加 $limit 张图片，已保留前 $limit 张。", false)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            onMessage(error.message?.takeIf { it.isLucyProductFacingError() } ?: "图片读取失败，请重新选择。", false)
        } finally {
            onBusy(false)
        }
    }
}

private fun MainActivity.readFeedbackImageDraft(uri: Uri): FeedbackImageDraft {
    val mimeType = contentResolver.getType(uri)?.lowercase(Locale.ROOT)
        ?: "image/*"
    if (!mimeType.startsWith("image/")) {
        throw IllegalArgumentException("只能添加图片作为反馈附件。")
    }
    val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: throw IllegalStateException("图片读取失败，请重新选择。")
    val displayName = runCatching {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }.getOrNull()?.trim()?.takeIf { it.isNotEmpty() }
        ?: uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
        ?: "feedback-image"
    return FeedbackImageDraft(
        id = UUID.randomUUID().toString(),
        fileName = displayName,
        mimeType = mimeType,
        base64Data = Base64.encodeToString(bytes, Base64.NO_WRAP),
        byteSize = bytes.size,
    )
}

/**
 * Sends the feedback report. The feedback page reads the three callbacks as: the result (true once
 * the report is stored, which clears the form), a notice with its truncation flag, and a draft
 * error for input that cannot be sent.
 */
internal fun MainActivity.submitFeedbackFromSettings(
    text: String,
    images: List<FeedbackImageDraft>,
    onResult: (Boolean) -> Unit,
    onMessage: (String, Boolean) -> Unit,
    onDraftError: (String) -> Unit,
) {
    val userText = text.trim()
    if (userText.isEmpty() && images.isEmpty()) {
        onDraftError("请填写问题描述或添加图片。")
        return
    }
    val sessionFile = FeedbackSessionFile(
        reportId = UUID.randomUUID().toString(),
        source = "android_settings",
        accountId = session?.profile?.userId.orEmpty(),
        installId = requesterInstallId(),
        appVersion = BuildConfig.VERSION_NAME,
        createdAtMilliseconds = System.currentTimeMillis(),
        userText = userText,
        images = images.take(MainActivity.MAX_FEEDBACK_IMAGE_COUNT),
        includeConversationContext = false,
        conversationContext = null,
    )
    activityScope.launch {
        try {
            LucyFeedbackClient(BuildConfig.FEEDBACK_BASE_URL).submit(sessionFile)
            onResult(true)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            onMessage(error.userFacingFeedbackError(), false)
        }
    }
}

internal fun MainActivity.switchCephalonAccountFromSettings(accountId: String) {
    val target = sessionStore.loadSavedCephalonAccounts().firstOrNull { it.id == accountId }
    if (target == null) {
        Toast.makeText(this, "没有找到这个已保存的账号。", Toast.LENGTH_SHORT).show()
        return
    }
    if (target.isCurrent) return
    // completeAuthentication keeps the current account among the saved ones and resets the
    // runtime when the user changes.
    completeAuthentication(target.session)
}

internal fun MainActivity.switchCephalonAccountFromAuth(
    accountId: String,
    onEnabled: (Boolean) -> Unit,
    onMessage: (String, Boolean) -> Unit,
) {
    val target = sessionStore.loadSavedCephalonAccounts().firstOrNull { it.id == accountId }
    if (target == null) {
        onMessage("没有找到这个已保存的账号，请重新登录。", true)
        return
    }
    onEnabled(true)
    onMessage("正在切换账号", false)
    completeAuthentication(target.session)
    onEnabled(false)
}

internal fun MainActivity.logoutAndSwitchCephalonAccountFromSettings(accountId: String) {
    val current = session ?: return
    val target = sessionStore.loadSavedCephalonAccounts().firstOrNull { it.id == accountId && !it.isCurrent }
    if (target == null) {
        Toast.makeText(this, "没有找到这个已保存的账号。", Toast.LENGTH_SHORT).show()
        return
    }
    // The device selection belongs to the account being left, so it is kept before the switch.
    persistCurrentDeviceSelectionForSession(current)
    if (!sessionStore.removeCurrentCephalonAccount(sessionStore.cephalonSessionKey(current), target.id)) {
        Toast.makeText(this, "退出当前账号失败，请稍后重试。", Toast.LENGTH_SHORT).show()
        return
    }
    completeAuthentication(target.session)
}

internal fun MainActivity.logoutSavedCephalonAccountFromSettings(accountId: String) {
    val currentId = session?.let(sessionStore::cephalonSessionKey)
    if (accountId == currentId) {
        signOut()
        return
    }
    if (sessionStore.removeCephalonAccount(accountId)) {
        Toast.makeText(this, "已退出该账号。", Toast.LENGTH_SHORT).show()
    }
    render()
}

/**
 * Stores the profile that an account-closure request, its cancellation or a status refresh
 * returned, if it still belongs to the signed-in account.
 */
internal fun MainActivity.saveCephalonSessionProfileFromSettings(updatedSession: CephalonSession) {
    val current = session ?: return
    if (sessionStore.cephalonSessionKey(current) != sessionStore.cephalonSessionKey(updatedSession)) return
    sessionStore.save(updatedSession)
    session = updatedSession
    render()
}

internal fun MainActivity.handleClosedCephalonAccountFromSettings() {
    transitionToAuthGate(removeCurrentSavedAccount = true)
    loginInitialStatus = CephalonAccountClosedException().userFacingAccountError() to true
    render()
}
