/*
 * Reports save progress for one transfer task: each update first waits while transfers are paused,
 * then writes the percentage into the task entry and the export status line before refreshing the
 * UI.
 */
package run.lucy.app

import run.lucy.app.ui.device.DeviceMediaTransferPhase

internal class DeviceMediaSaveProgress(
    private val activity: MainActivity,
    private val taskId: String,
    private val assets: List<EdgeMediaAsset>,
    private val visibleName: String,
) {
    suspend fun update(fraction: Float) {
        val activityState = activity
        // Suspending here holds the caller until transfers resume.
        activityState.awaitDeviceMediaTransferIfPaused()
        val pct = (fraction.coerceIn(0f, 1f) * 100).toInt()
        val phase = if (activityState.deviceMediaTransferPaused) DeviceMediaTransferPhase.Paused else DeviceMediaTransferPhase.Running
        activityState.updateDeviceMediaTransferTask(taskId, phase, "正在保存 $pct%", fraction.coerceIn(0f, 1f))
        activityState.deviceMediaExportStatus =
            if (assets.size > 1) "正在保存：$visibleName $pct%" else "正在保存 $visibleName $pct%"
        activityState.refreshComposeChrome()
    }
}
