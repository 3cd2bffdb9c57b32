/*
 * Suspending extension that sends one command line to the remote terminal session as input.
 */
package run.lucy.app.ui.device

internal suspend fun RemoteTerminalUiSession.sendRemoteCommand(command: String) {
    // A newline is appended, so the command "ls" is sent as "ls\n".
    sendInput("$command\n")
}
