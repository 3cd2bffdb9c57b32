/*
 * Handles chat attachments on MainActivity: image thumbnails and a full-screen image viewer, audio
 * playback through one shared MediaPlayer, and documents handed to an external app through a
 * FileProvider URI. Each kind tries local sources first (a local preview path, a local file,
 * inline base64) and otherwise downloads the edge_media asset on activityScope through
 * currentMediaDataPlaneClient into its own folder under cacheDir. Per-attachment state lives in
 * activity maps keyed by cache keys and is replaced with a new map on every update, never mutated
 * in place. Errors for which shouldExpireCephalonSession is true expire the account session and
 * record no per-attachment error.
 */
package run.lucy.app

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import run.lucy.app.ui.chat.ChatAudioAttachmentPlaybackState
import run.lucy.app.ui.chat.ChatDocumentAttachmentOpenState
import run.lucy.app.ui.chat.ChatImageAttachmentPreviewState
import run.lucy.app.ui.chat.ChatImageAttachmentViewerState
import run.lucy.app.ui.chat.chatDocumentOpenCacheKey

/**
 * Fills the thumbnail entry for an image without opening the viewer. It tries, in order, a path
 * already cached in the map, attachment.localPreviewPath, inline bytes, and then an edge_media
 * download. It returns early while a load is running, once bytes exist, or after a non-retryable
 * error, so repeated calls for the same key do not restart downloads.
 */
internal fun MainActivity.loadChatImageAttachmentPreviewFromShell(attachment: HermesChatAttachment) {
    if (!isChatImageAttachment(attachment)) return
    val key = chatImagePreviewCacheKey(attachment)
    val assetId = edgeMediaAssetIdOrNull(attachment)
    val current = chatImageAttachmentPreviews[key]
    if (current?.loading == true) return
    // && binds tighter than ||, so this reads as bytes != null || (error != null && !retryable). A
    // retryable error falls through and is tried again. An entry that has only a localPath does
    // not return here; the path is checked again below.
    if (current?.bytes != null || current?.error != null && !current.retryable) return
    // The cached path is decoded again because the file may have been deleted or damaged since it
    // was cached. A path that fails this check falls through to the remaining sources.
    val cachedPath = current?.localPath?.takeIf { isUsableChatImagePreviewPath(it) }
    if (cachedPath != null) {
        upsertChatImagePreview(key, ChatImageAttachmentPreviewState(key = key, localPath = cachedPath))
        // rememberChatImageAttachmentPreviewPath writes the path into chat state through
        // reduceChat, so it later comes back as attachment.localPreviewPath.
        rememberChatImageAttachmentPreviewPath(key, cachedPath)
        return
    }
    val localAttachmentPath = attachment.localPreviewPath?.takeIf { isUsableChatImagePreviewPath(it) }
    if (localAttachmentPath != null) {
        upsertChatImagePreview(key, ChatImageAttachmentPreviewState(key = key, localPath = localAttachmentPath))
        rememberChatImageAttachmentPreviewPath(key, localAttachmentPath)
        return
    }
    // Inline bytes are kept only in the map. There is no file, so no path is remembered.
    val inlineBytes = attachment.inlineImageBytesOrNull()
    if (inlineBytes != null) {
        upsertChatImagePreview(key, ChatImageAttachmentPreviewState(key = key, bytes = inlineBytes))
        return
    }
    // With no asset id there is nothing to download, so the missing-locator message is recorded
    // and no retryable flag is set here.
    if (assetId == null) {
        upsertChatImagePreview(
            key,
            ChatImageAttachmentPreviewState(
                key = key,
                error = "图片附件缺少可读取的 edge_media locator。",
            ),
        )
        return
    }
    // The entry is marked as loading before the coroutine starts, so the guard at the top drops
    // any other call for this key while the download runs.
    upsertChatImagePreview(key, ChatImageAttachmentPreviewState(key = key, loading = true))
    activityScope.launch {
        runCatching {
            val path = downloadChatImageEdgeMediaAttachment(attachment)
            // A download can finish and still return content that is not an image. The decode
            // check turns that into a failure, so a bad file is never stored as a preview path.
            if (!isDecodableChatImagePreviewFile(File(path))) {
                throw HermesTransportUnavailableException("图片附件缓存无法解码，请确认设备端返回的是图片文件。")
            }
            upsertChatImagePreview(key, ChatImageAttachmentPreviewState(key = key, localPath = path))
            rememberChatImageAttachmentPreviewPath(key, path)
        }.onFailure { error ->
            if (error.shouldExpireCephalonSession()) {
                expireAccountSession(error = error)
                return@launch
            }
            val message = error.userFacingDeviceMediaError()
            upsertChatImagePreview(
                key,
                ChatImageAttachmentPreviewState(key = key, error = message, retryable = isRetryableChatImagePreviewError(message)),
            )
        }
    }
}

