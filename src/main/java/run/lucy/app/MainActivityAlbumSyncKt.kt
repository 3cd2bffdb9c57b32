/*
 * Runs automatic sync of the phone's photo and video library to the claimed device for
 * MainActivity. Toggles in the device sheet save their flag in sessionStore, then start, restart
 * or cancel one coroutine kept in albumSyncJob. Each start increases albumSyncRunGeneration, and
 * the run keeps its own number, so only the newest run may change albumSyncStatus or clear the
 * job; older runs finish without touching either. A run checks permissions, session, device,
 * runtime config, power and Wi-Fi, then queries MediaStore and takes up to 50 items not yet
 * synced. For each item it copies to cache, uploads, waits for the device to list it, and saves
 * its key, pushing progress to the UI through refreshComposeChrome.
 */
package run.lucy.app

import android.Manifest
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.MediaStore

import androidx.core.content.ContextCompat

import java.io.File
import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import run.lucy.app.ui.device.AlbumSyncPhase
import run.lucy.app.ui.device.DeviceAlbumPhotoAuthorization
import run.lucy.app.ui.device.DeviceAlbumSyncStatusState
import run.lucy.app.ui.device.DeviceMediaTransferKind
import run.lucy.app.ui.device.DeviceMediaTransferPhase
import run.lucy.app.ui.device.DeviceMediaTransferTaskState

/**
 * The flag is saved first because startAlbumAutoSyncIfNeeded reads it back from sessionStore and
 * returns early when it is false. Disabling does not change the generation, so the cancelled run
 * still counts as current: its cancellation handler marks active transfer tasks Cancelled and its
 * finally block clears the job.
 */
internal fun MainActivity.toggleAlbumAutoSyncFromDeviceSheet(enabled: Boolean) {
    sessionStore.saveAlbumAutoSync(enabled)
    if (enabled) {
        startAlbumAutoSyncIfNeeded("toggle_enabled")
    } else {
        albumSyncJob?.cancel()
        albumSyncJob = null
        albumSyncStatus = null
    }
    refreshComposeChrome()
}

/**
 * albumSyncConditionPauseReason reads this flag before the run and before every item. Restarting
 * while auto-sync is on applies the new value at once and starts a fresh run if an earlier one
 * ended paused waiting for Wi-Fi.
 */
internal fun MainActivity.toggleAlbumWifiOnlyFromDeviceSheet(enabled: Boolean) {
    sessionStore.saveAlbumWifiOnly(enabled)
    if (sessionStore.loadAlbumAutoSync()) {
        restartAlbumAutoSyncIfNeeded("wifi_only_changed")
    }
    refreshComposeChrome()
}

/**
 * Same restart pattern as the Wi-Fi toggle; the low-power flag is checked before the Wi-Fi flag in
 * albumSyncConditionPauseReason.
 */
internal fun MainActivity.toggleAlbumLowPowerPauseFromDeviceSheet(enabled: Boolean) {
    sessionStore.saveAlbumLowPowerPause(enabled)
    if (sessionStore.loadAlbumAutoSync()) {
        restartAlbumAutoSyncIfNeeded("low_power_changed")
    }
    refreshComposeChrome()
}

/**
 * When authorization is already Denied, the runtime prompt is skipped and the app's details
 * settings screen opens instead; a failure to open it is ignored. Otherwise the permissions for
 * this API level are requested, and the result goes to photoPermissionLauncher's callback.
 */
internal fun MainActivity.requestPhotoPermissionFromDeviceSheet() {
    if (albumPhotoAuthorization == DeviceAlbumPhotoAuthorization.Denied) {
        try {
            val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
            intent.data = Uri.fromParts("package", packageName, null)
            startActivity(intent)
        } catch (_: Exception) {
        }
        return
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val permissions = mutableListOf(
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
        )
        // On API 34 and up the selected-items permission is added, so the user can grant access to
        // only some items.
        if (Build.VERSION.SDK_INT >= 34) {
            permissions += Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
        }
        photoPermissionLauncher.launch(permissions.toTypedArray())
    } else {
        photoPermissionLauncher.launch(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))
    }
}

