/*
 * Stages of a task sent to the device, from waiting to run through dispatch and running to
 * failure, with the label that the status chip shows for each.
 */
package run.lucy.app.ui.device

enum class DeviceTaskStatus {
    PendingExecution,
    AcceptedDispatchPending,
    Running,
    Failed,
}

internal fun deviceTaskStatusLabel(status: DeviceTaskStatus): String = when (status) {
    DeviceTaskStatus.PendingExecution -> "待执行"
    DeviceTaskStatus.AcceptedDispatchPending -> "已接收，待派发"
    DeviceTaskStatus.Running -> "执行中"
    DeviceTaskStatus.Failed -> "失败"
}
