/*
 * Focuses the password field, opens the keyboard and scrolls the field into view, pausing between
 * steps.
 */
package run.lucy.app.ui.device

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.delay

@OptIn(ExperimentalFoundationApi::class)
private suspend fun showPasswordFieldWhenReady(
    focusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
    bringIntoViewRequester: BringIntoViewRequester,
) {
    // Waits 80 ms before focus is requested.
    delay(80)
    focusRequester.requestFocus()
    keyboardController?.show()
    // A further 120 ms passes after the keyboard is shown, so scrolling starts 200 ms after the
    // call.
    delay(120)
    bringIntoViewRequester.bringIntoView()
}
