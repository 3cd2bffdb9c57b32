/*
 * Turns scrubber gestures and touch positions into scroll directions and step counts, lays out a
 * horizontal ruler of message ticks inside the viewport, sizes ticks and bubbles from message
 * text, and formats message times as short labels. The object holds no state. Every position-based
 * function rebuilds the layout through rulerPositions, which calls rulerWidth, so callers must
 * pass the same margin, width, spacing and inset values to each call for the results to agree.
 * Drag-based and position-based functions share the same dead zone and step distance, and
 * shouldStopCruise combines their direction outputs.
 */
package run.lucy.app.ui.chat

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal object ChatTimestampScrubberSupport {
    /**
     * Distances below are in the same units as the translations and x positions that callers pass
     * in.
     */
    const val DeadZone = 24f
    const val StepDistance = 30f
    const val MaximumStep = 12
    const val EdgeHotZoneWidth = 42f
    const val PreferredTickSpacing = 30f
    const val PreferredWidth = 400f
    const val MinimumWidth = 132f
    const val ContentInset = 18f

    /**
     * Returns -1, 0 or 1 along the dominant axis, and ties go to the horizontal axis. So (-40, 10)
     * gives -1, while (10, 10) gives 0 because both values lie inside the 24 dead zone.
     */
    fun scrollDirection(translationX: Float, translationY: Float, deadZone: Float = DeadZone): Int {
        val horizontal = abs(translationX)
        val vertical = abs(translationY)
        if (horizontal <= deadZone && vertical <= deadZone) return 0
        if (horizontal >= vertical) return if (translationX < 0f) -1 else 1
        return if (translationY < 0f) -1 else 1
    }

    /**
     * Counts 1 step inside the dead zone and one more per full step distance beyond it, capped at
     * MaximumStep; a 100 drag gives floor(76 / 30) + 1 = 3.
     */
    fun dragStepCount(translationX: Float, translationY: Float, deadZone: Float = DeadZone): Int {
        val rawDistance = maxOf(abs(translationX), abs(translationY))
        val effectiveDistance = maxOf(rawDistance - deadZone, 0f)
        if (effectiveDistance <= 0f) return 1
        return minOf(MaximumStep, floor(effectiveDistance / StepDistance).toInt() + 1)
    }

    /**
     * Unlike dragStepCount, this starts at zero and adds no extra step, so a 100 drag consumes
     * floor(76 / 30) = 2 steps. Pair it with consumedDistanceForSteps to remove the distance
     * already turned into steps.
     */
    fun consumedStepCount(
        translationX: Float,
        translationY: Float,
        deadZone: Float = DeadZone,
        stepDistance: Float = StepDistance,
        maximumStep: Int = MaximumStep
    ): Int {
        val effectiveDistance = maxOf(maxOf(abs(translationX), abs(translationY)) - deadZone, 0f)
        if (effectiveDistance < stepDistance) return 0
        return minOf(maximumStep, floor(effectiveDistance / stepDistance).toInt())
    }

    /**
     * Negative steps count as zero, so 2 steps give 60 and -1 gives 0.
     */
    fun consumedDistanceForSteps(steps: Int, stepDistance: Float = StepDistance): Float {
        return maxOf(steps, 0) * stepDistance
    }

    /**
     * Worked example: 5 messages in a 360 viewport give available 324, comfortable 324 and needed
     * 36 + 4 * 30 = 156, so the ruler is 156 wide.
     */
    fun rulerWidth(
        messageCount: Int,
        viewportWidth: Float,
        horizontalMargin: Float = 18f,
        preferredWidth: Float = PreferredWidth,
        minimumWidth: Float = MinimumWidth,
        preferredTickSpacing: Float = PreferredTickSpacing,
        contentInset: Float = ContentInset
    ): Float {
        if (viewportWidth <= 0f || messageCount <= 0) return 0f
        val visibleCount = maxOf(messageCount, 1)
        // Available width never drops below minimumWidth, so on a narrow viewport the ruler can be
        // wider than the space between the margins.
        val availableWidth = maxOf(viewportWidth - (horizontalMargin * 2), minimumWidth)
        val comfortableWidth = minOf(availableWidth, preferredWidth)
        val neededWidth = (contentInset * 2) + (maxOf(visibleCount - 1, 0) * preferredTickSpacing)
        // Needed width grows with tick count but is clamped between minimumWidth and the
        // comfortable width.
        return minOf(maxOf(neededWidth, minimumWidth), comfortableWidth)
    }

    /**
     * Returns -1 near the first tick and 1 near the last tick. It returns 0 instead when the
     * selected tick already lies at or beyond the touch on that side.
     */
    fun edgeScrollDirection(
        locationX: Float,
        selectedIndex: Int? = null,
        viewportWidth: Float,
        messageCount: Int,
        horizontalMargin: Float = 18f,
        preferredWidth: Float = PreferredWidth,
        minimumWidth: Float = MinimumWidth,
        preferredTickSpacing: Float = PreferredTickSpacing,
        contentInset: Float = ContentInset,
        edgeHotZoneWidth: Float = EdgeHotZoneWidth
    ): Int {
        val positions = rulerPositions(
            selectedIndex = selectedIndex,
            messageCount = messageCount,
            viewportWidth = viewportWidth,
            horizontalMargin = horizontalMargin,
            preferredWidth = preferredWidth,
            minimumWidth = minimumWidth,
            preferredTickSpacing = preferredTickSpacing,
            contentInset = contentInset
        ) ?: return 0
        // The left zone is checked first, so on a ruler narrow enough for both zones to overlap, a
        // touch in the overlap reports the left side.
        if (locationX <= positions.firstTickX + edgeHotZoneWidth) {
            return if (selectedIndex != null && locationX >= positions.selectedTickX) {
                0
            } else {
                -1
            }
        }
        if (locationX >= positions.lastTickX - edgeHotZoneWidth) {
            return if (selectedIndex != null && locationX <= positions.selectedTickX) {
                0
            } else {
                1
            }
        }
        return 0
    }

    /**
     * Gives the direction of the touch relative to the selected tick, with a neutral band of half
     * redZoneWidth (never under 2) on each side. With the default 24, a touch 12 or less from the
     * tick returns 0.
     */
    fun relativeScrollDirection(
        locationX: Float,
        selectedIndex: Int?,
        messageCount: Int,
        viewportWidth: Float,
        redZoneWidth: Float = DeadZone,
        horizontalMargin: Float = 18f,
        preferredWidth: Float = PreferredWidth,
        minimumWidth: Float = MinimumWidth,
        preferredTickSpacing: Float = PreferredTickSpacing,
        contentInset: Float = ContentInset
    ): Int {
        val positions = rulerPositions(
            selectedIndex = selectedIndex,
            messageCount = messageCount,
            viewportWidth = viewportWidth,
            horizontalMargin = horizontalMargin,
            preferredWidth = preferredWidth,
            minimumWidth = minimumWidth,
            preferredTickSpacing = preferredTickSpacing,
            contentInset = contentInset
        ) ?: return 0
        val half = maxOf(redZoneWidth / 2f, 2f)
        return when {
            locationX < positions.selectedTickX - half -> -1
            locationX > positions.selectedTickX + half -> 1
            else -> 0
        }
    }

    /**
     * Without a layout this returns 1, and inside either edge hot zone it jumps straight to
     * maximumStep.
     */
    fun relativeStepCount(
        locationX: Float,
        selectedIndex: Int?,
        messageCount: Int,
        viewportWidth: Float,
        deadZone: Float = DeadZone,
        edgeHotZoneWidth: Float = EdgeHotZoneWidth,
        stepDistance: Float = StepDistance,
        maximumStep: Int = MaximumStep,
        horizontalMargin: Float = 18f,
        preferredWidth: Float = PreferredWidth,
        minimumWidth: Float = MinimumWidth,
        preferredTickSpacing: Float = PreferredTickSpacing,
        contentInset: Float = ContentInset
    ): Int {
        val positions = rulerPositions(
            selectedIndex = selectedIndex,
            messageCount = messageCount,
            viewportWidth = viewportWidth,
            horizontalMargin = horizontalMargin,
            preferredWidth = preferredWidth,
            minimumWidth = minimumWidth,
            preferredTickSpacing = preferredTickSpacing,
            contentInset = contentInset
        ) ?: return 1

        if (
            locationX <= positions.firstTickX + edgeHotZoneWidth ||
            locationX >= positions.lastTickX - edgeHotZoneWidth
        ) {
            return maximumStep
        }

        // Measured from the selected tick, so a touch 70 to its right gives 46 past the dead zone
        // and floor(46 / 30) + 1 = 2 steps.
        val effectiveDistance = maxOf(abs(locationX - positions.selectedTickX) - deadZone, 0f)
        if (effectiveDistance <= 0f) return 1
        return minOf(maximumStep, floor(effectiveDistance / stepDistance).toInt() + 1)
    }

    /**
     * Null when the viewport width or the message count is not positive.
     */
    fun selectedTickX(
        selectedIndex: Int?,
        messageCount: Int,
        viewportWidth: Float,
        horizontalMargin: Float = 18f,
        preferredWidth: Float = PreferredWidth,
        minimumWidth: Float = MinimumWidth,
        preferredTickSpacing: Float = PreferredTickSpacing,
        contentInset: Float = ContentInset
    ): Float? {
        return rulerPositions(
            selectedIndex = selectedIndex,
            messageCount = messageCount,
            viewportWidth = viewportWidth,
            horizontalMargin = horizontalMargin,
            preferredWidth = preferredWidth,
            minimumWidth = minimumWidth,
            preferredTickSpacing = preferredTickSpacing,
            contentInset = contentInset
        )?.selectedTickX
    }

    /**
     * Collapses each run of whitespace to one space and trims the ends.
     */
    fun normalizedText(text: String): String {
        return text.replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Scores message length from 0 to 1 on a log scale over the first 180 normalized characters.
     */
    fun textWeight(text: String): Float {
        val visible = normalizedText(text).take(180)
        var weight = 0f
        // ASCII characters count for less than wide characters
        for (char in visible) {
            weight += if (char.code < 128) 0.55f else 1f
        }
        if (weight <= 0f) return 0f
        // The score reaches 1 at 90 units; ten ASCII characters give 5.5, and ln(6.5) / ln(91) ≈
        // 0.42.
        return min(1f, (ln(1.0 + weight) / ln(91.0)).toFloat())
    }

    /**
     * Height is 5, plus up to 12 for text weight and up to 5 for selection, giving 5 to 22. The
     * result is then capped at maxHeight, even when maxHeight is below 5.
     */
    fun tickHeight(textWeight: Float, selectionEmphasis: Float, maxHeight: Float): Float {
        val base = 5f + (textWeight.coerceIn(0f, 1f) * 12f) + (selectionEmphasis.coerceIn(0f, 1f) * 5f)
        return minOf(maxOf(base, 5f), maxHeight)
    }

    /**
     * Uses the raw first 34 characters, not normalized text. Ten ASCII characters give 24 + 5.8 *
     * 13 = 99.4, and the result always stays within 42 to 184.
     */
    fun bubbleWidthDp(text: String): Float {
        var units = 0f
        for (char in text.take(34)) {
            units += if (char.code < 128) 0.58f else 1f
        }
        return minOf(maxOf(24f + units * 13f, 42f), 184f)
    }

    /**
     * Returns every index when there are few enough messages. Otherwise it keeps the first, last
     * and clamped selected index and fills the remaining slots at even spacing.
     */
    fun visibleTickIndexes(
        messageCount: Int,
        selectedIndex: Int?,
        maxVisibleTicks: Int = 23
    ): List<Int> {
        if (messageCount <= 0) return emptyList()
        if (messageCount <= maxVisibleTicks) return (0 until messageCount).toList()
        val last = messageCount - 1
        val indexes = linkedSetOf(0, last)
        selectedIndex?.let { indexes += it.coerceIn(0, last) }
        // The set drops duplicates, so a filler index that rounds onto one already kept makes the
        // list shorter than maxVisibleTicks. For 100 messages with 50 selected, 20 slots place
        // ticks at round(k / 21 * 99) for k from 1 to 20.
        val slots = max(maxVisibleTicks - indexes.size, 1)
        repeat(slots) { slot ->
            val progress = (slot + 1).toFloat() / (slots + 1)
            indexes += (progress * last).roundToInt()
        }
        return indexes.sorted()
    }

    /**
     * Fraction of the way from the first tick to the last; a null index counts as 0 and index 3 of
     * 5 gives 0.75. Zero or one message gives 0.5, so a lone tick sits in the middle.
     */
    fun linearProgress(selectedIndex: Int?, messageCount: Int): Float {
        if (messageCount <= 1) return 0.5f
        val safeIndex = (selectedIndex ?: 0).coerceIn(0, messageCount - 1)
        return safeIndex.toFloat() / (messageCount - 1).toFloat()
    }

    /**
     * Same-day messages show HH:mm, the previous two calendar days get fixed labels, and older
     * messages show month, day and time.
     */
    fun scrubberString(
        createdAtMs: Long,
        nowMs: Long = System.currentTimeMillis(),
        locale: Locale = Locale.CHINA
    ): String {
        // Calendar.getInstance with only a locale uses the default time zone, so all day
        // comparisons and formatting follow that zone.
        val chinaZone = Calendar.getInstance(locale).timeZone
        val todayCalendar = Calendar.getInstance(chinaZone, locale)
        val nowCalendar = Calendar.getInstance(chinaZone, locale).apply { timeInMillis = nowMs }
        val messageCalendar = Calendar.getInstance(chinaZone, locale).apply { timeInMillis = createdAtMs }

        if (isSameDay(messageCalendar, nowCalendar)) {
            return formatted(createdAtMs, "HH:mm", locale, chinaZone)
        }

        // todayCalendar is reused, so each step resets it to nowMs before subtracting days. add
        // also rolls the year, which keeps the YEAR and DAY_OF_YEAR comparison correct across the
        // new year.
        val previousDay = todayCalendar.apply {
            timeInMillis = nowMs
            add(Calendar.DAY_OF_YEAR, -1)
        }
        if (isSameDay(messageCalendar, previousDay)) return "昨天"

        val previous2Day = todayCalendar.apply {
            timeInMillis = nowMs
            add(Calendar.DAY_OF_YEAR, -2)
        }
        if (isSameDay(messageCalendar, previous2Day)) return "前天"

        return formatted(createdAtMs, "M-d HH:mm", locale, chinaZone)
    }

    /**
     * Holds the viewport x coordinates of the first tick, the last tick and the selected tick.
     */
    private data class RulerPositions(
        val firstTickX: Float,
        val lastTickX: Float,
        val selectedTickX: Float
    )

    /**
     * Centers a ruler of rulerWidth in the viewport and insets the first and last ticks by
     * contentInset. It then places the selected tick by linearProgress across the space between
     * them.
     */
    private fun rulerPositions(
        selectedIndex: Int?,
        messageCount: Int,
        viewportWidth: Float,
        horizontalMargin: Float = 18f,
        preferredWidth: Float = PreferredWidth,
        minimumWidth: Float = MinimumWidth,
        preferredTickSpacing: Float = PreferredTickSpacing,
        contentInset: Float = ContentInset
    ): RulerPositions? {
        if (viewportWidth <= 0f || messageCount <= 0) return null
        val width = rulerWidth(
            messageCount = messageCount,
            viewportWidth = viewportWidth,
            horizontalMargin = horizontalMargin,
            preferredWidth = preferredWidth,
            minimumWidth = minimumWidth,
            preferredTickSpacing = preferredTickSpacing,
            contentInset = contentInset
        )
        val usableWidth = maxOf(width - (contentInset * 2f), 1f)
        val parentCenter = viewportWidth / 2f
        // Center the ruler in the viewport while keeping it inside the horizontal margins
        val center = min(
            max(parentCenter, horizontalMargin + width / 2f),
            max(horizontalMargin + width / 2f, viewportWidth - horizontalMargin - width / 2f)
        )
        /**
         * With viewport 360 and width 156, the center stays at 180, giving ticks from 120 to 240.
         * With viewport 150 and width 132, the center moves to 84, so the ruler starts at the 18
         * margin.
         */
        val finalLeft = center - width / 2f
        val finalRight = center + width / 2f
        val firstX = finalLeft + contentInset
        val lastX = finalRight - contentInset
        /**
         * The index is clamped first, so an index past the end snaps to the last tick and a
         * negative one to the first.
         */
        val progress = linearProgress(selectedIndex = selectedIndex?.coerceIn(0, messageCount - 1), messageCount = messageCount)
        val selectedX = firstX + (usableWidth * progress)
        return RulerPositions(firstTickX = firstX, lastTickX = lastX, selectedTickX = selectedX)
    }

    /**
     * Matches calendar days by year and day of year, each read in its calendar's own time zone.
     */
    private fun isSameDay(left: Calendar, right: Calendar): Boolean {
        return left.get(Calendar.YEAR) == right.get(Calendar.YEAR) &&
            left.get(Calendar.DAY_OF_YEAR) == right.get(Calendar.DAY_OF_YEAR)
    }

    private fun formatted(timeInMillis: Long, pattern: String, locale: Locale, timeZone: TimeZone): String {
        val formatter = SimpleDateFormat(pattern, locale)
        formatter.timeZone = timeZone
        return formatter.format(Date(timeInMillis))
    }

    /**
     * Step size grows with the message count; counts outside every listed range, including
     * negatives, fall to 12.
     */
    fun cruiseStepCount(messageCount: Int): Int {
        return when (messageCount) {
            in 0..80 -> 1
            in 81..200 -> 2
            in 201..500 -> 3
            in 501..1000 -> 4
            in 1001..2000 -> 6
            in 2001..5000 -> 8
            else -> 12
        }
    }

    /**
     * Returns false when not moving and true once the edge direction reads 0. It also returns true
     * when either the relative or the drag direction points opposite to the current one, and false
     * otherwise.
     */
    fun shouldStopCruise(
        currentDirection: Int,
        dragDirection: Int,
        relativeDirection: Int,
        edgeDirection: Int
    ): Boolean {
        if (currentDirection == 0) return false
        if (edgeDirection == 0) return true
        val targetDirection = -currentDirection
        if (relativeDirection == targetDirection) return true
        if (dragDirection == targetDirection) return true
        return false
    }
}
