/*
 * Each download update for one transfer task waits out any pause, then writes the clamped
 * percentage to the task and export status and refreshes the UI.
 */
package run.lucy.app

import run.lucy.app.ui.device.DeviceMediaTransferPhase

internal class ExportDeviceMediaProgress(
    private val activity: MainActivity,
    private val taskId: String,
    private val assets: List<EdgeMediaAsset>,
    private val visibleName: String,
) {
    suspend fun update(fraction: Float) {
        val activityState = activity
        activityState.awaitDeviceMediaTransferIfPaused()
        val pct = (fraction.coerceIn(0f, 1f) * 100).toInt()
        val phase = if (activityState.deviceMediaTransferPaused) DeviceMediaTransferPhase.Paused else DeviceMediaTransferPhase.Running
        activityState.updateDeviceMediaTransferTask(taskId, phase, "正在下载 $pct%", fraction.coerceIn(0f, 1f))
        // More than one asset puts a colon between label and name; a single asset uses a space.
        activityState.deviceMediaExportStatus =
            if (assets.size > 1) "正在下载：$visibleName $pct%" else "正在下载 $visibleName $pct%"
        activityState.refreshComposeChrome()
    }
}
