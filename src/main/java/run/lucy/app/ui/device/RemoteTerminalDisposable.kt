/*
 * Adapts an optional remote terminal session to Compose's effect cleanup, so the session is
 * disposed when the effect is disposed.
 */
package run.lucy.app.ui.device

import androidx.compose.runtime.DisposableEffectResult

internal class RemoteTerminalDisposable(
    private val session: RemoteTerminalUiSession?,
) : DisposableEffectResult {
    override fun dispose() {
        // When no session was given, dispose does nothing.
        session?.dispose()
    }
}
