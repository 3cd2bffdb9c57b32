/*
 * Lists a transfer task's lifecycle states; the first three count as active.
 */
package run.lucy.app.ui.device

enum class DeviceMediaTransferPhase {
    Waiting,
    Running,
    Paused,
    Completed,
    Failed,
    Cancelled,
}
