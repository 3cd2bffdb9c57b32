/*
 * Forwards each busy flag to setBusy with the held busy state, as the nested variant does.
 */
package run.lucy.app.ui.auth

import androidx.compose.runtime.MutableState

internal class CephalonAuthScreenSetBusy(private val authIsBusy: MutableState<Boolean>) : Function1<Boolean, Unit> {
    override fun invoke(busy: Boolean) {
        setBusy(authIsBusy, busy)
    }
}
