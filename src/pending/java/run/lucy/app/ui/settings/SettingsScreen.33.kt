/*
 * A composable text-size slider that draws a rounded track, a filled part proportional to the
 * current position and a circular thumb, and turns taps and horizontal drags into selections
 * through updateFromPosition. The tap and drag handlers pass the same remembered state holders to
 * that helper: the measured track width, the float visual value and the last emitted raw value.
 * When a new preference arrives, only the emitted value changes during a drag, so the thumb stays
 * under the finger. When the drag ends or is cancelled, the thumb snaps back to the last emitted
 * raw value.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import run.lucy.app.AppTextSizePreference

@Composable
private fun AppTextSizeSlider(
    preference: AppTextSizePreference,
    onTextSizeSelect: (AppTextSizePreference) -> Unit,
    modifier: Modifier = Modifier
)  {
    // Stays 0 until the first layout pass reports the width through onSizeChanged; the handlers
    // rely on it to turn an x offset into a value.
    val trackWidth = remember { mutableStateOf(0) }
    // Held as a Float so the thumb can sit between integer raw values while dragging, whereas
    // emittedRawValue keeps the last integer reported or received.
    val visualValue = remember { mutableStateOf(preference.rawValue.toFloat()) }
    val emittedRawValue = remember { mutableStateOf(preference.rawValue) }
    val isDragging = remember { mutableStateOf(false) }
    val density = LocalDensity.current
    val thumbSize = 24.dp
    // The 24dp thumb size converted to pixels with the current density, passed to offsetForThumb.
    val thumbRadiusPx = with(density) { thumbSize.toPx() }
    // Raw values are mapped onto the track as (value + 2) / 4, clamped to the track
    val fraction = (((visualValue.value + 2f) / 4f).coerceIn(0f, 1f))
    // With the fraction mapping above, raw 0 gives (0 + 2) / 4 = 0.5, so half the track is filled;
    // -2 gives 0 and 2 gives 1, and values beyond that are clamped.
    val primary = appearanceMcpPrimary
    val surfaceContainerHigh = appearanceMcpSurfaceContainerHigh

    // Re-runs whenever a different preference arrives; the emitted value always follows it, but
    // the visual value only follows when no drag is active.
    LaunchedEffect(preference) {
        emittedRawValue.value = preference.rawValue
        if (!isDragging.value) {
            visualValue.value = preference.rawValue.toFloat()
        }
    }

    Box(
        modifier = modifier
            .height(24.dp)
            .onSizeChanged { size ->
                trackWidth.value = size.width
            }
            .pointerInput(trackWidth.value) {
                // Both pointerInput blocks are keyed on the track width, so the gesture detectors
                // restart and pick up the new width after a resize.
                detectTapGestures { offset ->
                    updateFromPosition(onTextSizeSelect, trackWidth, visualValue, emittedRawValue, offset.x)
                }
            }
            .pointerInput(trackWidth.value) {
                // Start and each move push the position through updateFromPosition, and consuming
                // the change keeps enclosing handlers from also acting on the drag; end and cancel
                // both clear the flag and snap to the last emitted integer.
                detectHorizontalDragGestures(
                    onDragStart = { offset ->
                        isDragging.value = true
                        updateFromPosition(onTextSizeSelect, trackWidth, visualValue, emittedRawValue, offset.x)
                    },
                    onDragEnd = {
                        isDragging.value = false
                        visualValue.value = emittedRawValue.value.toFloat()
                    },
                    onDragCancel = {
                        isDragging.value = false
                        visualValue.value = emittedRawValue.value.toFloat()
                    },
                    onHorizontalDrag = { change, _ ->
                        updateFromPosition(onTextSizeSelect, trackWidth, visualValue, emittedRawValue, change.position.x)
                        change.consume()
                    }
                )
            }
            .semantics { contentDescription = "\u5b57\u4f53\u5927\u5c0f\u6ed1\u52a8\u6761\uff1a" + preference.title },
    ) {
        // Background track, full width, 6dp tall and fully rounded.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .height(6.dp)
                .clip(RoundedCornerShape(50))
                .background(surfaceContainerHigh),
        )
        // Filled portion grows from the start edge to the current fraction of the width.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .fillMaxWidth(fraction)
                .height(6.dp)
                .clip(RoundedCornerShape(50))
                .background(primary),
        )
        // Placed from the start edge by offsetForThumb; the layer draws a circular shadow with
        // clip off, and the later clip then shapes the thumb itself.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .offset {
                    offsetForThumb(thumbRadiusPx, fraction, trackWidth, this)
                }
                .size(thumbSize)
                .graphicsLayer {
                    shadowElevation = 8f
                    shape = CircleShape
                    clip = false
                }
                .clip(CircleShape)
                .background(appearanceMcpCard)
                .border(2.dp, appearanceMcpPrimary, CircleShape),
        )
    }
}