/**
 * Either full media permission gives Authorized. The selected-items grant on API 34+ gives
 * Limited. Anything else gives NotDetermined, so this function never returns Denied. Below
 * Tiramisu only READ_EXTERNAL_STORAGE is checked.
 */
internal fun MainActivity.currentPhotoAuthorizationState(): DeviceAlbumPhotoAuthorization {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val imagesGranted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_MEDIA_IMAGES,
        ) == PackageManager.PERMISSION_GRANTED
        val videoGranted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_MEDIA_VIDEO,
        ) == PackageManager.PERMISSION_GRANTED
        if (imagesGranted || videoGranted) return DeviceAlbumPhotoAuthorization.Authorized
        if (Build.VERSION.SDK_INT >= 34 &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            return DeviceAlbumPhotoAuthorization.Limited
        }
        return DeviceAlbumPhotoAuthorization.NotDetermined
    }
    return if (ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_EXTERNAL_STORAGE,
        ) == PackageManager.PERMISSION_GRANTED
    ) {
        DeviceAlbumPhotoAuthorization.Authorized
    } else {
        DeviceAlbumPhotoAuthorization.NotDetermined
    }
}

/**
 * The guards run in order: flag off does nothing, and a live job blocks a second run. The
 * generation goes up before the authorization check, so even a start that only pauses makes any
 * older run stale. Example: run 3 is cancelled and a restart sets the generation to 4; run 3's
 * handlers then see isCurrentRun false and leave the status and job of run 4 alone.
 */
internal fun MainActivity.startAlbumAutoSyncIfNeeded(reason: String) {
    if (!sessionStore.loadAlbumAutoSync()) return
    val current = albumSyncJob
    if (current != null && current.isActive) return
    albumSyncRunGeneration += 1
    val runGeneration = albumSyncRunGeneration
    albumPhotoAuthorization = currentPhotoAuthorizationState()
    if (!albumPhotoAuthorization.allowsAlbumSync) {
        setAlbumSyncPaused(AndroidAlbumSyncPauseReason.PhotoAuthorization)
        return
    }
    // The Job is stored so the toggles and restart can cancel it; it runs in activityScope.
    albumSyncJob = activityScope.launch {
        runAlbumAutoSync(reason, runGeneration)
    }
}

/**
 * Cancelling and nulling first stops the isActive guard from returning early. Cancellation is
 * cooperative, so the old coroutine may still be unwinding; the generation bump keeps it from
 * overwriting the new run's state.
 */
internal fun MainActivity.restartAlbumAutoSyncIfNeeded(reason: String) {
    albumSyncJob?.cancel()
    albumSyncJob = null
    startAlbumAutoSyncIfNeeded(reason)
}

/**
 * Each failed precondition ends the run through pauseCurrentRun with a specific reason rather than
 * an error. runGeneration defaults to the current generation for callers that don't pass one.
 */
