/*
 * Reports one album item's upload progress during phone album sync. If a pause condition holds, it
 * marks the sync paused, records the task as paused and throws. Otherwise it updates the transfer
 * task and the album sync status, then refreshes the screen chrome.
 */
package run.lucy.app

import kotlin.jvm.internal.Ref
import run.lucy.app.ui.device.AlbumSyncPhase
import run.lucy.app.ui.device.DeviceAlbumSyncStatusState
import run.lucy.app.ui.device.DeviceMediaTransferPhase

internal fun MainActivity.albumUploadedSync(
  taskId: String,
  progress: Float,
  visibleName: String,
  index: Int,
  pendingItems: List<LocalAlbumMediaItem>,
  uploadedCount: Ref.IntRef,
) {
  // Sync conditions no longer hold: mark paused and abort the upload.
  albumSyncConditionPauseReason()?.let { reason ->
    setAlbumSyncPaused(reason, uploadedCount.element, pendingItems.size)
    updateDeviceMediaTransferTask(
      id = taskId,
      phase = DeviceMediaTransferPhase.Paused,
      detail = reason.detail,
      progress = progress.coerceIn(0f, 1f),
    )
    // Throwing ends this call before the running status below is written, so callers must handle
    // AndroidAlbumSyncPausedException.
    throw AndroidAlbumSyncPausedException(reason)
  }
  updateDeviceMediaTransferTask(
    id = taskId,
    phase = if (deviceMediaTransferPaused) DeviceMediaTransferPhase.Paused else DeviceMediaTransferPhase.Running,
    detail = "正在上传 ${(progress * 100).toInt().coerceIn(0, 100)}%",
    progress = progress.coerceIn(0f, 1f),
  )
  albumSyncStatus = DeviceAlbumSyncStatusState(
    phase = AlbumSyncPhase.Syncing,
    title = "正在同步手机相册",
    detail = "正在上传：$visibleName ${(progress * 100).toInt().coerceIn(0, 100)}%",
    progress = ((index + progress.coerceIn(0f, 1f)) / pendingItems.size.toFloat()).coerceIn(0f, 1f),
    completedCount = index,
    totalCount = pendingItems.size,
  )
  refreshComposeChrome()
}
