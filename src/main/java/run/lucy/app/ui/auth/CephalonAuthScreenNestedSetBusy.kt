/*
 * Forwards each busy flag it receives to setBusy, together with the held busy state.
 */
package run.lucy.app.ui.auth

import androidx.compose.runtime.MutableState

internal class CephalonAuthScreenNestedSetBusy(private val authIsBusy: MutableState<Boolean>) : Function1<Boolean, Unit> {
    override fun invoke(busy: Boolean) {
        setBusy(authIsBusy, busy)
    }
}
