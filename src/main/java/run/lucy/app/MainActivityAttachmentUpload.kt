/*
 * Manages every way a file reaches the bound device from this activity: composer pickers, camera
 * capture, microphone recording, and the device sheet's batch import with its pause, resume and
 * cancel controls. The composer paths copy or capture into the app cache, register a job in
 * composerUploadJobs keyed by upload id, show a progress row through reduceChat, and hand off to
 * performCachedAttachmentUpload. That call uploads, turns the result into a pending chat
 * attachment and deletes the cache file. The device import path runs one job in uploadJob and
 * mirrors each file in deviceMediaTransferTasks. Pausing only flips deviceMediaTransferPaused,
 * which running transfers poll.
 */
package run.lucy.app

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import run.lucy.app.ui.chat.ChatImageAttachmentPreviewState
import run.lucy.app.ui.device.AlbumSyncPhase
import run.lucy.app.ui.device.DeviceMediaFilter
import run.lucy.app.ui.device.DeviceMediaTransferKind
import run.lucy.app.ui.device.DeviceMediaTransferPhase
import run.lucy.app.ui.device.DeviceMediaTransferTaskState

/**
 * Sends the generic attach action to the composer's image picker.
 */
internal fun MainActivity.pickAttachment() {
    pickImageAttachmentFromShell()
}

internal fun MainActivity.pickImageAttachmentFromShell() {
    // Each composer picker does nothing while another composer operation is busy, and clears the
    // previous composer status before opening the picker.
    if (isComposerOperationBusy()) return
    clearComposerStatus()
    launchPhotoAttachmentPicker(AttachmentPickerTarget.Composer)
}

internal fun MainActivity.pickFileAttachmentFromShell() {
    if (isComposerOperationBusy()) return
    clearComposerStatus()
    launchAttachmentPicker("*/*", AttachmentPickerTarget.Composer)
}

internal fun MainActivity.pickAudioAttachmentFromShell() {
    if (isComposerOperationBusy()) return
    clearComposerStatus()
    launchAttachmentPicker("audio/*", AttachmentPickerTarget.Composer)
}

/**
 * Checks for a claimed device and a ready connection config before opening a picker, so a missing
 * setup shows up in the device sheet's status instead of failing after the user has picked files.
 */
internal fun MainActivity.importMediaAssetFromDeviceSheet(filter: DeviceMediaFilter) {
    val device = claimedDevice
    if (device == null) {
        deviceMediaImportStatus = "请先绑定设备。"
        refreshComposeChrome()
        return
    }
    val runtime = sessionStore.loadRuntimeBootstrap()
    if (runtime == null || !runtime.isDeviceConnectionConfigReady(device)) {
        deviceMediaImportStatus = "设备连接配置缺失，请重新导入设备激活链接。"
        refreshComposeChrome()
        return
    }
    when (filter) {
        DeviceMediaFilter.Photos -> launchAttachmentPicker("*/*", AttachmentPickerTarget.DeviceAlbum, arrayOf("image/*", "video/*"))
        DeviceMediaFilter.Audio -> launchAttachmentPicker("audio/*", AttachmentPickerTarget.DeviceAlbum)
        DeviceMediaFilter.Documents -> launchAttachmentPicker("*/*", AttachmentPickerTarget.DeviceAlbum)
    }
}

internal fun MainActivity.pauseDeviceMediaTransferFromDeviceSheet() {
    // Pausing is allowed only while a transfer is active and not already paused; the running job
    // sees the flag at its next progress checkpoint.
    if (!hasActiveDeviceMediaTransfer() || deviceMediaTransferPaused) return
    deviceMediaTransferPaused = true
    updateDeviceMediaPausedStatus()
    refreshComposeChrome()
}

internal fun MainActivity.resumeDeviceMediaTransferFromDeviceSheet() {
    // Resume does not check for an active transfer; it only clears the flag that the paused loop
    // in awaitDeviceMediaTransferIfPaused polls.
    if (!deviceMediaTransferPaused) return
    deviceMediaTransferPaused = false
    updateDeviceMediaResumedStatus()
    refreshComposeChrome()
}

internal fun MainActivity.cancelDeviceMediaTransferFromDeviceSheet() {
    // Each running kind is cancelled, its job reference is dropped and its status is rewritten
    // here, before the job's own catch blocks run. Because the import status is already non-blank,
    // the import coroutine's cancellation branch keeps this stop message.
    var changed = false
    if (deviceMediaImporting) {
        uploadJob?.cancel()
        uploadJob = null
        deviceMediaImporting = false
        deviceMediaImportStatus = "已停止导入。"
        changed = true
    }
    if (deviceMediaExporting) {
        deviceMediaExportJob?.cancel()
        deviceMediaExportJob = null
        deviceMediaExporting = false
        deviceMediaExportStatus = "已停止下载。"
        changed = true
    }
    if (deviceMediaDeleting) {
        deviceMediaDeleteJob?.cancel()
        deviceMediaDeleteJob = null
        deviceMediaDeleting = false
        // Deletion shares deviceMediaExportStatus with export; it has no status field of its own.
        deviceMediaExportStatus = "已停止删除。"
        changed = true
    }
    if (albumSyncJob?.isActive == true) {
        albumSyncJob?.cancel()
        albumSyncJob = null
        albumSyncStatus = null
        changed = true
    }
    // The pause flag is reset and tasks are marked Cancelled only when something was actually
    // stopped, so a stray tap on an idle sheet leaves the task list untouched.
    if (changed) {
        deviceMediaTransferPaused = false
        markActiveDeviceMediaTransferTasksPhase(DeviceMediaTransferPhase.Cancelled)
        refreshComposeChrome()
    }
}

