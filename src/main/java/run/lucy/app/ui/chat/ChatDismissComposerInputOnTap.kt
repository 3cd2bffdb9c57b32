/*
 * Waits for one tap in the Final pass and calls onDismiss only if the pointer lifts and neither
 * the press nor the release was consumed.
 */
package run.lucy.app.ui.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.awaitDismissComposerInputOnTap(onDismiss: () -> Unit) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
    val up = waitForUpOrCancellation(pass = PointerEventPass.Final)
    if (up != null && !down.isConsumed && !up.isConsumed) {
        onDismiss()
    }
}
