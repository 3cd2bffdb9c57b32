package run.lucy.app.ui.device

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A labelled row with a title on the left and a value with an optional caption on the right.
@Composable
private fun DeviceDetailValueRow(
    title: String,
    value: String,
    titleDetail: String? = null,
    testTag: String,
) {
    val tokens = deviceTokens
    // A blank value leaves only the title, so no dangling separator is announced. The caption
    // never enters this label.
    val rowSemanticLabel = if (value.isBlank()) title else "$title：$value"
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .testTag(testTag)
            .semantics { contentDescription = rowSemanticLabel }
            .padding(
                horizontal = tokens.listRowHorizontalPadding,
                vertical = scaledDeviceLayoutSize(10.dp, 8.dp, 11.dp),
            ),
        horizontalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(10.dp, 8.dp, 10.dp)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weights 0.88 and 1.24 split the width after spacing, giving the title about 41%
        // (0.88 / 2.12) and the value column about 59%. The title stays on one line and ellipsizes
        // first.
        Text(
            text = title,
            modifier = Modifier.weight(0.88f),
            color = devicePrimaryText(),
            fontSize = tokens.listTextSize,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Column(
            modifier = Modifier.weight(1.24f),
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Values may wrap to two lines, so the row can grow past its 52dp minimum height.
            Text(
                text = value,
                color = deviceSecondaryText(),
                fontSize = tokens.listValueTextSize,
                fontWeight = FontWeight.Normal,
                lineHeight = 18.sp,
                textAlign = TextAlign.End,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Only null skips the caption. An empty string still adds a line and the 2dp gap.
            if (titleDetail != null) {
                Text(
                    text = titleDetail,
                    color = deviceSecondaryText(),
                    fontSize = tokens.listCaptionSize,
                    lineHeight = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.End,
                )
            }
        }
    }
}
