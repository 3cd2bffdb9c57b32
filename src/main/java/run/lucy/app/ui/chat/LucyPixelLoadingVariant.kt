package run.lucy.app.ui.chat

import kotlin.math.abs

internal enum class LucyPixelLoadingVariant {
    ColumnReveal,
    LetterPulse,
    CenterWave,
    Sparkle,
    ;

    companion object {
        /**
         * The same seed string always yields the same variant, so a given seed keeps one animation
         * across recompositions.
         */
        fun random(seed: String): LucyPixelLoadingVariant {
            val values = entries
            val stableSeed = seed.toStablePixelLoadingSeed()
            // abs(Int.MIN_VALUE) would stay negative, so clamp it to a valid index source
            val index = if (stableSeed == Int.MIN_VALUE) Int.MAX_VALUE else abs(stableSeed)
            // Index is never negative here, so the modulo always lands within entries.
            return values[index % values.size]
        }
    }
}

// String.hashCode is fixed by the JVM spec, so the seed is the same on every run.
private fun String.toStablePixelLoadingSeed(): Int = hashCode()
