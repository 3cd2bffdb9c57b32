/*
 * No-argument callback that holds the screen's busy, step, message and error states and passes all
 * four to goBack each time it runs.
 */
package run.lucy.app.ui.auth

import androidx.compose.runtime.MutableState

internal class CephalonAuthScreenGoBack(private val authIsBusy: MutableState<Boolean>, private val step: MutableState<AuthStep>, private val statusMessage: MutableState<String>, private val statusIsError: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        goBack(authIsBusy, step, statusMessage, statusIsError)
    }
}
