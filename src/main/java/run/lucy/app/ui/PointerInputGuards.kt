/*
 * Makes an element a pointer-input target that follows each gesture in the final pass until
 * release, consuming nothing.
 */
package run.lucy.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput

fun Modifier.blockPointerPassThrough(): Modifier = pointerInput(Unit) {
    awaitEachGesture {
        var event = awaitPointerEvent(pass = PointerEventPass.Final)
        // Keeps waiting until every pointer is lifted, which ends the gesture.
        while (event.changes.any { it.pressed }) {
            event = awaitPointerEvent(pass = PointerEventPass.Final)
        }
    }
}