/**
 * An album sync counts as active only while its job is alive; the other three kinds rely on their
 * boolean flags.
 */
internal fun MainActivity.hasActiveDeviceMediaTransfer(): Boolean =
    deviceMediaImporting || deviceMediaExporting || deviceMediaDeleting || albumSyncJob?.isActive == true

internal fun MainActivity.replaceDeviceMediaTransferTasks(tasks: List<DeviceMediaTransferTaskState>) {
    deviceMediaTransferTasks = tasks
}

internal fun MainActivity.updateDeviceMediaTransferTask(
    id: String,
    phase: DeviceMediaTransferPhase? = null,
    detail: String? = null,
    progress: Float? = null,
    errorMessage: String? = null,
) {
    // A null argument means "keep the current value", so this call can never clear a field back to
    // null. An unknown id leaves the list unchanged. Example: progress = 0.5f on task "import-x"
    // changes only that task's progress.
    deviceMediaTransferTasks = deviceMediaTransferTasks.map { task ->
        if (task.id != id) return@map task
        task.copy(
            phase = phase ?: task.phase,
            detail = detail ?: task.detail,
            progress = progress ?: task.progress,
            errorMessage = errorMessage ?: task.errorMessage,
        )
    }
}

internal fun MainActivity.clearDeviceMediaTransferTasks() {
    deviceMediaTransferTasks = emptyList()
}

internal fun MainActivity.markActiveDeviceMediaTransferTasksPhase(phase: DeviceMediaTransferPhase) {
    // Only tasks that report isActive change phase; tasks already finished keep their final phase.
    deviceMediaTransferTasks = deviceMediaTransferTasks.map { task ->
        if (!task.isActive) task else task.copy(phase = phase)
    }
}

/**
 * Example: syncKey "abc" gives "album-sync-abc".
 */
internal fun MainActivity.albumSyncTransferTaskId(item: LocalAlbumMediaItem): String =
    "album-sync-${item.syncKey}"

/**
 * Example: prefix "export" and assetId "42" give "export-42".
 */
internal fun MainActivity.edgeMediaTransferTaskId(prefix: String, asset: EdgeMediaAsset): String =
    "$prefix-${asset.assetId}"

internal fun MainActivity.updateDeviceMediaPausedStatus() {
    // The first true flag wins, in the order import, export, delete, album sync. Only one status
    // line changes even if several flags are set. A null albumSyncStatus stays null.
    when {
        deviceMediaImporting -> deviceMediaImportStatus = pausedDeviceMediaStatus(deviceMediaImportStatus, "已暂停导入。")
        deviceMediaExporting -> deviceMediaExportStatus = pausedDeviceMediaStatus(deviceMediaExportStatus, "已暂停下载。")
        deviceMediaDeleting -> deviceMediaExportStatus = pausedDeviceMediaStatus(deviceMediaExportStatus, "已暂停删除。")
        albumSyncJob?.isActive == true -> {
            albumSyncStatus = albumSyncStatus?.copy(
                phase = AlbumSyncPhase.Paused,
                detail = "已暂停相册同步。",
            )
        }
    }
    markActiveDeviceMediaTransferTasksPhase(DeviceMediaTransferPhase.Paused)
}

internal fun MainActivity.updateDeviceMediaResumedStatus() {
    when {
        deviceMediaImporting -> deviceMediaImportStatus = resumedDeviceMediaStatus(deviceMediaImportStatus, "正在继续导入。")
        deviceMediaExporting -> deviceMediaExportStatus = resumedDeviceMediaStatus(deviceMediaExportStatus, "正在继续下载。")
        deviceMediaDeleting -> deviceMediaExportStatus = resumedDeviceMediaStatus(deviceMediaExportStatus, "正在继续删除。")
        albumSyncJob?.isActive == true -> {
            albumSyncStatus = albumSyncStatus?.copy(
                phase = AlbumSyncPhase.Syncing,
                detail = "正在继续相册同步。",
            )
        }
    }
    markActiveDeviceMediaTransferTasksPhase(DeviceMediaTransferPhase.Running)
}

internal fun MainActivity.pausedDeviceMediaStatus(current: String?, fallback: String): String {
    // Blank or null input yields the fallback. Text that already starts with "已暂停" is returned
    // trimmed, so pausing twice does not stack prefixes. Otherwise the text is wrapped: "  X "
    // becomes "已暂停：X".
    val trimmed = current?.trim().orEmpty()
    return when {
        trimmed.isBlank() -> fallback
        trimmed.startsWith("已暂停") -> trimmed
        else -> "已暂停：$trimmed"
    }
}

internal fun MainActivity.resumedDeviceMediaStatus(current: String?, fallback: String): String {
    // This undoes only the colon form that pausedDeviceMediaStatus adds: "已暂停：X" gives back "X". A
    // fallback-style status such as "已暂停导入。", or any other text, is replaced by the resume
    // fallback.
    val trimmed = current?.trim().orEmpty()
    return when {
        trimmed.startsWith("已暂停：") -> trimmed.removePrefix("已暂停：")
        else -> fallback
    }
}

