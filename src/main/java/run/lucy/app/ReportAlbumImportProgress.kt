/*
 * Reports one album import item's upload progress: waits while device transfers are paused, then
 * updates that item's transfer task and the activity's status line before redrawing the compose
 * chrome.
 */
package run.lucy.app

import run.lucy.app.ui.device.DeviceMediaTransferPhase

internal suspend fun reportAlbumImportProgress(
    activity: MainActivity,
    item: DeviceAlbumImportItem,
    progress: Float
) {
    activity.awaitDeviceMediaTransferIfPaused()
    activity.updateDeviceMediaTransferTask(
        id = item.taskId,
        phase = if (activity.deviceMediaTransferPaused) {
            DeviceMediaTransferPhase.Paused
        } else {
            DeviceMediaTransferPhase.Running
        },
        detail = "正在上传 ${(progress * 100).toInt().coerceIn(0, 100)}%",
        progress = progress.coerceIn(0f, 1f)
    )
    activity.deviceMediaImportStatus =
        "正在上传 ${item.visibleName} ${(progress * 100).toInt().coerceIn(0, 100)}%"
    activity.refreshComposeChrome()
}
