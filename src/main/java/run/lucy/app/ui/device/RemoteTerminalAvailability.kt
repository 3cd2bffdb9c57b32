/*
 * Enumerates six availability values; their declaration order sets each ordinal, with Ready as 0.
 */
package run.lucy.app.ui.device

enum class RemoteTerminalAvailability {
    Ready,
    NeedsLogin,
    NeedsDevice,
    DeviceOffline,
    Checking,
    Unavailable,
}