internal suspend fun MainActivity.runAlbumAutoSync(
    reason: String,
    runGeneration: Long = albumSyncRunGeneration,
) {
    albumPhotoAuthorization = currentPhotoAuthorizationState()
    if (!albumPhotoAuthorization.allowsAlbumSync) {
        pauseCurrentRun(runGeneration, AndroidAlbumSyncPauseReason.PhotoAuthorization)
        return
    }
    val currentSession = session ?: run {
        pauseCurrentRun(runGeneration, AndroidAlbumSyncPauseReason.AccountRequired)
        return
    }
    val target = claimedDevice ?: run {
        pauseCurrentRun(runGeneration, AndroidAlbumSyncPauseReason.DeviceRequired)
        return
    }
    val runtime = sessionStore.loadRuntimeBootstrap()
    // The runtime bootstrap must exist, be configured for the claimed device and belong to the
    // signed-in user; an account mismatch is reported as DeviceUnavailable.
    if (runtime == null || !runtime.isDeviceConnectionConfigReady(target) || runtime.accountId != currentSession.profile.userId) {
        pauseCurrentRun(runGeneration, AndroidAlbumSyncPauseReason.DeviceUnavailable)
        return
    }
    val runtimeAccountId = runtime.accountId

    val conditionReason = albumSyncConditionPauseReason()
    if (conditionReason != null) {
        pauseCurrentRun(runGeneration, conditionReason)
        return
    }

    // Readable kinds come from current grants, so if permissions were revoked after the
    // authorization check the run still pauses for authorization.
    val kinds = albumSyncReadableMediaKinds()
    if (kinds.isEmpty()) {
        pauseCurrentRun(runGeneration, AndroidAlbumSyncPauseReason.PhotoAuthorization)
        return
    }

    // If resolving the data-plane target fails, the error either expires the account session,
    // ending the run with no pause status, or pauses it as DeviceUnavailable.
    val dataPlaneTarget = try {
        currentDeviceDataPlaneTarget(target, runtime)
    } catch (error: Throwable) {
        if (error.shouldExpireCephalonSession()) {
            expireAccountSession(error = error)
            return
        }
        pauseCurrentRun(runGeneration, AndroidAlbumSyncPauseReason.DeviceUnavailable)
        return
    }
    // Synced keys are loaded and saved under this scope key, built from the runtime account id and
    // the media device id; a null key pauses the run.
    val scopeKey = deviceAlbumSyncScopeKey(runtimeAccountId, dataPlaneTarget.mediaDeviceId) ?: run {
        pauseCurrentRun(runGeneration, AndroidAlbumSyncPauseReason.DeviceUnavailable)
        return
    }
    albumSyncStatus = DeviceAlbumSyncStatusState(
        phase = AlbumSyncPhase.Preparing,
        title = "正在准备同步",
        detail = "正在读取手机相册。",
        progress = 0f,
    )
    refreshComposeChrome()
    // Holds cache copies not yet deleted, so the finally block can remove them after a failure or
    // cancellation.
    val files = mutableListOf<java.io.File>()
    // The counters are declared outside try so the pause and failure handlers can report partial
    // progress.
    var uploadedCount = 0
    var totalCount = 0
    try {
        // A mutable copy; each confirmed item is added and the whole set is saved at once, so
        // items already finished are not uploaded again after a later failure.
        val synced = sessionStore.loadAlbumSyncedMediaKeys(scopeKey).toMutableSet()
        val confirmedAssetIds = linkedSetOf<String>()
        val items = withContext(Dispatchers.IO) {
            queryLocalAlbumMediaItems(kinds)
        }
        // Items arrive sorted newest first, so this keeps the 50 newest unsynced items and leaves
        // the rest for later runs. Example: 120 items with 30 synced give 90 candidates, 50 are
        // taken, and totalCount becomes 50.
        val pending = items.filter { it.syncKey !in synced }.take(50)
        totalCount = pending.size
        // With nothing pending, transfer tasks are cleared and a 0/0 Completed status is shown;
        // the detail tells apart "nothing read" from "all already synced".
        if (pending.isEmpty()) {
            clearDeviceMediaTransferTasks()
            albumSyncStatus = DeviceAlbumSyncStatusState(
                phase = AlbumSyncPhase.Completed,
                title = "相册已同步",
                detail = if (items.isEmpty()) "没有读取到可同步的图片或视频。" else "没有新的图片或视频需要同步。",
                progress = 1f,
                completedCount = 0,
                totalCount = 0,
            )
            refreshComposeChrome()
            return
        }
        val client = currentMediaDataPlaneClient()

        // One Waiting task per pending item replaces the whole list; ids come from
        // albumSyncTransferTaskId so later updates find the same task.
        val taskStates = pending.map { item ->
            DeviceMediaTransferTaskState(
                id = albumSyncTransferTaskId(item),
                kind = DeviceMediaTransferKind.AlbumSync,
                phase = DeviceMediaTransferPhase.Waiting,
                filename = displayAttachmentName(item.displayName),
                detail = "等待同步",
                progress = 0f,
            )
        }
        replaceDeviceMediaTransferTasks(taskStates)

        pending.forEachIndexed { index, item ->
            val job = coroutineContext[Job]
            if (job != null && !job.isActive) {
                throw CancellationException("Album sync cancelled")
            }
            // Power and Wi-Fi are rechecked before each item, and the thrown pause exception
            // carries the partial counts into pauseCurrentRun.
            val conditionPause = albumSyncConditionPauseReason()
            if (conditionPause != null) {
                throw AndroidAlbumSyncPausedException(conditionPause)
            }
            awaitDeviceMediaTransferIfPaused()
            val taskId = albumSyncTransferTaskId(item)
            val displayName = displayAttachmentName(item.displayName)
            updateDeviceMediaTransferTask(
                id = taskId,
                phase = DeviceMediaTransferPhase.Running,
                detail = "正在上传到设备文件",
                progress = 0f,
            )
            // Progress at item start is index / size, e.g. item index 2 of 5 shows 0.4.
            albumSyncStatus = DeviceAlbumSyncStatusState(
                phase = AlbumSyncPhase.Syncing,
                title = "正在同步手机相册",
                detail = "正在上传：$displayName",
                progress = index.toFloat() / pending.size.toFloat(),
                completedCount = index,
                totalCount = totalCount,
            )
            refreshComposeChrome()
            // The copy runs on the IO dispatcher and is added to files at once, so it is deleted
            // even if the upload throws.
            val file = withContext(Dispatchers.IO) {
                copyAlbumMediaItemToCache(item)
            }
            files += file
            // Upload progress callbacks switch to Main before changing UI state. Overall progress
            // mixes finished items with the current fraction, e.g. index 2, progress 0.5 of 5
            // gives 2.5 / 5 = 0.5.
            val upload = client.uploadFile(
                intent = dataPlaneTarget.intent,
                relayUrls = dataPlaneTarget.relayUrls,
                accountId = dataPlaneTarget.accountId,
                deviceId = dataPlaneTarget.mediaDeviceId,
                file = file,
                kind = item.kind,
                mimeType = item.mimeType,
                displayName = item.displayName,
                storageMode = AttachmentStorageMode.NasLibrary,
                uploadPurpose = MediaUploadPurpose.DeviceLibrary,
            ) { progress ->
                withContext(Dispatchers.Main) {
                    updateDeviceMediaTransferTask(
                        id = taskId,
                        phase = DeviceMediaTransferPhase.Running,
                        detail = "正在上传到设备文件",
                        progress = progress,
                    )
                    albumSyncStatus = DeviceAlbumSyncStatusState(
                        phase = AlbumSyncPhase.Syncing,
                        title = "正在同步手机相册",
                        detail = "正在上传：$displayName",
                        progress = albumSyncProgress(index, progress, pending.size),
                        completedCount = uploadedCount,
                        totalCount = pending.size,
                    )
                    refreshComposeChrome()
                }
            }
            awaitDeviceMediaTransferIfPaused()
            updateDeviceMediaTransferTask(
                id = taskId,
                phase = DeviceMediaTransferPhase.Running,
                detail = "正在确认设备文件列表",
                progress = 1f,
            )
            // During confirmation the bar already shows this item as done: index 2 of 5 gives 3 /
            // 5 = 0.6.
            albumSyncStatus = DeviceAlbumSyncStatusState(
                phase = AlbumSyncPhase.Syncing,
                title = "正在同步手机相册",
                detail = "正在确认：$displayName",
                progress = ((index + 1).toFloat() / pending.size.toFloat()).coerceIn(0f, 1f),
                completedCount = index,
                totalCount = totalCount,
            )
            refreshComposeChrome()
            // An upload only counts once the device lists the asset; the listed asset's id is the
            // one recorded.
            val listedAsset = client.awaitListedAsset(
                intent = dataPlaneTarget.intent,
                relayUrls = dataPlaneTarget.relayUrls,
                accountId = dataPlaneTarget.accountId,
                deviceId = dataPlaneTarget.mediaDeviceId,
                assetId = upload.assetId,
            )
            confirmedAssetIds += listedAsset.assetId
            // Recorded per item, so each confirmed asset is remembered even if a later item fails.
            rememberConfirmedDeviceMediaAssetIds(
                accountId = dataPlaneTarget.accountId,
                deviceId = dataPlaneTarget.mediaDeviceId,
                assetIds = setOf(listedAsset.assetId),
            )
            uploadedCount += 1
            // The key is saved only after confirmation; an item that fails earlier stays unsynced
            // and is tried again on the next run.
            synced += item.syncKey
            sessionStore.saveAlbumSyncedMediaKeys(scopeKey, synced)
            updateDeviceMediaTransferTask(
                id = taskId,
                phase = DeviceMediaTransferPhase.Completed,
                detail = "已同步到设备文件",
                progress = 1f,
            )
            // On success the cache copy is deleted and dropped from files; runCatching ignores
            // delete errors.
            runCatching {
                if (file.isFile) file.delete()
                files.remove(file)
            }
            albumSyncStatus = DeviceAlbumSyncStatusState(
                phase = AlbumSyncPhase.Syncing,
                title = "正在同步手机相册",
                detail = "已上传 ${uploadedCount} 个媒体。",
                progress = uploadedCount.toFloat() / pending.size.toFloat(),
                completedCount = uploadedCount,
                totalCount = totalCount,
            )
            refreshComposeChrome()
        }

        // Reached only after the loop confirmed every pending item; the confirmed ids are passed
        // to refreshDeviceMediaAssets.
        albumSyncStatus = DeviceAlbumSyncStatusState(
            phase = AlbumSyncPhase.Completed,
            title = "相册同步完成",
            detail = "已同步 ${uploadedCount} 个媒体到设备文件。",
            progress = 1f,
            completedCount = uploadedCount,
            totalCount = pending.size,
        )
        if (uploadedCount > 0) {
            refreshDeviceMediaAssets(confirmedAssetIds)
        } else {
            refreshComposeChrome()
        }
    } catch (error: AndroidAlbumSyncPausedException) {
        // Tasks are marked Paused only for the current run; pauseCurrentRun checks the generation
        // again before writing the status.
        if (isCurrentRun(runGeneration)) {
            markActiveDeviceMediaTransferTasksPhase(DeviceMediaTransferPhase.Paused)
        }
        pauseCurrentRun(runGeneration, error.reason, uploadedCount, totalCount)
    } catch (error: CancellationException) {
        // For the current run, status is cleared and active tasks are marked Cancelled. The
        // exception is rethrown so the coroutine ends as cancelled. This catch comes before
        // Throwable, so cancellation is never shown as a failure.
        if (isCurrentRun(runGeneration)) {
            albumSyncStatus = null
            markActiveDeviceMediaTransferTasksPhase(DeviceMediaTransferPhase.Cancelled)
        }
        throw error
    } catch (error: Throwable) {
        // Stale runs exit quietly. Session-expiry errors expire the account instead of showing a
        // failure. Otherwise the status shows the fraction done, e.g. 3 of 5 uploaded gives 0.6.
        if (!isCurrentRun(runGeneration)) return
        if (error.shouldExpireCephalonSession()) {
            expireAccountSession(error = error)
            return
        }
        markActiveDeviceMediaTransferTasksPhase(DeviceMediaTransferPhase.Failed)
        albumSyncStatus = DeviceAlbumSyncStatusState(
            phase = AlbumSyncPhase.Failed,
            title = "相册同步失败",
            detail = if (uploadedCount > 0) "已上传 ${uploadedCount} 个媒体。" else "还没有媒体上传完成。",
            progress = if (totalCount > 0) uploadedCount.toFloat() / totalCount.toFloat() else 0f,
            completedCount = uploadedCount,
            totalCount = totalCount,
            errorMessage = error.userFacingDeviceMediaError(),
        )
        refreshComposeChrome()
    } finally {
        // Deletes leftover cache copies. Only the current run clears albumSyncJob, so a stale run
        // cannot null a newer run's job.
        files.forEach { file -> runCatching { if (file.isFile) file.delete() } }
        if (isCurrentRun(runGeneration)) {
            albumSyncJob = null
        }
        // A blank reason skips this last refresh.
        if (reason.isNotBlank() && isCurrentRun(runGeneration)) {
            refreshComposeChrome()
        }
    }
}

