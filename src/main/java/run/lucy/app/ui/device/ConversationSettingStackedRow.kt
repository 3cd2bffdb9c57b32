/*
 * A read-only settings row that stacks its title over its value, with an optional detail line
 * below, for values too long to share a line with the title. The whole row is one accessibility
 * node described by contentDescription.
 */
package run.lucy.app.ui.device

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun ConversationSettingStackedRow(
    title: String,
    value: String,
    detail: String?,
    testTag: String,
    contentDescription: String,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = scaledDeviceLayoutSize(DeviceConversationStackedRowMinHeight))
            .testTag(testTag)
            .clearAndSetSemantics { this.contentDescription = contentDescription }
            .padding(
                horizontal = DeviceConversationRowHorizontalPadding,
                vertical = DeviceConversationRowVerticalPadding,
            ),
        verticalArrangement = Arrangement.spacedBy(DeviceConversationRowDetailGap),
    ) {
        Text(title, color = devicePrimaryText(), fontSize = deviceTokens.listTextSize, fontWeight = FontWeight.Medium)
        if (value.isNotBlank()) {
            Text(value, color = deviceSecondaryText(), fontSize = deviceTokens.listValueTextSize)
        }
        if (detail != null) {
            Text(detail, color = deviceSecondaryText(), fontSize = deviceTokens.listCaptionSize, lineHeight = DeviceAdvancedDetailLineHeight)
        }
    }
}
