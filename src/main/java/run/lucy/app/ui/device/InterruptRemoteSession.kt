/*
 * Suspending extension that asks the remote terminal session to interrupt, so it must run inside a
 * coroutine.
 */
package run.lucy.app.ui.device

internal suspend fun RemoteTerminalUiSession.interruptRemoteSession() {
    interrupt()
}