internal suspend fun MainActivity.awaitDeviceMediaTransferIfPaused() {
    // The loop polls every 150 ms rather than suspending on a signal. delay is cancellable, so
    // cancelling the job while paused ends the wait with a CancellationException.
    while (deviceMediaTransferPaused) {
        delay(150)
    }
}

internal fun MainActivity.removePendingAttachment(attachment: HermesChatAttachment) {
    val key = chatImagePreviewCacheKey(attachment)
    // If the attachment being removed is the one open in the preview, the preview is cleared first
    // so it does not keep pointing at a removed attachment.
    if (activeChatImageAttachmentPreview?.key == key) {
        activeChatImageAttachmentPreview = null
    }
    reduceChat(ChatAction.RemovePendingAttachment(attachment))
}

internal fun MainActivity.retryAttachmentUploadFromShell(upload: ComposerAttachmentUploadUiState) {
    val localPath = upload.localCachePath
    val file = localPath?.let(::File)
    // Retry needs the cached copy from the first attempt. If it is gone, the row is marked failed
    // again and the user is told to pick the file once more.
    if (file == null || !file.isFile) {
        val message = "无法重试附件上传：本地缓存文件已不可用，请重新选择附件。"
        reduceChat(ChatAction.MarkAttachmentUploadFailed(upload.id, message))
        showComposerError(attachmentUploadFailureMessage(message, chatUiState.pendingAttachments.size))
        refreshComposeChrome()
        return
    }
    // Any earlier job for the same id is cancelled so two uploads never race on one row.
    composerUploadJobs[upload.id]?.cancel()
    val job = activityScope.launch {
        reduceChat(ChatAction.SetComposerBusy(true))
        // The row is reset to Uploading at 0.02 progress before the upload starts; the id stays
        // the same, so the Upsert replaces the failed row in place.
        val retryUpload = upload.copy(
            progress = 0.02f,
            status = ComposerAttachmentUploadStatus.Uploading,
            message = "正在重试上传",
        )
        reduceChat(ChatAction.UpsertAttachmentUpload(retryUpload))
        refreshComposeChrome()
        try {
            val metadata = SelectedAttachmentMetadata(
                displayName = upload.displayName,
                mimeType = attachmentMimeTypeOrKnownExtension(upload.mimeType.orEmpty(), upload.displayName),
                kind = upload.kind,
            )
            performCachedAttachmentUpload(retryUpload, file, metadata)
        } catch (error: CancellationException) {
            reduceChat(ChatAction.RemoveAttachmentUpload(upload.id))
            refreshComposeChrome()
            throw error
        } catch (error: Throwable) {
            markAttachmentUploadFailed(upload.id, error)
        } finally {
            // Only the job that is still registered under this id removes the entry. A cancelled
            // older job finishing late must not unregister the retry that replaced it.
            if (composerUploadJobs[upload.id] == coroutineContext[Job]) {
                composerUploadJobs.remove(upload.id)
            }
            finishComposerOperation()
        }
    }
    // The job is stored after launch returns; dismiss and cancelComposerUploadJobs find it through
    // this map.
    composerUploadJobs[upload.id] = job
}

internal fun MainActivity.dismissAttachmentUploadFromShell(upload: ComposerAttachmentUploadUiState) {
    // Removing the entry before cancelling means the cancelled job's finally guard no longer
    // matches, and the cached file is deleted here rather than by the job.
    composerUploadJobs.remove(upload.id)?.cancel()
    upload.localCachePath?.let { path ->
        runCatching { File(path).takeIf { it.isFile }?.delete() }
    }
    reduceChat(ChatAction.RemoveAttachmentUpload(upload.id))
    refreshComposeChrome()
}

internal fun MainActivity.cancelComposerUploadJobs() {
    // Cancelled jobs still run their finally blocks later. The recording flag is cleared here so a
    // new recording is not blocked while that happens.
    composerUploadJobs.values.forEach { it.cancel() }
    composerUploadJobs.clear()
    audioRecordingUploadInFlight = false
}

internal fun MainActivity.startCameraCaptureFromShell() {
    if (isComposerOperationBusy()) return
    if (isRecordingAudio) {
        showComposerError("正在录音，停止录音后才能拍照上传。")
        return
    }
    // Without camera permission this only requests it and returns; nothing in this method retries
    // the capture.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        requestPermissions(arrayOf(Manifest.permission.CAMERA), 4101)
        return
    }
    launchCameraCapture()
}

internal fun MainActivity.launchCameraCapture() {
    try {
        // The photo goes to a timestamped file under the cache, exposed to the camera app through
        // a FileProvider URI with read and write grants.
        val directory = File(cacheDir, "lucy-captured-media").apply { mkdirs() }
        val file = File(directory, "camera-${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(this, "cloud.cephalon.app.naohua.fileprovider", file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        if (intent.resolveActivity(packageManager) == null) {
            showComposerError("没有可用的系统相机应用，无法拍照上传。")
            return
        }
        // The pending file is recorded only once a camera app is known to exist, so
        // handleCameraCaptureResult sees no leftover file from a failed launch.
        pendingCameraCaptureFile = file
        @Suppress("DEPRECATION")
        startActivityForResult(intent, 4002)
    } catch (error: ActivityNotFoundException) {
        showComposerError("没有可用的系统相机应用，无法拍照上传。")
    } catch (error: Throwable) {
        showComposerError(attachmentUploadFailureMessage(error.userFacingAttachmentUploadError(), chatUiState.pendingAttachments.size))
    }
}

