/*
 * Module-internal enum of four connection values: Connecting, Connected, Closed and Failed.
 */
package run.lucy.app.ui.device

internal enum class RemoteTerminalConnectionState {
    Connecting,
    Connected,
    Closed,
    Failed,
}