/**
 * Opens the full-screen viewer. The order differs from the thumbnail loader: localPreviewPath,
 * then inline bytes, then the path cached in the map. The loading flag and any recorded error are
 * not consulted, so with no usable source this always starts a new download.
 */
internal fun MainActivity.openChatImageAttachmentPreviewFromShell(attachment: HermesChatAttachment) {
    if (!isChatImageAttachment(attachment)) return
    val key = chatImagePreviewCacheKey(attachment)
    val displayName = displayAttachmentName(attachment.name)
    val detail = chatImageAttachmentDetail(attachment)
    // Sets the viewer and writes the same source into the thumbnail map, so the thumbnail and the
    // viewer show the same image.
    fun showReady(path: String? = null, bytes: ByteArray? = null) {
        activeChatImageAttachmentPreview = ChatImageAttachmentViewerState(
            key = key,
            title = displayName,
            detail = detail,
            loading = false,
            localPath = path,
            bytes = bytes,
            error = null,
        )
        upsertChatImagePreview(key, ChatImageAttachmentPreviewState(key = key, localPath = path, bytes = bytes))
    }
    val localAttachmentPath = attachment.localPreviewPath?.takeIf { isUsableChatImagePreviewPath(it) }
    if (localAttachmentPath != null) {
        showReady(path = localAttachmentPath)
        rememberChatImageAttachmentPreviewPath(key, localAttachmentPath)
        return
    }
    val inlineBytes = attachment.inlineImageBytesOrNull()
    if (inlineBytes != null) {
        showReady(bytes = inlineBytes)
        return
    }
    val cached = chatImageAttachmentPreviews[key]?.localPath?.takeIf { isUsableChatImagePreviewPath(it) }
    if (cached != null) {
        showReady(path = cached)
        rememberChatImageAttachmentPreviewPath(key, cached)
        return
    }
    // With no asset id, the error is shown in the viewer and also stored in the map, so the
    // thumbnail shows it too.
    if (edgeMediaAssetIdOrNull(attachment) == null) {
        val message = "Android 对话图片预览仅支持 inline 或 edge_media 图片附件。"
        activeChatImageAttachmentPreview = ChatImageAttachmentViewerState(
            key = key,
            title = displayName,
            detail = detail,
            loading = false,
            error = message,
        )
        upsertChatImagePreview(key, ChatImageAttachmentPreviewState(key = key, error = message))
        return
    }
    // The viewer opens at once in its loading state, before the download finishes.
    activeChatImageAttachmentPreview = ChatImageAttachmentViewerState(
        key = key,
        title = displayName,
        detail = detail,
        loading = true,
    )
    upsertChatImagePreview(key, ChatImageAttachmentPreviewState(key = key, loading = true))
    activityScope.launch {
        runCatching {
            val path = downloadChatImageEdgeMediaAttachment(attachment)
            if (!isDecodableChatImagePreviewFile(File(path))) {
                throw HermesTransportUnavailableException("图片附件缓存无法解码，请确认设备端返回的是图片文件。")
            }
            // While the download ran, the user may have closed the viewer or opened another image.
            // Only a viewer still showing this key is updated. The cache map is updated either
            // way.
            if (activeChatImageAttachmentPreview?.key == key) {
                activeChatImageAttachmentPreview = ChatImageAttachmentViewerState(
                    key = key,
                    title = displayName,
                    detail = detail,
                    loading = false,
                    localPath = path,
                )
            }
            upsertChatImagePreview(key, ChatImageAttachmentPreviewState(key = key, localPath = path))
            rememberChatImageAttachmentPreviewPath(key, path)
        }.onFailure { error ->
            if (error.shouldExpireCephalonSession()) {
                expireAccountSession(error = error)
                return@launch
            }
            val message = error.userFacingDeviceMediaError()
            if (activeChatImageAttachmentPreview?.key == key) {
                activeChatImageAttachmentPreview = ChatImageAttachmentViewerState(
                    key = key,
                    title = displayName,
                    detail = detail,
                    loading = false,
                    error = message,
                )
            }
            upsertChatImagePreview(
                key,
                ChatImageAttachmentPreviewState(key = key, error = message, retryable = isRetryableChatImagePreviewError(message)),
            )
        }
    }
}

/**
 * Only hides the viewer. The cached entry and any download still running are left in place.
 */
internal fun MainActivity.closeChatImageAttachmentPreviewFromShell() {
    activeChatImageAttachmentPreview = null
}

/**
 * If this attachment already owns the prepared player, a tap toggles play and pause. Otherwise the
 * current player is stopped, and the audio is downloaded and then played. Only edge_media audio is
 * supported.
 */