internal fun MainActivity.toggleAudioRecordingFromShell(): Boolean {
    // Order matters: a pending voice upload blocks everything, a running recording is stopped and
    // uploaded, and only then do the busy and permission checks apply to starting a new one. The
    // result is true when a recording was stopped or started.
    if (audioRecordingUploadInFlight) {
        setComposerStatus("正在上传语音附件，请稍候。")
        return false
    }
    if (isRecordingAudio) {
        stopAudioRecordingAndUpload()
        return true
    }
    if (isComposerOperationBusy()) return false
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        requestAudioRecordingPermission()
        return false
    }
    return startAudioRecording()
}

internal fun MainActivity.requestAudioRecordingPermission() {
    // The wish to record is stored even when a request is already pending, so a grant arriving for
    // the earlier request still starts recording.
    pendingAudioRecordingAfterPermission = true
    if (audioRecordingPermissionRequestInFlight) {
        setComposerStatus("正在等待系统麦克风权限授权。")
        return
    }
    audioRecordingPermissionRequestInFlight = true
    setComposerStatus("需要麦克风权限，正在向系统申请。")
    requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 4103)
}

internal fun MainActivity.handleAudioRecordingPermissionResult(granted: Boolean) {
    audioRecordingPermissionRequestInFlight = false
    val shouldStart = pendingAudioRecordingAfterPermission
    pendingAudioRecordingAfterPermission = false
    if (!shouldStart) return
    // A denied result is trusted only if the permission is really missing; a grant obtained some
    // other way in the meantime still starts recording.
    if (!granted && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        showComposerError(audioRecordingPermissionDeniedMessage())
        return
    }
    if (!isRecordingAudio) {
        startAudioRecording()
    }
}

internal fun MainActivity.audioRecordingPermissionDeniedMessage(): String =
    "没有麦克风权限，无法录音上传到已绑定设备。再次点击录音可以重新申请权限。"

internal fun MainActivity.startAudioRecording(): Boolean =
    try {
        val directory = File(cacheDir, "lucy-recorded-audio").apply { mkdirs() }
        val file = File(directory, "recording-${System.currentTimeMillis()}.m4a")
        audioRecordingFile = file
        @Suppress("DEPRECATION")
        MediaRecorder().apply {
            // The recorder is stored before prepare and start, so if either throws,
            // discardAudioRecording can still stop and release it and delete the file.
            audioRecorder = this
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioEncodingBitRate(128_000)
            setAudioSamplingRate(44_100)
            setOutputFile(file.absolutePath)
            prepare()
            start()
        }
        isRecordingAudio = true
        setComposerStatus("正在录音，点麦克风停止并上传。")
        refreshComposeChrome()
        true
    } catch (error: SecurityException) {
        discardAudioRecording()
        showComposerError(audioRecordingPermissionDeniedMessage())
        false
    } catch (error: Throwable) {
        discardAudioRecording()
        showComposerError("录音启动失败，无法上传语音附件。")
        false
    }

internal fun MainActivity.stopAudioRecordingAndUpload() {
    // Without both a recorder and a file there is nothing to upload, so any leftover state is just
    // discarded.
    val recorder = audioRecorder
    val file = audioRecordingFile
    if (recorder == null || file == null) {
        discardAudioRecording()
        return
    }
    try {
        recorder.stop()
    } catch (error: RuntimeException) {
        // stop() fails when nothing usable was recorded; drop the partial file
        discardAudioRecording()
        showComposerError("录音时间太短或录音文件不可用，未上传语音附件。")
        return
    } finally {
        // This cleanup runs on both paths, including the early return from the catch block, so
        // recorder fields and the recording flag are always reset here.
        runCatching { recorder.release() }
        audioRecorder = null
        audioRecordingFile = null
        isRecordingAudio = false
        refreshComposeChrome()
    }
    // stop() can succeed and still leave an empty or missing file; such a file is removed rather
    // than uploaded.
    if (!file.isFile || file.length() <= 0L) {
        runCatching { file.delete() }
        showComposerError("录音文件为空，未上传语音附件。")
        return
    }
    if (audioRecordingUploadInFlight) {
        setComposerStatus("正在上传语音附件，请稍候。")
        return
    }
    // The flag is set before the job starts and cleared in onFinished, which runs in the job's
    // finally after cancellation, failure or success.
    audioRecordingUploadInFlight = true
    uploadCachedAttachmentFile(
        localFile = file,
        metadata = SelectedAttachmentMetadata(
            displayName = file.name,
            mimeType = "audio/mp4",
            kind = "audio",
        ),
    ) {
        audioRecordingUploadInFlight = false
        // The waiting message is cleared only if it is still showing, so a newer status or error
        // set during the upload is kept.
        if (chatUiState.composer.statusText == "正在上传语音附件，请稍候。") {
            setComposerStatus(null)
        }
        refreshComposeChrome()
    }
}

