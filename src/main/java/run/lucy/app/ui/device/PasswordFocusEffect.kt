/*
 * Suspending helper meant to run in a coroutine; each delay is a cancellable pause, so
 * cancellation during one skips the remaining steps.
 */
package run.lucy.app.ui.device

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.delay

@OptIn(ExperimentalFoundationApi::class)
private suspend fun passwordFocusEffect(
    passwordFocusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
    passwordBringIntoViewRequester: BringIntoViewRequester,
) {
    // Focus the password field, show the keyboard, then scroll it into view.
    delay(80L)
    passwordFocusRequester.requestFocus()
    // With a null controller the keyboard step is skipped, but focus and scroll still run.
    keyboardController?.show()
    // The scroll starts 120 ms after the keyboard request, about 200 ms after the call began.
    delay(120L)
    passwordBringIntoViewRequester.bringIntoView()
}
