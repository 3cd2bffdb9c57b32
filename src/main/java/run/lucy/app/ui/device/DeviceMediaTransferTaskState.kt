/*
 * Holds one transfer task's display state, with progress clamped for drawing and a flag for
 * whether the task is still active.
 */
package run.lucy.app.ui.device

data class DeviceMediaTransferTaskState(
    val id: String,
    val kind: DeviceMediaTransferKind,
    val phase: DeviceMediaTransferPhase,
    val filename: String,
    val detail: String,
    val progress: Float = 0f,
    val errorMessage: String? = null,
) {
    /**
     * Clamps out-of-range values, so 1.3 becomes 1 and -0.2 becomes 0.
     */
    val normalizedProgress: Float get() = progress.coerceIn(0f, 1f)

    val isActive: Boolean
        get() = phase == DeviceMediaTransferPhase.Waiting ||
            phase == DeviceMediaTransferPhase.Running ||
            phase == DeviceMediaTransferPhase.Paused
}