internal fun MainActivity.openChatAudioAttachmentFromShell(attachment: HermesChatAttachment) {
    if (!isPlayableChatAudioAttachment(attachment)) return
    val key = chatAudioPlaybackCacheKey(attachment)
    if (edgeMediaAssetIdOrNull(attachment) == null) {
        upsertChatAudioPlaybackState(
            key,
            ChatAudioAttachmentPlaybackState(key = key, error = "音频附件缺少可读取的 edge_media locator。"),
        )
        return
    }
    // chatAudioPlayer and chatAudioPlayerKey are set together in startChatAudioPlayback and
    // cleared together in stopChatAudioPlayback.
    if (chatAudioPlayerKey == key && chatAudioPlayer != null) {
        togglePreparedChatAudioPlayer(key)
        return
    }
    // resetState = false keeps the previous attachment's position and progress and only clears its
    // loading and playing flags.
    stopChatAudioPlayback(resetState = false)
    upsertChatAudioPlaybackState(
        key,
        currentChatAudioPlaybackState(key).copy(loading = true, playing = false, progress = 0f, error = null),
    )
    activityScope.launch {
        runCatching {
            val file = downloadChatAudioEdgeMediaAttachment(attachment)
            startChatAudioPlayback(key, file)
        }.onFailure { error ->
            if (error.shouldExpireCephalonSession()) {
                expireAccountSession(error = error)
                return@launch
            }
            // The whole state is replaced, so any stored position, duration and progress return to
            // their defaults together with the new error.
            upsertChatAudioPlaybackState(
                key,
                ChatAudioAttachmentPlaybackState(key = key, error = error.userFacingDeviceMediaError()),
            )
        }
    }
}

/**
 * Handles any attachment that is neither an image nor playable audio. Progress is reported while
 * the file is prepared. After the external viewer launches, the entry goes back to idle, and a
 * separate coroutine clears the status after a delay.
 */
internal fun MainActivity.openChatDocumentAttachmentFromShell(attachment: HermesChatAttachment) {
    if (isChatImageAttachment(attachment) || isPlayableChatAudioAttachment(attachment)) return
    val key = chatDocumentOpenCacheKey(attachment)
    // Ignores repeated taps while this document is still being prepared.
    if (chatDocumentOpenStates[key]?.loading == true) return
    val displayName = displayAttachmentName(attachment.name)
    updateChatDocumentOpenState(key, ChatDocumentAttachmentOpenState(key = key, loading = true, progress = 0f))
    setComposerStatus("正在准备预览：$displayName")
    activityScope.launch {
        runCatching {
            val file = prepareChatDocumentAttachmentForSystemViewer(
                attachment = attachment,
                onProgress = { progress ->
                    updateChatDocumentPreparingStatus(key, displayName, progress)
                },
            )
            launchChatDocumentSystemViewer(file, attachment)
            updateChatDocumentOpenState(key, ChatDocumentAttachmentOpenState(key = key))
            setComposerStatus("已打开预览：$displayName")
            // Launched as its own coroutine, so the delayed clear runs on its own after this block
            // has finished.
            activityScope.launch {
                clearChatDocumentOpenStatusAfterDelay(key, displayName)
            }
        }.onFailure { error ->
            when {
                error is ActivityNotFoundException -> {
                    val message = "系统没有可打开此附件的应用。"
                    updateChatDocumentOpenState(key, ChatDocumentAttachmentOpenState(key = key, error = message))
                    showComposerError(message)
                }
                // runCatching also catches CancellationException. It is rethrown after the stopped
                // state is written, so coroutine cancellation still propagates.
                error is CancellationException -> {
                    updateChatDocumentOpenState(key, ChatDocumentAttachmentOpenState(key = key, error = "已停止打开。"))
                    throw error
                }
                error.shouldExpireCephalonSession() -> {
                    expireAccountSession(error = error)
                    return@launch
                }
                else -> {
                    val message = error.userFacingDeviceMediaError()
                    updateChatDocumentOpenState(key, ChatDocumentAttachmentOpenState(key = key, error = message))
                    showComposerError(message)
                }
            }
        }
    }
}

/**
 * Produces a file in the lucy-chat-document-viewer cache for an external app. Sources, in order:
 * localPreviewPath (used only if it is a non-empty file, otherwise skipped), a local_file locator,
 * inline base64, and an edge_media download. Local sources are copied, so the viewer always
 * receives a copy inside cacheDir whose name and extension come from chatDocumentViewerCacheFile.
 */
