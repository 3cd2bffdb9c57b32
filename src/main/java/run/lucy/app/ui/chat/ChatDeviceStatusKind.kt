/*
 * Lists five device status kinds; their ordinals follow the declared order, from Unbound to Ready.
 */
package run.lucy.app.ui.chat

internal enum class ChatDeviceStatusKind {
    Unbound,
    MissingRuntime,
    Pending,
    Offline,
    Ready,
}
