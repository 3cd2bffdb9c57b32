/*
 * Builds a fixed-height label/value row whose start padding and divider inset both use
 * deviceTokens.menuDividerStart, so the text lines up with the divider.
 */
package run.lucy.app.ui.device

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Lays out a title and a value on one line with a divider below.
@Composable
fun InfoRow(
    title: String,
    value: String
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .padding(
                    start = deviceTokens.menuDividerStart,
                    end = deviceTokens.listRowHorizontalPadding
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title all width left after the value, which pushes the value to
            // the row's end.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                fontSize = deviceTokens.listTextSize,
                fontWeight = FontWeight.Medium,
                color = devicePrimaryText()
            )
            // Row measures this unweighted value before the weighted title, so a long value can
            // narrow the title; one line with an ellipsis keeps it within the 48dp height.
            Text(
                text = value,
                color = deviceSecondaryText(),
                fontSize = deviceTokens.listTextSize,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        // Uses the same start inset as the row's padding, so the divider begins under the title
        // text.
        DeviceDivider(startInset = deviceTokens.menuDividerStart)
    }
}
