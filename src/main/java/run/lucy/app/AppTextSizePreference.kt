/*
 * Five text size steps, each with a stored integer from -2 to 2, a display title and a scale
 * multiplier. The companion restores a step from a stored integer or from a slider position.
 */
package run.lucy.app

enum class AppTextSizePreference(val rawValue: Int) {
    Compact(rawValue = -2),
    Small(rawValue = -1),
    Standard(rawValue = 0),
    Large(rawValue = 1),
    ExtraLarge(rawValue = 2);

    val title: String
        get() = when (this) {
            Compact -> "更小"
            Small -> "较小"
            Standard -> "标准"
            Large -> "较大"
            ExtraLarge -> "更大"
        }

    val scaleFactor: Float
        get() = when (this) {
            Compact -> 0.85f
            Small -> 0.92f
            Standard -> 1f
            Large -> 1.10f
            ExtraLarge -> 1.20f
        }

    companion object {
        fun fromRawValue(rawValue: Int): AppTextSizePreference {
            // Any stored integer outside -2..2 falls back to Standard rather than the nearest
            // step.
            return entries.firstOrNull { it.rawValue == rawValue } ?: Standard
        }

        fun fromSliderValue(value: Float): AppTextSizePreference {
            // toInt truncates toward zero, so 1.7 gives Large and -1.7 gives Small. Out-of-range
            // values are clamped, so 5.0 gives ExtraLarge.
            return fromRawValue(value.toInt().coerceIn(-2, 2))
        }
    }
}
