/*
 * Renders one model usage record as a list row and turns its raw timestamp text into display
 * strings. ModelUsageRecordRow shows the model name and invocation type on the left, and the cost,
 * a fixed unit label and a time on the right. The time comes from modelUsageRecordTime. That
 * function, like modelUsageRecordDay, first tries a strict offset timestamp parse through
 * parseModelUsageOffsetDateTime and falls back to slicing the raw string when that parse fails.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale
import kotlin.text.Regex
import run.lucy.app.CephalonModelUsageRecord

private val ModelUsageOnSurface = Color(0xFF191C1E)
private val ModelUsageOnSurfaceVariant = Color(0xFF434656)

/**
 * Weight 590 sits between Medium (500) and SemiBold (600); the same value is reused for emphasised
 * numbers.
 */
internal val SettingsRowTitleWeight = FontWeight(590)

internal val SettingsEmphasisTextWeight = FontWeight(590)

@Composable
private fun ModelUsageRecordRow(record: CephalonModelUsageRecord) {
    // The row is at least 56dp tall. Its two columns are vertically centred against each other.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(enabled = false, onClick = {})
            .padding(16.dp)
            .testTag("chatProfileModelUsageRecordRow"),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives this column all width left after the right column is measured, so long
        // model names are ellipsized instead of pushing the cost off screen.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                text = record.modelName,
                color = ModelUsageOnSurface,
                fontSize = 16.sp,
                fontWeight = SettingsRowTitleWeight,
                lineHeight = 24.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Locale.ROOT keeps the uppercasing independent of the device language.
            Text(
                text = record.invocationType.uppercase(Locale.ROOT),
                color = ModelUsageOnSurfaceVariant,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                modifier = Modifier.padding(top = 4.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.Center,
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Baseline alignment lines up the 16sp cost and the 12sp label on their text
                // baselines rather than their tops.
                Text(
                    text = record.brainCostText,
                    modifier = Modifier.alignByBaseline(),
                    color = ModelUsageOnSurface,
                    fontSize = 16.sp,
                    fontWeight = SettingsEmphasisTextWeight,
                    lineHeight = 24.sp,
                    maxLines = 1,
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    text = "脑力值",
                    modifier = Modifier.alignByBaseline(),
                    color = ModelUsageOnSurfaceVariant,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    maxLines = 1,
                )
            }
            Text(
                text = modelUsageRecordTime(record.createdAtText),
                modifier = Modifier.padding(top = 4.dp),
                color = ModelUsageOnSurfaceVariant,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                maxLines = 1,
            )
        }
    }
}

/**
 * Yields the parsed calendar date, or else the first ten raw characters, or "-" when those are
 * blank.
 */
private fun modelUsageRecordDay(value: String): String =
    parseModelUsageOffsetDateTime(value)?.toLocalDate()?.toString() ?: value.take(10).ifBlank { "-" }

private fun modelUsageRecordTime(value: String): String {
    // On a successful parse the time is the wall-clock time in the timestamp's own offset, always
    // with seconds.
    parseModelUsageOffsetDateTime(value)?.toLocalTime()?.format(DateTimeFormatter.ofPattern("HH:mm:ss"))?.let { return it }

    // Not an ISO offset timestamp: pull an HH:mm[:ss] part out of the raw text.
    val compact = value
        .substringAfter("T", value)
        .substringAfter(" ", value)
        .removeSuffix("Z")
        .substringBefore("+")
        .substringBefore(".")

    // The whole string must match. For example, raw text "x 12:30" slices to "12:30" and is padded
    // to "12:30:00". Any non-matching result returns the untouched input.
    return compact.takeIf { Regex("""\d{2}:\d{2}(:\d{2})?""").matches(it) }
        ?.let { if (it.length == 5) "$it:00" else it }
        ?: value
}

private fun parseModelUsageOffsetDateTime(value: String): OffsetDateTime? =
    try {
        // The default parser requires an explicit offset or Z, so timestamps without one yield
        // null here. Only parse failures are caught.
        OffsetDateTime.parse(value)
    } catch (_: DateTimeParseException) {
        null
    }