internal suspend fun MainActivity.prepareChatDocumentAttachmentForSystemViewer(
    attachment: HermesChatAttachment,
    onProgress: suspend (Float) -> Unit,
): File {
    val localPreviewPath = attachment.localPreviewPath
    if (localPreviewPath != null) {
        val localFile = File(localPreviewPath)
        if (localFile.isFile && localFile.length() > 0L) {
            return withContext(Dispatchers.IO) {
                copyChatDocumentToViewerCache(
                    source = localFile,
                    attachment = attachment,
                    displayNameOverride = attachment.name,
                    mimeTypeOverride = attachment.mimeType,
                )
            }
        }
    }

    val locator = attachment.locator
    val localFilePath = locator?.takeIf { it.kind.equals("local_file", ignoreCase = true) }
        ?.let { localFilePathFromChatLocator(it) }
    if (!localFilePath.isNullOrBlank()) {
        val localFile = File(localFilePath)
        // A local_file locator does not fall through. Unlike localPreviewPath, a missing or empty
        // file is an error here, and inline or edge_media sources are not tried.
        if (!localFile.isFile || localFile.length() <= 0L) {
            throw HermesTransportUnavailableException("附件本地文件不可用，无法打开预览。")
        }
        return withContext(Dispatchers.IO) {
            copyChatDocumentToViewerCache(
                source = localFile,
                attachment = attachment,
                displayNameOverride = attachment.name,
                mimeTypeOverride = attachment.mimeType ?: locator?.mimeType,
            )
        }
    }

    val inlineBytes = locator?.takeIf { it.kind.equals("inline", ignoreCase = true) }?.inlineBase64?.trim()
    if (!inlineBytes.isNullOrBlank()) {
        // Base64.decode throws IllegalArgumentException on malformed input. runCatching turns that
        // into null, which becomes a transport error. Decoded data that is empty is rejected
        // separately.
        val bytes = runCatching { Base64.decode(inlineBytes, Base64.DEFAULT) }.getOrNull()
            ?: throw HermesTransportUnavailableException("附件内联数据无法解码，无法打开预览。")
        if (bytes.isEmpty()) throw HermesTransportUnavailableException("附件为空，无法打开预览。")
        return withContext(Dispatchers.IO) {
            writeChatDocumentBytesToViewerCache(
                bytes = bytes,
                attachment = attachment,
                displayNameOverride = attachment.name,
                mimeTypeOverride = attachment.mimeType ?: locator?.mimeType,
            )
        }
    }

    // Throws if there is no asset id, no claimed device, or the runtime bootstrap is not ready.
    val edgeMediaAccess = chatAttachmentEdgeMediaAccess(attachment, "附件缺少 edge_media 资产标识。")
    // This name comes from the attachment's own metadata. The download may report a different
    // display name or MIME type, and chatDocumentViewerPreparedFile then renames the file to
    // match.
    val destination = chatDocumentViewerCacheFile(
        assetId = edgeMediaAccess.assetId,
        displayName = attachment.name,
        mimeType = attachment.mimeType ?: attachment.locator?.mimeType,
    )
    // Chunks are 512 * 1024 = 524,288 bytes. onProgress is passed through unchanged, so the
    // caller's status update receives the client's Float progress.
    val downloaded = currentMediaDataPlaneClient().downloadAssetToFileUntilEof(
        intent = edgeMediaAccess.intent,
        relayUrls = edgeMediaAccess.relayUrls,
        accountId = edgeMediaAccess.accountId,
        deviceId = edgeMediaAccess.deviceId,
        assetId = edgeMediaAccess.assetId,
        expectedSizeBytes = edgeMediaSizeBytesOrNull(attachment),
        outputFile = destination,
        chunkSizeBytes = 512 * 1024L,
        onProgress = onProgress,
    )
    return withContext(Dispatchers.IO) {
        chatDocumentViewerPreparedFile(downloaded, attachment)
    }
}

/**
 * A new map is built instead of editing the old one, and refreshComposeChrome then redraws the UI.
 */
internal fun MainActivity.updateChatDocumentOpenState(key: String, state: ChatDocumentAttachmentOpenState) {
    chatDocumentOpenStates = chatDocumentOpenStates + (key to state)
    refreshComposeChrome()
}

internal fun MainActivity.localFilePathFromChatLocator(locator: MediaLocator): String? {
    val raw = locator.path?.trim()?.takeIf { it.isNotBlank() }
        ?: locator.url?.trim()?.takeIf { it.isNotBlank() }
        ?: return null
    if (raw.startsWith("file://", ignoreCase = true)) return runCatching { Uri.parse(raw).path }.getOrNull()
    return raw
}

/**
 * The cache id prefers the edge_media asset id and otherwise uses the attachment id. The same
 * attachment therefore maps to the same file, and overwrite = true replaces the old copy.
 */
internal fun MainActivity.copyChatDocumentToViewerCache(
    source: File,
    attachment: HermesChatAttachment,
    displayNameOverride: String?,
    mimeTypeOverride: String?,
): File {
    val cacheId = edgeMediaAssetIdOrNull(attachment) ?: attachment.id
    val destination = chatDocumentViewerCacheFile(
        assetId = cacheId,
        displayName = displayNameOverride ?: attachment.name,
        mimeType = mimeTypeOverride,
    )
    destination.parentFile?.mkdirs()
    source.copyTo(destination, overwrite = true)
    return destination
}

