/*
 * When the effect is disposed, sets the window's soft input mode back to the value saved at
 * construction.
 */
package run.lucy.app.ui.auth

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

internal class AuthSoftInputModeRestoredOnDispose(
    private val window: Window,
    private val previousSoftInputMode: Int,
) : DisposableEffectResult {
    override fun dispose() {
        window.setSoftInputMode(previousSoftInputMode)
    }
}