private fun MainActivity.isCurrentRun(runGeneration: Long): Boolean =
    runGeneration == albumSyncRunGeneration

/**
 * Switches to Main so the generation check and the status write happen together on the main
 * thread; stale runs write nothing.
 */
private suspend fun MainActivity.pauseCurrentRun(
    runGeneration: Long,
    reason: AndroidAlbumSyncPauseReason,
    completedCount: Int = 0,
    totalCount: Int = 0,
) {
    withContext(Dispatchers.Main) {
        if (!isCurrentRun(runGeneration)) return@withContext
        setAlbumSyncPaused(reason, completedCount, totalCount)
    }
}

/**
 * The paused bar reuses albumSyncProgress with no current-item fraction: 2 of 5 gives 0.4, and the
 * 0/0 defaults give 0.
 */
internal fun MainActivity.setAlbumSyncPaused(
    reason: AndroidAlbumSyncPauseReason,
    completedCount: Int = 0,
    totalCount: Int = 0,
) {
    albumSyncStatus = DeviceAlbumSyncStatusState(
        phase = AlbumSyncPhase.Paused,
        title = reason.title,
        detail = reason.detail,
        progress = albumSyncProgress(completedCount, 0f, totalCount),
        completedCount = completedCount,
        totalCount = totalCount,
    )
    refreshComposeChrome()
}