internal fun MainActivity.discardAudioRecording() {
    // Every step is wrapped in runCatching because stop() throws when recording never started
    // properly; cleanup must still reach release and file deletion.
    audioRecorder?.let { recorder ->
        runCatching { recorder.stop() }
        runCatching { recorder.release() }
    }
    audioRecorder = null
    audioRecordingFile?.let { file -> runCatching { file.delete() } }
    audioRecordingFile = null
    isRecordingAudio = false
    refreshComposeChrome()
}

internal fun MainActivity.launchAttachmentPicker(
    mimeType: String,
    target: AttachmentPickerTarget,
    extraMimeTypes: Array<String>? = null,
) {
    // The target is saved before launch because both pickers share the same request code; the
    // result handling reads pendingAttachmentPickerTarget to know where the chosen URIs go.
    pendingAttachmentPickerTarget = target
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = mimeType
        if (!extraMimeTypes.isNullOrEmpty()) {
            putExtra(Intent.EXTRA_MIME_TYPES, extraMimeTypes)
        }
        // Only device-album imports allow multiple selection; composer picks stay single-file.
        if (target == AttachmentPickerTarget.DeviceAlbum) {
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
    }
    try {
        @Suppress("DEPRECATION")
        startActivityForResult(intent, 4001)
    } catch (error: ActivityNotFoundException) {
        // When no picker app exists, the target is reset to Composer, and the error goes to the
        // device sheet or to the composer, matching where the request came from.
        pendingAttachmentPickerTarget = AttachmentPickerTarget.Composer
        if (target == AttachmentPickerTarget.DeviceAlbum) {
            deviceMediaImportStatus = "系统没有可选择文件的应用。"
            refreshComposeChrome()
        } else {
            showComposerError("系统没有可选择附件的应用。")
        }
    }
}

internal fun MainActivity.launchPhotoAttachmentPicker(target: AttachmentPickerTarget) {
    pendingAttachmentPickerTarget = target
    // API 33 and newer use the system photo picker; older versions use ACTION_PICK on the external
    // images collection.
    val intent = if (Build.VERSION.SDK_INT >= 33) {
        Intent(MediaStore.ACTION_PICK_IMAGES).apply {
            type = "image/*"
        }
    } else {
        Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
            type = "image/*"
        }
    }
    try {
        @Suppress("DEPRECATION")
        startActivityForResult(intent, 4001)
    } catch (error: ActivityNotFoundException) {
        launchAttachmentPicker("image/*", target)
    }
}

@Deprecated("Deprecated in Android API; this app keeps the launcher path minimal for the native scaffold.")
@Suppress("DEPRECATION")
internal fun MainActivity.requestNotificationPermissionIfNeeded() {
    // Asks at most once per hasRequestedNotificationPermission, and only on API 33+, where
    // POST_NOTIFICATIONS is a runtime permission.
    if (hasRequestedNotificationPermission) return
    if (Build.VERSION.SDK_INT < 33) return
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
    hasRequestedNotificationPermission = true
    requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 4102)
}

internal fun MainActivity.handleCameraCaptureResult(resultCode: Int) {
    val file = pendingCameraCaptureFile
    // The pending file is cleared before any check, so a second result cannot reuse the same
    // capture.
    pendingCameraCaptureFile = null
    if (resultCode != Activity.RESULT_OK) {
        file?.let { runCatching { it.delete() } }
        setComposerStatus("已取消拍照，未上传新附件。")
        return
    }
    // A camera app can report success without writing the file, so a missing or zero-length file
    // is treated as a failure and removed.
    if (file == null || !file.isFile || file.length() <= 0L) {
        file?.let { runCatching { it.delete() } }
        showComposerError("没有读取到拍摄照片，未上传新附件。")
        return
    }
    // Camera photos go through the same cached-upload path as recordings, named after the cache
    // file and typed as image/jpeg.
    uploadCachedAttachmentFile(
        localFile = file,
        metadata = SelectedAttachmentMetadata(
            displayName = file.name,
            mimeType = "image/jpeg",
            kind = "image",
        ),
    )
}

