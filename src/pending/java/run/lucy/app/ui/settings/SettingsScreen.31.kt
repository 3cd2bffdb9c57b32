/*
 * Renders two parts of the settings feedback form: a thumbnail tile for an attached image draft
 * with a round remove button, and a card showing the submission state. The thumbnail decodes the
 * draft's base64 payload into a bitmap and lays the remove control over its top-end corner.
 * Removal is left entirely to the caller through onRemove. The status card shows exactly one
 * state: submitting comes before a report id, and a report id comes before a plain status message.
 */
package run.lucy.app.ui.settings

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.FeedbackImageDraft

/**
 * Both sizes go through scaledSettingsIconSize before use, so these are base values and not the
 * final rendered sizes.
 */
private val FeedbackImageRemoveButtonSize = 20.dp
private val FeedbackImageRemoveIconSize = 11.dp

@Composable
private fun FeedbackImageThumbnail(
    draft: FeedbackImageDraft,
    onRemove: () -> Unit,
) {
    // Decode once per image payload; undecodable data falls back to a placeholder tile.
    val bitmap = remember(draft.base64Data) {
        // runCatching turns a malformed base64 string, on which decode throws
        // IllegalArgumentException, into null. decodeByteArray returns null for bytes that form no
        // recognized image, so both failures reach the placeholder branch.
        runCatching {
            val bytes = Base64.decode(draft.base64Data, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        }.getOrNull()
    }
    // TopEnd alignment puts the remove button over the image's upper-right corner in left-to-right
    // layouts. The image and placeholder use matchParentSize, so they fill the 76dp box whatever
    // the alignment.
    Box(
        modifier = Modifier.size(76.dp),
        contentAlignment = Alignment.TopEnd,
    ) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .matchParentSize()
                    .clip(RoundedCornerShape(12.dp)),
            )
        } else {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .clip(RoundedCornerShape(12.dp))
                    .background(getTertiaryFill()),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "图片",
                    color = getSecondaryText(),
                    fontSize = 12.sp,
                )
            }
        }
        // The button is drawn after the image so it sits on top. clip comes before background and
        // clickable, so both the dark fill and the touch ripple stay circular.
        Box(
            modifier = Modifier
                .padding(4.dp)
                .size(FeedbackImageRemoveButtonSize.scaledSettingsIconSize())
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.72f))
                .clickable(onClick = onRemove)
                .semantics {
                    // The spoken description sits on the clickable box, so the icon inside sets
                    // its own description to null and is not announced twice.
                    contentDescription = "移除图片"
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Outlined.Close,
                contentDescription = null,
                modifier = Modifier.size(FeedbackImageRemoveIconSize.scaledSettingsIconSize()),
                tint = Color.White,
            )
        }
    }
}

@Composable
private fun FeedbackStatusCard(
    isSubmitting: Boolean,
    submittedReportId: String?,
    status: String?,
    statusIsError: Boolean,
) {
    // Branch order sets priority: while isSubmitting is true, any report id or status is ignored.
    // When all three are false or null, nothing is drawn.
    when {
        isSubmitting -> SettingsGlassCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(22.dp))
                Spacer(Modifier.width(10.dp))
                Text("正在确认云端已收录。", color = MaterialTheme.colorScheme.primary)
            }
        }

        submittedReportId != null -> SettingsGlassCard(
            modifier = Modifier.testTag("feedbackSubmitSucceeded"),
        ) {
            Text(
                text = submittedReportId,
                color = MaterialTheme.colorScheme.primary,
                fontSize = 13.sp,
            )
        }

        // statusIsError only matters in this branch, where it chooses both the test tag and the
        // red text color.
        status != null -> SettingsGlassCard(
            modifier = Modifier.testTag(
                if (statusIsError) "feedbackSubmitFailed" else "feedbackSubmitStatus",
            ),
        ) {
            Text(
                text = status,
                color = if (statusIsError) Color.Red else MaterialTheme.colorScheme.primary,
                fontSize = 13.sp,
            )
        }
    }
}