/**
 * A non-positive total returns 0, so there is no division by zero. The item fraction and the
 * result are both clamped: 5 done, 1.3 current, total 5 gives 6 / 5 = 1.2, clamped to 1.
 */
internal fun albumSyncProgress(
    completedCount: Int,
    currentItemProgress: Float,
    totalCount: Int,
): Float {
    if (totalCount <= 0) return 0f
    return ((completedCount + currentItemProgress.coerceIn(0f, 1f)) / totalCount.toFloat())
        .coerceIn(0f, 1f)
}

/**
 * Low power is checked first, so when both conditions hold LowPowerMode is reported.
 */
internal fun MainActivity.albumSyncConditionPauseReason(): AndroidAlbumSyncPauseReason? {
    if (sessionStore.loadAlbumLowPowerPause() && isSystemLowPowerMode()) {
        return AndroidAlbumSyncPauseReason.LowPowerMode
    }
    if (sessionStore.loadAlbumWifiOnly() && !isActiveNetworkWifi()) {
        return AndroidAlbumSyncPauseReason.WaitingForWifi
    }
    return null
}

/**
 * A missing service, network or capabilities object counts as not Wi-Fi, so a wifi-only run waits.
 * Wi-Fi transport and internet capability are both required.
 */
internal fun MainActivity.isActiveNetworkWifi(): Boolean {
    val manager = getSystemService(ConnectivityManager::class.java) ?: return false
    val network = manager.activeNetwork ?: return false
    val capabilities = manager.getNetworkCapabilities(network) ?: return false
    return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

/**
 * Without a PowerManager the device is treated as not in power-save mode.
 */
internal fun MainActivity.isSystemLowPowerMode(): Boolean {
    val manager = getSystemService(PowerManager::class.java) ?: return false
    return manager.isPowerSaveMode
}

/**
 * On API 34+ the selected-items grant enables both kinds. Below Tiramisu the storage permission
 * enables both kinds or neither.
 */
internal fun MainActivity.albumSyncReadableMediaKinds(): List<String> {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val imagesGranted = hasRuntimePermission(Manifest.permission.READ_MEDIA_IMAGES)
        val videoGranted = hasRuntimePermission(Manifest.permission.READ_MEDIA_VIDEO)
        val selectedGranted = Build.VERSION.SDK_INT >= 34 &&
            hasRuntimePermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        return buildList {
            if (imagesGranted || selectedGranted) add("image")
            if (videoGranted || selectedGranted) add("video")
        }
    }
    return if (hasRuntimePermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
        listOf("image", "video")
    } else {
        emptyList()
    }
}