internal fun MainActivity.uploadAlbumImportUris(uris: List<Uri>) {
    // A second import request while one runs is ignored. Duplicate URIs in one selection are
    // collapsed, so selecting the same file twice uploads it once.
    if (deviceMediaImporting) return
    val selectedUris = uris.distinct()
    if (selectedUris.isEmpty()) {
        deviceMediaImportStatus = "没有读取到要导入的媒体。"
        refreshComposeChrome()
        return
    }
    uploadJob?.cancel()
    // Any previous import job is cancelled before this one replaces it in uploadJob.
    uploadJob = activityScope.launch {
        val importTempFiles = mutableListOf<File>()
        deviceMediaImporting = true
        deviceMediaTransferPaused = false
        deviceMediaImportStatus = "正在准备导入到设备文件"
        refreshComposeChrome()
        try {
            // Metadata for every URI is read before the task list is shown, so one unreadable
            // selection fails the whole batch before anything is uploaded.
            val importItems = selectedUris.map { uri ->
                val metadata = selectedAttachmentMetadata(uri)
                DeviceAlbumImportItem(
                    uri = uri,
                    taskId = "import-${UUID.randomUUID()}",
                    metadata = metadata,
                    visibleName = displayAttachmentName(metadata.displayName),
                )
            }
            replaceDeviceMediaTransferTasks(
                importItems.map { item ->
                    DeviceMediaTransferTaskState(
                        item.taskId,
                        DeviceMediaTransferKind.Import,
                        DeviceMediaTransferPhase.Waiting,
                        item.visibleName,
                        "等待上传",
                        0f,
                    )
                },
            )
            deviceMediaImportStatus = "正在准备导入 ${importItems.size} 个文件"
            refreshComposeChrome()
            // The device and config are checked again inside the job because they can change
            // between the sheet check and this point.
            val device = claimedDevice ?: throw HermesTransportUnavailableException(
                "等待导入设备激活链接；导入后才可发送或上传到已绑定设备。",
            )
            val currentRuntime = sessionStore.loadRuntimeBootstrap()
            if (currentRuntime == null || !currentRuntime.isDeviceConnectionConfigReady(device)) {
                throw HermesTransportUnavailableException("设备连接配置缺失，请重新导入设备激活链接。")
            }
            val currentDataPlane = currentDeviceDataPlaneTarget(device, currentRuntime)
            val importClient = currentMediaDataPlaneClient()
            importItems.forEach { importItem ->
                val currentJob = coroutineContext[Job]
                if (currentJob != null && !currentJob.isActive) {
                    throw CancellationException("Device media import cancelled")
                }
                updateDeviceMediaTransferTask(
                    id = importItem.taskId,
                    phase = DeviceMediaTransferPhase.Running,
                    detail = "正在上传到设备文件",
                    progress = 0f,
                )
                deviceMediaImportStatus = "正在上传 ${importItem.visibleName}"
                refreshComposeChrome()
                // Each file is copied to its own cache subfolder off the main thread and tracked
                // in importTempFiles until its upload completes, so the finally block can remove
                // copies left by a failure or cancellation.
                val localFile = withContext(Dispatchers.IO) {
                    copyContentUriToCache(
                        importItem.uri,
                        importItem.visibleName,
                        "lucy-device-import-media",
                    )
                }
                importTempFiles.add(localFile)
                // Device imports pass the media device id, store in NasLibrary mode and use the
                // DeviceLibrary purpose; composer uploads pass no device id and use the user's
                // storage mode.
                val asset = importClient.uploadFile(
                    currentDataPlane.intent,
                    currentDataPlane.relayUrls,
                    currentDataPlane.accountId,
                    currentDataPlane.mediaDeviceId,
                    localFile,
                    importItem.metadata.kind,
                    importItem.metadata.mimeType,
                    importItem.metadata.displayName,
                    AttachmentStorageMode.NasLibrary,
                    MediaUploadPurpose.DeviceLibrary,
                ) { progress ->
                    // Each progress report is also the import's pause checkpoint.
                    withContext(Dispatchers.Main) {
                        reportAlbumImportProgress(this@uploadAlbumImportUris, importItem, progress)
                    }
                }
                // The uploaded asset is also handed to the device media list here, before the full
                // refresh at the end of the batch.
                addUploadedDeviceMediaAssetFallback(asset, currentDataPlane.mediaDeviceId)
                updateDeviceMediaTransferTask(
                    id = importItem.taskId,
                    phase = DeviceMediaTransferPhase.Completed,
                    detail = "已导入到设备文件",
                    progress = 1f,
                )
                importTempFiles.remove(localFile)
                runCatching { if (localFile.isFile) localFile.delete() }
                // For a single file the status uses the name the device returned; for batches it
                // uses the locally shown name.
                deviceMediaImportStatus = if (importItems.size == 1) {
                    "已导入 ${displayAttachmentName(asset.displayName)}。"
                } else {
                    "已导入 ${importItem.visibleName}。"
                }
                refreshComposeChrome()
            }
            // The final summary names the single file, or gives the count for a batch, e.g. 3
            // files gives "已导入 3 个文件。".
            deviceMediaImportStatus = if (importItems.size == 1) {
                "已导入 ${importItems.first().visibleName}。"
            } else {
                "已导入 ${importItems.size} 个文件。"
            }
            refreshDeviceMediaAssets()
        } catch (error: CancellationException) {
            // A status set by cancelDeviceMediaTransferFromDeviceSheet is kept; the stop message
            // is used only if nothing else is showing. The exception is rethrown so the coroutine
            // still ends as cancelled.
            if (deviceMediaImportStatus.isNullOrBlank()) {
                deviceMediaImportStatus = "已停止导入。"
            }
            markActiveDeviceMediaTransferTasksPhase(DeviceMediaTransferPhase.Cancelled)
            throw error
        } catch (error: Throwable) {
            // On failure, tasks still marked active are set to Failed, while tasks finished
            // earlier in the batch keep Completed.
            markActiveDeviceMediaTransferTasksPhase(DeviceMediaTransferPhase.Failed)
            deviceMediaImportStatus = error.userFacingDeviceMediaError()
        } finally {
            // The flags are reset on every outcome so a new import or pause can start; leftover
            // temp copies are deleted without letting a delete error escape.
            deviceMediaImporting = false
            deviceMediaTransferPaused = false
            importTempFiles.forEach { file -> runCatching { if (file.isFile) file.delete() } }
            refreshComposeChrome()
        }
    }
}

