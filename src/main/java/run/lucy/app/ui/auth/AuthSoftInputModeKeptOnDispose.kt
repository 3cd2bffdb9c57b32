/*
 * Disposal result whose dispose does nothing, so the current soft input mode stays in place.
 */
package run.lucy.app.ui.auth

import androidx.compose.runtime.DisposableEffectResult

internal class AuthSoftInputModeKeptOnDispose : DisposableEffectResult {
    override fun dispose() = Unit
}