internal fun MainActivity.hasRuntimePermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Results of the per-kind queries are merged and items sized outside 1..536,870,912 bytes are
 * dropped, which excludes zero sizes. The whole list is sorted newest first, with the larger
 * MediaStore id winning ties, because each query was only sorted on its own.
 */
internal fun MainActivity.queryLocalAlbumMediaItems(kinds: List<String>): List<LocalAlbumMediaItem> =
    kinds.flatMap { kind -> queryLocalAlbumMediaItems(kind) }
        .filter { it.sizeBytes in 1..536_870_912L }
        .sortedWith(
            compareByDescending<LocalAlbumMediaItem> { it.createdAtMilliseconds }
                .thenByDescending { it.mediaStoreId },
        )

/**
 * "video", in any case, selects the video collection; any other kind queries images.
 */
internal fun MainActivity.queryLocalAlbumMediaItems(kind: String): List<LocalAlbumMediaItem> {
    val collection = if (kind.equals("video", ignoreCase = true)) {
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    } else {
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    }
    val projection = arrayOf(
        MediaStore.MediaColumns._ID,
        MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.MIME_TYPE,
        MediaStore.MediaColumns.SIZE,
        MediaStore.MediaColumns.DATE_ADDED,
        MediaStore.MediaColumns.DATE_MODIFIED,
    )
    val sortOrder = "${MediaStore.MediaColumns.DATE_ADDED} DESC"
    return buildList {
        contentResolver.query(collection, projection, null, null, sortOrder)?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            val mimeColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
            val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
            val addedColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED)
            val modifiedColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
            while (cursor.moveToNext()) {
                val id = cursor.getLong(idColumn)
                // A null or blank name falls back to kind and id, e.g. "image-42".
                val displayName = cursor.getString(nameColumn)?.takeIf(String::isNotBlank) ?: "$kind-$id"
                val mimeType = attachmentMimeTypeOrKnownExtension(
                    cursor.getString(mimeColumn).orEmpty(),
                    displayName,
                )
                // The kind inferred from the MIME type is used only when it is image or video;
                // otherwise the queried kind stands.
                val resolvedKind = inferAttachmentKind(mimeType)
                    ?.takeIf { candidate ->
                        candidate.equals("image", ignoreCase = true) ||
                            candidate.equals("video", ignoreCase = true)
                    }
                    ?: kind
                val uri = ContentUris.withAppendedId(collection, id)
                // MediaStore's DATE_ADDED and DATE_MODIFIED are in seconds. The first positive one
                // is multiplied by 1000 for milliseconds, e.g. 1000 becomes 1,000,000, and 0 is
                // used when neither is positive.
                val createdAtMilliseconds = listOf(
                    cursor.getLong(addedColumn),
                    cursor.getLong(modifiedColumn),
                ).firstOrNull { it > 0L }?.times(1000L) ?: 0L
                add(
                    LocalAlbumMediaItem(
                        mediaStoreId = id,
                        uri = uri,
                        displayName = displayName,
                        mimeType = mimeType,
                        kind = resolvedKind,
                        sizeBytes = cursor.getLong(sizeColumn),
                        createdAtMilliseconds = createdAtMilliseconds,
                    ),
                )
            }
        }
    }
}

/**
 * The copy goes to its own cache subdirectory. When a creation time is known it becomes the file's
 * last-modified time; the result of setLastModified is ignored.
 */
internal fun MainActivity.copyAlbumMediaItemToCache(item: LocalAlbumMediaItem): java.io.File {
    val file = copyContentUriToCache(item.uri, item.displayName, cacheSubdirectory = "lucy-album-auto-sync")
    if (item.createdAtMilliseconds > 0) {
        file.setLastModified(item.createdAtMilliseconds)
    }
    return file
}