internal fun MainActivity.uploadAttachmentUri(uri: Uri) {
    // The id is created before launch so the catch and finally blocks and the jobs map all use the
    // same key.
    val uploadId = "upload-${UUID.randomUUID()}"
    val job = activityScope.launch {
        reduceChat(ChatAction.SetComposerBusy(true))
        try {
            val metadata = selectedAttachmentMetadata(uri)
            val displayName = displayAttachmentName(metadata.displayName)
            val localFile = withContext(Dispatchers.IO) {
                copyContentUriToCache(uri, metadata.displayName)
            }
            // The progress row appears only after the copy succeeds. That is why the error branch
            // below checks whether a row exists before deciding where to report the failure.
            val initialUpload = ComposerAttachmentUploadUiState(
                id = uploadId,
                displayName = displayName,
                kind = metadata.kind,
                mimeType = metadata.mimeType,
                sizeBytes = localFile.length().takeIf { it >= 0L },
                localCachePath = localFile.absolutePath,
                progress = 0.02f,
                status = ComposerAttachmentUploadStatus.Uploading,
                message = "正在上传",
            )
            reduceChat(ChatAction.UpsertAttachmentUpload(initialUpload))
            refreshComposeChrome()
            performCachedAttachmentUpload(initialUpload, localFile, metadata)
        } catch (error: CancellationException) {
            reduceChat(ChatAction.RemoveAttachmentUpload(uploadId))
            refreshComposeChrome()
            throw error
        } catch (error: Throwable) {
            // With a row, the failure is shown on that row so retry can use the cached file;
            // without one, metadata or copy failed and only a composer error is shown.
            if (chatUiState.attachmentUploads.any { it.id == uploadId }) {
                markAttachmentUploadFailed(uploadId, error)
            } else {
                showComposerError(attachmentUploadFailureMessage(error.userFacingAttachmentUploadError(), chatUiState.pendingAttachments.size))
            }
        } finally {
            if (composerUploadJobs[uploadId] == coroutineContext[Job]) {
                composerUploadJobs.remove(uploadId)
            }
            finishComposerOperation()
        }
    }
    composerUploadJobs[uploadId] = job
}

/**
 * Starts an upload for a file already in the cache. The onFinished callback runs last in the
 * finally block, on success, failure or cancellation, after the composer's busy state has ended.
 */
internal fun MainActivity.uploadCachedAttachmentFile(
    localFile: File,
    metadata: SelectedAttachmentMetadata,
    onFinished: () -> Unit = {},
) {
    val uploadId = "upload-${UUID.randomUUID()}"
    val job = activityScope.launch {
        reduceChat(ChatAction.SetComposerBusy(true))
        try {
            val upload = stageAttachmentUpload(localFile, metadata, uploadId)
            performCachedAttachmentUpload(upload, localFile, metadata)
        } catch (error: CancellationException) {
            reduceChat(ChatAction.RemoveAttachmentUpload(uploadId))
            refreshComposeChrome()
            throw error
        } catch (error: Throwable) {
            if (chatUiState.attachmentUploads.any { it.id == uploadId }) {
                markAttachmentUploadFailed(uploadId, error)
            } else {
                showComposerError(attachmentUploadFailureMessage(error.userFacingAttachmentUploadError(), chatUiState.pendingAttachments.size))
            }
        } finally {
            if (composerUploadJobs[uploadId] == coroutineContext[Job]) {
                composerUploadJobs.remove(uploadId)
            }
            finishComposerOperation()
            onFinished()
        }
    }
    composerUploadJobs[uploadId] = job
}

internal fun MainActivity.stageAttachmentUpload(
    localFile: File,
    metadata: SelectedAttachmentMetadata,
    uploadId: String = "upload-${UUID.randomUUID()}",
): ComposerAttachmentUploadUiState {
    val displayName = displayAttachmentName(metadata.displayName)
    val initialUpload = ComposerAttachmentUploadUiState(
        id = uploadId,
        displayName = displayName,
        kind = metadata.kind,
        mimeType = metadata.mimeType,
        sizeBytes = localFile.length().takeIf { it >= 0L },
        localCachePath = localFile.absolutePath,
        progress = 0.02f,
        status = ComposerAttachmentUploadStatus.Uploading,
        message = "正在上传",
    )
    reduceChat(ChatAction.UpsertAttachmentUpload(initialUpload))
    refreshComposeChrome()
    return initialUpload
}

/**
 * Needs a claimed device with a ready config; otherwise it throws before touching the file.
 * Progress callbacks switch to the main thread to update the row.
 */