internal fun MainActivity.writeChatDocumentBytesToViewerCache(
    bytes: ByteArray,
    attachment: HermesChatAttachment,
    displayNameOverride: String?,
    mimeTypeOverride: String?,
): File {
    val cacheId = edgeMediaAssetIdOrNull(attachment) ?: attachment.id
    // A MIME type detected from the bytes takes precedence over the declared one. The copy path,
    // by contrast, uses mimeTypeOverride directly.
    val inferredMimeType = inferredAttachmentMimeTypeFromBytes(bytes) ?: mimeTypeOverride
    val destination = chatDocumentViewerCacheFile(
        assetId = cacheId,
        displayName = displayNameOverride ?: attachment.name,
        mimeType = inferredMimeType,
    )
    destination.parentFile?.mkdirs()
    destination.writeBytes(bytes)
    return destination
}

/**
 * Builds "<asset>-<name><ext>" in the viewer cache. The asset part is capped at 48 characters, and
 * the name at 96 minus the extension length, but never below 16. With the extension ".pdf" the
 * name keeps up to 92 characters.
 */
internal fun MainActivity.chatDocumentViewerCacheFile(assetId: String, displayName: String, mimeType: String?): File {
    val dir = File(cacheDir, "lucy-chat-document-viewer").also { it.mkdirs() }
    val safeAssetId = assetId.sanitizeAttachmentDisplayName().take(48)
    val displayLabel = displayAttachmentName(displayName)
    val safeName = displayLabel.sanitizeAttachmentDisplayName()
    // Prefer the extension implied by the MIME type, then the one in the display name.
    val extension = (
        deviceMediaPreviewExtensionForMimeType(attachmentMimeTypeOrKnownExtension(mimeType.orEmpty(), displayLabel))
            ?: attachmentFileExtension(displayLabel).takeIf { it.isNotBlank() }
        )
        ?.let { ".$it" }
        .orEmpty()
    // Removes a matching extension, ignoring case, so a sanitized name such as report.PDF with the
    // extension .pdf becomes report and then report.pdf instead of report.PDF.pdf.
    val nameWithoutExtension = if (extension.isNotBlank() && safeName.endsWith(extension, ignoreCase = true)) {
        safeName.dropLast(extension.length)
    } else {
        safeName
    }.take((96 - extension.length).coerceAtLeast(16)).trimEnd('.', '_', '-')
        .takeIf { value -> value.any { it.isLetterOrDigit() } }
        ?: "attachment"
    return File(dir, "$safeAssetId-$nameWithoutExtension$extension")
}

/**
 * Moves the downloaded file to the name derived from the metadata the server reported, falling
 * back to the attachment's metadata. If the path is already the same, the file is returned as-is.
 */
internal fun MainActivity.chatDocumentViewerPreparedFile(downloaded: EdgeMediaDownloadedFile, attachment: HermesChatAttachment): File {
    val resolvedName = downloaded.displayName?.takeIf { it.isNotBlank() } ?: attachment.name
    val resolvedMimeType = downloaded.mimeType?.takeIf { it.isNotBlank() } ?: attachment.mimeType ?: attachment.locator?.mimeType
    val cacheId = edgeMediaAssetIdOrNull(attachment) ?: attachment.id
    val destination = chatDocumentViewerCacheFile(
        assetId = cacheId,
        displayName = resolvedName,
        mimeType = resolvedMimeType,
    )
    if (destination.absolutePath == downloaded.file.absolutePath) return downloaded.file
    // Any stale file at the target is deleted first, because File.renameTo does not reliably
    // replace an existing file.
    if (destination.exists() && !destination.delete()) {
        throw IOException("设备媒体缓存写入失败，请释放空间后重试。")
    }
    // renameTo can fail, for example across filesystems. In that case the file is copied and the
    // source deleted, with deleteOnExit as a last resort.
    if (!downloaded.file.renameTo(destination)) {
        downloaded.file.copyTo(destination, overwrite = true)
        if (!downloaded.file.delete()) downloaded.file.deleteOnExit()
    }
    return destination
}

internal fun MainActivity.launchChatDocumentSystemViewer(file: File, attachment: HermesChatAttachment) {
    val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
    val displayName = file.name.ifBlank { displayAttachmentName(attachment.name) }
    val mimeType = attachmentMimeTypeOrKnownExtension(attachment.mimeType ?: attachment.locator?.mimeType ?: "", displayName)
    val viewerIntent = chatDocumentSystemViewerIntent(uri, displayName, mimeType)
    try {
        startActivity(viewerIntent)
    } catch (error: ActivityNotFoundException) {
        if (mimeType == "*/*") throw error
        startActivity(chatDocumentSystemViewerIntent(uri, displayName, "*/*"))
    }
}

/**
 * FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI. The URI is also put
 * in clipData, labelled with the display name.
 */
internal fun MainActivity.chatDocumentSystemViewerIntent(uri: Uri, displayName: String, mimeType: String): Intent {
    return Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, mimeType)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        clipData = ClipData.newUri(contentResolver, displayName, uri)
    }
}

/**
 * If the map has no entry, a default state for the key is returned. Nothing is stored until an
 * upsert.
 */
