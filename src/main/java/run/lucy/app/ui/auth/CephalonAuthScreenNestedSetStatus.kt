/*
 * Takes a message and an error flag and forwards both to setStatus, together with the held message
 * and error states.
 */
package run.lucy.app.ui.auth

import androidx.compose.runtime.MutableState

internal class CephalonAuthScreenNestedSetStatus(private val statusMessage: MutableState<String>, private val statusIsError: MutableState<Boolean>) : Function2<String, Boolean, Unit> {
    override fun invoke(message: String, isError: Boolean) {
        setStatus(statusMessage, statusIsError, message, isError)
    }
}
