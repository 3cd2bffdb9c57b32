/*
 * Adapts a Bluetooth terminal session to Compose's effect cleanup, so the session is disposed when
 * the effect is disposed.
 */
package run.lucy.app.ui.device

import androidx.compose.runtime.DisposableEffectResult

internal class BluetoothTerminalDisposable(
    private val session: BluetoothTerminalUiSession,
) : DisposableEffectResult {
    override fun dispose() {
        session.dispose()
    }
}