internal fun MainActivity.currentChatAudioPlaybackState(key: String): ChatAudioAttachmentPlaybackState {
    return chatAudioPlaybackStates[key] ?: ChatAudioAttachmentPlaybackState(key = key)
}

internal fun MainActivity.upsertChatAudioPlaybackState(key: String, state: ChatAudioAttachmentPlaybackState) {
    chatAudioPlaybackStates = chatAudioPlaybackStates + (key to state)
    refreshComposeChrome()
}

/**
 * On pause, polling stops before the final progress is written. On resume, progress is written
 * first and then polling restarts.
 */
internal fun MainActivity.togglePreparedChatAudioPlayer(key: String) {
    val player = chatAudioPlayer ?: return
    if (player.isPlaying) {
        player.pause()
        stopChatAudioProgressUpdates()
        updateChatAudioPlaybackProgress(key, playing = false)
    } else {
        player.start()
        updateChatAudioPlaybackProgress(key, playing = true)
        startChatAudioProgressUpdates(key)
    }
}

/**
 * Always stops the old player first. The player fields are set only after prepare and start
 * succeed, so on failure the half-built player is released, chatAudioPlayer stays null, and the
 * error goes to the caller.
 */
internal fun MainActivity.startChatAudioPlayback(key: String, file: File) {
    stopChatAudioPlayback(resetState = false)
    val player = MediaPlayer()
    try {
        player.setDataSource(file.absolutePath)
        // On completion, polling stops and the position is forced to the duration, so the bar ends
        // at 100%.
        player.setOnCompletionListener {
            stopChatAudioProgressUpdates()
            updateChatAudioPlaybackProgress(key, playing = false, forceCompleted = true)
        }
        player.prepare()
        player.start()
    } catch (error: Throwable) {
        runCatching { player.release() }
        throw error
    }
    chatAudioPlayer = player
    chatAudioPlayerKey = key
    updateChatAudioPlaybackProgress(key, playing = true)
    startChatAudioProgressUpdates(key)
}

/**
 * Rebuilds the whole state from the live player. Duration falls back to the stored value when
 * there is no player or it reports 0 or less. For example, a position of 30,000 ms in a duration
 * of 120,000 ms gives progress 0.25. With forceCompleted the position becomes 120,000 and progress
 * 1.0. If the duration is 0, the previous progress is kept.
 */
internal fun MainActivity.updateChatAudioPlaybackProgress(key: String, playing: Boolean, forceCompleted: Boolean = false) {
    val player = chatAudioPlayer
    val duration = player?.duration?.takeIf { it > 0 } ?: currentChatAudioPlaybackState(key).durationMs
    val position = when {
        forceCompleted && duration > 0 -> duration
        // runCatching guards currentPosition, which can throw on a player in a bad state; in that
        // case the position falls back to 0.
        player != null -> runCatching { player.currentPosition }.getOrDefault(0)
        else -> currentChatAudioPlaybackState(key).positionMs
    }.coerceAtLeast(0)
    val progress = if (duration > 0) {
        position.toFloat() / duration.toFloat()
    } else {
        currentChatAudioPlaybackState(key).progress
    }.coerceIn(0f, 1f)
    upsertChatAudioPlaybackState(
        key,
        ChatAudioAttachmentPlaybackState(
            key = key,
            loading = false,
            playing = playing,
            positionMs = position,
            durationMs = duration,
            progress = progress,
            error = null,
        ),
    )
}

/**
 * Only one polling job runs at a time, because any previous job is cancelled first. The state is
 * refreshed every 500 ms until another key takes over the player, the player is gone, or playback
 * stops.
 */
internal fun MainActivity.startChatAudioProgressUpdates(key: String) {
    stopChatAudioProgressUpdates()
    chatAudioProgressJob = activityScope.launch {
        while (chatAudioPlayerKey == key) {
            val player = chatAudioPlayer ?: break
            if (!player.isPlaying) break
            updateChatAudioPlaybackProgress(key, playing = true)
            delay(500)
        }
    }
}

internal fun MainActivity.stopChatAudioProgressUpdates() {
    chatAudioProgressJob?.cancel()
    chatAudioProgressJob = null
}

/**
 * stop and release are each wrapped in runCatching, so a player in a bad state is still released
 * and both fields are always cleared. resetState = true rewinds position and progress to 0.
 * Otherwise they are kept for the next resume.
 */
internal fun MainActivity.stopChatAudioPlayback(resetState: Boolean) {
    val previousKey = chatAudioPlayerKey
    stopChatAudioProgressUpdates()
    val player = chatAudioPlayer
    if (player != null) {
        runCatching { if (player.isPlaying) player.stop() }
        runCatching { player.release() }
    }
    chatAudioPlayer = null
    chatAudioPlayerKey = null
    if (resetState && previousKey != null) {
        upsertChatAudioPlaybackState(previousKey, currentChatAudioPlaybackState(previousKey).copy(loading = false, playing = false, positionMs = 0, progress = 0f))
    } else if (previousKey != null) {
        upsertChatAudioPlaybackState(previousKey, currentChatAudioPlaybackState(previousKey).copy(loading = false, playing = false))
    }
}

