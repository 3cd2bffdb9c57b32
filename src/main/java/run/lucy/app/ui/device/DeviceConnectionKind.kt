/*
 * Lists device connection states, from unbound or missing runtime through to ready.
 */
package run.lucy.app.ui.device

enum class DeviceConnectionKind {
    Unbound,
    MissingRuntime,
    Pending,
    Checking,
    Offline,
    Failed,
    Ready,
}