internal suspend fun MainActivity.performCachedAttachmentUpload(
    upload: ComposerAttachmentUploadUiState,
    localFile: File,
    metadata: SelectedAttachmentMetadata,
) {
    val device = claimedDevice ?: throw HermesTransportUnavailableException(
        "等待导入设备激活链接；导入后才可发送或上传到已绑定设备。",
    )
    val currentRuntime = sessionStore.loadRuntimeBootstrap()
    if (currentRuntime == null || !currentRuntime.isDeviceConnectionConfigReady(device)) {
        throw HermesTransportUnavailableException("设备连接配置缺失，请重新导入设备激活链接。")
    }
    val currentDataPlane = currentDeviceDataPlaneTarget(device, currentRuntime)
    val uploadClient = currentMediaDataPlaneClient()
    val storageMode = sessionStore.loadAttachmentStorageMode()
    val asset = uploadClient.uploadFile(
        currentDataPlane.intent,
        currentDataPlane.relayUrls,
        currentDataPlane.accountId,
        null,
        localFile,
        metadata.kind,
        metadata.mimeType,
        metadata.displayName,
        storageMode,
        MediaUploadPurpose.ChatAttachment,
    ) { progress ->
        withContext(Dispatchers.Main) {
            reportCachedUploadProgress(this@performCachedAttachmentUpload, upload, progress)
        }
    }
    // The device path is checked before the attachment is added, so an upload without a usable
    // absolute path never becomes a sendable attachment.
    requireUploadedChatAttachmentAbsolutePath(asset)
    // The local preview is saved before the cache file is deleted below, which is why deletion
    // comes last.
    val localPreviewPath = preserveLocalChatImagePreview(localFile, metadata, asset.assetId)
    val attachment = asset
        .attachment("selected-${UUID.randomUUID()}")
        .copy(localPreviewPath = localPreviewPath)
    reduceChat(ChatAction.AddPendingAttachment(attachment))
    localPreviewPath?.let { path ->
        upsertChatImagePreview(
            chatImagePreviewCacheKey(attachment),
            ChatImageAttachmentPreviewState(
                key = chatImagePreviewCacheKey(attachment),
                localPath = path,
            ),
        )
    }
    // The progress row is removed only after the pending attachment exists, so the composer never
    // shows neither of them.
    reduceChat(ChatAction.RemoveAttachmentUpload(upload.id))
    runCatching { localFile.delete() }
    render()
}

// Chat attachments are only usable once the device reports an absolute path for them.
internal fun MainActivity.requireUploadedChatAttachmentAbsolutePath(uploaded: UploadedMediaAsset) {
    // Surrounding spaces are ignored and null counts as empty. Example: " /data/x " passes;
    // "data/x" or null throws.
    val absolutePath = uploaded.absolutePath?.trim().orEmpty()
    if (!absolutePath.startsWith("/")) {
        throw HermesTransportUnavailableException("附件上传没有拿到设备端绝对路径，已阻止继续发送。")
    }
}

internal fun MainActivity.markAttachmentUploadFailed(uploadId: String, error: Throwable) {
    // The row keeps the same user-facing message that the composer error shows, including the
    // count of pending attachments.
    val message = error.userFacingAttachmentUploadError()
    reduceChat(ChatAction.MarkAttachmentUploadFailed(uploadId, message))
    showComposerError(attachmentUploadFailureMessage(message, chatUiState.pendingAttachments.size))
    refreshComposeChrome()
}

internal fun MainActivity.selectedAttachmentMetadata(uri: Uri): SelectedAttachmentMetadata {
    return try {
        // Without a content type the MIME defaults to application/octet-stream before the
        // extension-based adjustment below.
        val mimeType = contentResolver.getType(uri) ?: "application/octet-stream"
        // The fallback name is the text after the last slash of the last path segment, e.g.
        // "primary:DCIM/a.jpg" gives "a.jpg". It becomes "attachment" if blank or missing.
        var displayName = uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: "attachment"
        // A non-blank DISPLAY_NAME from the provider overrides the fallback name.
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIndex >= 0) {
                    displayName = cursor.getString(nameIndex)?.takeIf { it.isNotBlank() } ?: displayName
                }
            }
        }
        val effectiveMimeType = attachmentMimeTypeOrKnownExtension(mimeType, displayName)
        SelectedAttachmentMetadata(
            displayName = displayName,
            mimeType = effectiveMimeType,
            kind = inferAttachmentKind(effectiveMimeType),
        )
    } catch (error: Exception) {
        throw unreadableSelectedAttachment()
    }
}

internal fun MainActivity.copyContentUriToCache(
    uri: Uri,
    displayName: String,
    cacheSubdirectory: String = "lucy-selected-media",
): File =
    try {
        // The name is sanitized and prefixed with the current milliseconds, e.g.
        // "1700000000000-a.jpg", so repeated picks of the same file get separate cache files.
        val safeName = displayName.sanitizeAttachmentDisplayName()
        val directory = File(cacheDir, cacheSubdirectory).apply { mkdirs() }
        val file = File(directory, "${System.currentTimeMillis()}-$safeName")
        // A provider that returns no stream is treated as unreadable.
        contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { output -> input.copyTo(output) }
        } ?: throw unreadableSelectedAttachment()
        file
    } catch (error: HermesTransportUnavailableException) {
        throw error
    } catch (error: IOException) {
        throw unreadableSelectedAttachment()
    } catch (error: SecurityException) {
        throw unreadableSelectedAttachment()
    } catch (error: IllegalArgumentException) {
        throw unreadableSelectedAttachment()
    }

internal fun MainActivity.unreadableSelectedAttachment(): HermesTransportUnavailableException =
    HermesTransportUnavailableException("无法读取选择的附件。")

internal fun MainActivity.requesterInstallId(): String {
    // The id is created once and reused from the "lucy.session" preferences; a missing or blank
    // value is replaced by a new "android-" plus random UUID. apply writes in the background,
    // while the new value is returned at once.
    val prefs = getSharedPreferences("lucy.session", Context.MODE_PRIVATE)
    val existing = prefs.getString("requester_install_id", null)
    if (!existing.isNullOrBlank()) return existing
    val created = "android-${UUID.randomUUID()}"
    prefs.edit().putString("requester_install_id", created).apply()
    return created
}