/**
 * Unlike the audio and document upserts, this does not call refreshComposeChrome.
 */
internal fun MainActivity.upsertChatImagePreview(key: String, preview: ChatImageAttachmentPreviewState) {
    chatImageAttachmentPreviews = chatImageAttachmentPreviews + (key to preview)
}

/**
 * Removes only entries that failed with a retryable error and have no path or bytes, so the next
 * load tries them again. Non-retryable errors stay.
 */
internal fun MainActivity.clearRetryableChatImagePreviewErrors() {
    val retryableEntries = chatImageAttachmentPreviews.filterValues { it.error != null && it.retryable && it.localPath == null && it.bytes == null }
    if (retryableEntries.isEmpty()) return
    chatImageAttachmentPreviews = chatImageAttachmentPreviews - retryableEntries.keys
}

/**
 * Clears all attachment maps and the viewer. The audio player and its polling job are handled only
 * by stopChatAudioPlayback.
 */
internal fun MainActivity.clearChatAttachmentRuntimeState() {
    chatImageAttachmentPreviews = emptyMap()
    activeChatImageAttachmentPreview = null
    chatAudioPlaybackStates = emptyMap()
    chatDocumentOpenStates = emptyMap()
}

/**
 * The path is checked again before it is written into chat state under the preview key.
 */
internal fun MainActivity.rememberChatImageAttachmentPreviewPath(key: String, localPath: String) {
    if (!isUsableChatImagePreviewPath(localPath)) return
    reduceChat(ChatAction.UpdateAttachmentLocalPreviewPath(key, localPath))
}

/**
 * "Usable" means the file decodes as an image, not only that it exists.
 */
internal fun MainActivity.isUsableChatImagePreviewPath(path: String): Boolean {
    if (path.isBlank()) return false
    return isDecodableChatImagePreviewFile(File(path))
}

/**
 * On API 28 and later, ImageDecoder fully decodes the image in software. If that fails, or on
 * older versions, BitmapFactory reads only the header dimensions. Either way, the width and height
 * must both be positive.
 */
internal fun MainActivity.isDecodableChatImagePreviewFile(file: File): Boolean {
    if (!file.isFile || file.length() <= 0) return false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val bitmap = runCatching {
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(file)) { decoder, _, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                decoder.isMutableRequired = false
            }
        }.getOrNull()
        if (bitmap != null) return bitmap.width > 0 && bitmap.height > 0
    }
    // Fall back to a bounds-only decode.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.absolutePath, bounds)
    return bounds.outWidth > 0 && bounds.outHeight > 0
}

/**
 * Joins whichever parts are present (display MIME type, formatted size, locator kind) with " · ".
 * If none are present, the fixed image label is used.
 */
internal fun MainActivity.chatImageAttachmentDetail(attachment: HermesChatAttachment): String {
    return listOfNotNull(
        displayAttachmentMimeTypeForName(attachment.mimeType, attachment.name),
        attachment.sizeBytes?.let(::displayAttachmentSize),
        attachment.locator?.kind?.takeIf { it.isNotBlank() },
    ).joinToString(" · ").ifBlank { "图片附件" }
}

/**
 * Downloads into lucy-chat-image-previews under a name built from the asset id and the attachment
 * name, so the same asset always overwrites the same file. No progress is reported, and the path
 * returned is the destination that was requested.
 */
internal suspend fun MainActivity.downloadChatImageEdgeMediaAttachment(attachment: HermesChatAttachment): String {
    val edgeMediaAccess = chatImageEdgeMediaAccess(attachment)
    val destination = chatImagePreviewCacheFile(edgeMediaAccess.assetId, attachment.name)
    currentMediaDataPlaneClient().downloadAssetToFileResolvingSize(
        intent = edgeMediaAccess.intent,
        relayUrls = edgeMediaAccess.relayUrls,
        accountId = edgeMediaAccess.accountId,
        deviceId = edgeMediaAccess.deviceId,
        assetId = edgeMediaAccess.assetId,
        knownSizeBytes = edgeMediaSizeBytesOrNull(attachment),
        outputFile = destination,
        chunkSizeBytes = 512 * 1024L,
        onProgress = {},
    )
    return destination.absolutePath
}

/**
 * Progress is sent to the Main dispatcher because the audio state update changes activity state.
 * The function returns the file the client reports, not the destination it was given.
 */
