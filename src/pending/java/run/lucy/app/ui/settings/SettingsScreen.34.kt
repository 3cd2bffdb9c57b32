/*
 * Slider state lives in MutableState holders owned by the caller, and these helpers read and write
 * it. updateFromPosition turns a drag into a position and a step, and calls onChange only when the
 * step changes. sliderThumbOffset reads the same width. A width must be stored with setSliderWidth
 * before any drag has effect.
 */
package run.lucy.app.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import run.lucy.app.AppTextSizePreference

// Private helpers for the app text size slider: reading and writing its stored width,
// position, step and active flag, mapping a drag position to a preference step, and
// computing the thumb offset.

private fun sliderWidth(widthState: MutableState<Int>): Int = widthState.value

private fun setSliderWidth(widthState: MutableState<Int>, value: Int) {
    widthState.value = value
}

private fun sliderPosition(positionState: MutableState<Float>): Float = positionState.value

private fun setSliderPosition(positionState: MutableState<Float>, value: Float) {
    positionState.value = value
}

private fun sliderStep(stepState: MutableState<Int>): Int = stepState.value

private fun setSliderStep(stepState: MutableState<Int>, value: Int) {
    stepState.value = value
}

private fun isActive(activeState: MutableState<Boolean>): Boolean = activeState.value

private fun setActive(activeState: MutableState<Boolean>, value: Boolean) {
    activeState.value = value
}

// Maps a drag position across the slider width onto the range -2..2 and reports
// a new preference whenever the rounded step changes.
private fun updateFromPosition(
    onChange: (AppTextSizePreference) -> Unit,
    widthState: MutableState<Int>,
    positionState: MutableState<Float>,
    stepState: MutableState<Int>,
    position: Float,
) {
    // While no width is stored, a drag changes nothing and sends no preference, and the division
    // below never sees zero.
    if (sliderWidth(widthState) <= 0) return
    // For example, width 400 and position 300 give 300 / 400 * 4 - 2 = 1.0. Drags past either edge
    // clamp to -2 or 2.
    val clamped = (position / sliderWidth(widthState) * 4f - 2f).coerceIn(-2f, 2f)
    setSliderPosition(positionState, clamped)
    val rounded = clamped.roundToInt().coerceIn(-2, 2)
    // Sub-step drags update only the position, so onChange fires once per step crossed.
    if (rounded != sliderStep(stepState)) {
        setSliderStep(stepState, rounded)
        onChange(AppTextSizePreference.fromRawValue(rounded))
    }
}

private fun Density.sliderThumbOffset(inset: Float, scale: Float, widthState: MutableState<Int>): IntOffset {
    // With width 200, inset 40 and scale 0.5, travel is 160 and x is 80. A width below the inset
    // gives 0 rather than a negative offset.
    val travelPx = (sliderWidth(widthState) - inset).coerceAtLeast(0f)
    return IntOffset((travelPx * scale).roundToInt(), 0)
}
