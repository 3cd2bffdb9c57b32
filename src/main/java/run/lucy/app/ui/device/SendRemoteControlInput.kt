/*
 * Suspending extension that sends control input to the remote terminal as given, with no newline
 * added, unlike sendRemoteCommand.
 */
package run.lucy.app.ui.device

internal suspend fun RemoteTerminalUiSession.sendRemoteControlInput(controlInput: String) {
    sendInput(controlInput)
}