internal suspend fun MainActivity.downloadChatAudioEdgeMediaAttachment(attachment: HermesChatAttachment): File {
    val edgeMediaAccess = chatAttachmentEdgeMediaAccess(attachment, "音频附件缺少 edge_media 资产标识。")
    val playbackKey = chatAudioPlaybackCacheKey(attachment)
    val destination = chatAudioViewerCacheFile(edgeMediaAccess.assetId, attachment.name)
    return currentMediaDataPlaneClient().downloadAssetToFileUntilEof(
        intent = edgeMediaAccess.intent,
        relayUrls = edgeMediaAccess.relayUrls,
        accountId = edgeMediaAccess.accountId,
        deviceId = edgeMediaAccess.deviceId,
        assetId = edgeMediaAccess.assetId,
        expectedSizeBytes = edgeMediaSizeBytesOrNull(attachment),
        outputFile = destination,
        chunkSizeBytes = 512 * 1024L,
        onProgress = { progress ->
            withContext(Dispatchers.Main) {
                updateDownloadedChatAudioPlaybackState(playbackKey, progress)
            }
        },
    ).file
}

/**
 * Same naming as the document cache, but with no extension handling. The asset part is capped at
 * 48 characters and the name at 96.
 */
internal fun MainActivity.chatAudioViewerCacheFile(assetId: String, displayName: String): File {
    val dir = File(cacheDir, "lucy-chat-audio-viewer").also { it.mkdirs() }
    val safeAssetId = assetId.sanitizeAttachmentDisplayName().take(48)
    val safeName = displayAttachmentName(displayName).sanitizeAttachmentDisplayName().take(96)
    return File(dir, "$safeAssetId-$safeName")
}

internal fun MainActivity.launchChatAudioSystemViewer(file: File, attachment: HermesChatAttachment) {
    val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
    val displayName = displayAttachmentName(attachment.name)
    val mimeType = attachmentMimeTypeOrKnownExtension(attachment.mimeType ?: "", displayName)
    val viewerIntent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, mimeType)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        clipData = ClipData.newUri(contentResolver, displayName, uri)
    }
    startActivity(viewerIntent)
}

internal suspend fun MainActivity.chatImageEdgeMediaAccess(attachment: HermesChatAttachment): ChatEdgeMediaAccess {
    return chatAttachmentEdgeMediaAccess(attachment, "图片附件缺少 edge_media 资产标识。")
}

/**
 * Collects everything the data-plane client needs. The checks run in order (asset id, claimed
 * device, bootstrap readiness), and each failure throws HermesTransportUnavailableException with
 * its own message.
 */
internal suspend fun MainActivity.chatAttachmentEdgeMediaAccess(
    attachment: HermesChatAttachment,
    missingAssetMessage: String,
): ChatEdgeMediaAccess {
    val assetId = edgeMediaAssetIdOrNull(attachment) ?: throw HermesTransportUnavailableException(missingAssetMessage)
    val device = claimedDevice ?: throw HermesTransportUnavailableException("等待导入设备激活链接；导入后才可发送或上传到已绑定设备。")
    val bootstrap = sessionStore.loadRuntimeBootstrap()
    if (bootstrap == null || !bootstrap.isDeviceConnectionConfigReady(device)) {
        throw HermesTransportUnavailableException("设备连接配置缺失，请重新导入设备激活链接。")
    }
    val target = currentDeviceDataPlaneTarget(device, bootstrap)
    return ChatEdgeMediaAccess(
        assetId = assetId,
        intent = target.intent,
        relayUrls = target.relayUrls,
        accountId = target.accountId,
        deviceId = target.mediaDeviceId,
    )
}

/**
 * Copies a local image into the preview cache under the given asset id, so a later preview lookup
 * for that asset finds it without a download. Returns null for non-images, for missing or empty
 * files, or if the copy fails.
 */
internal fun MainActivity.preserveLocalChatImagePreview(
    localFile: File,
    metadata: SelectedAttachmentMetadata,
    assetId: String,
): String? {
    val isImage = metadata.kind.equals("image", ignoreCase = true) ||
        metadata.mimeType.startsWith("image/", ignoreCase = true)
    if (!isImage || !localFile.isFile || localFile.length() <= 0L) return null
    return runCatching {
        val previewFile = chatImagePreviewCacheFile(assetId, metadata.displayName)
        previewFile.parentFile?.mkdirs()
        localFile.copyTo(previewFile, overwrite = true)
        previewFile.absolutePath
    }.getOrNull()
}

/**
 * Replaces every character outside [A-Za-z0-9._-] with "_" and keeps at most 64 characters, so
 * "a/b:c" becomes "a_b_c". A blank id gets a random UUID, so that file is never reused. The
 * directory is not created here.
 */
internal fun MainActivity.chatImagePreviewCacheFile(assetId: String, displayName: String): File {
    val previewDir = File(cacheDir, "lucy-chat-image-previews")
    val safeAssetId = assetId.replace(Regex("[^A-Za-z0-9._-]"), "_").take(64).ifBlank { UUID.randomUUID().toString() }
    val safeDisplayName = displayName.sanitizeAttachmentDisplayName()
    return File(previewDir, "$safeAssetId-$safeDisplayName")
}
