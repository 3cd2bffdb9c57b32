package run.lucy.app.ui.device

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas held as single instances, so each is built once and the same object is
 * passed on every recomposition.
 */
internal object ComposableSingletonsDeviceAppManagementPage {
    /**
     * Loading row: spinner and label share one padded, full-width row, both centred vertically,
     * with the gap set by the same size helper as the padding.
     */
    internal val lambda303307379: @Composable () -> Unit = @Composable {
        Row(
            modifier = Modifier.fillMaxWidth().padding(
                scaledDeviceLayoutSize(
                    16.dp,
                    14.dp,
                    16.dp
                )
            ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(
                scaledDeviceLayoutSize(
                    12.dp,
                    10.dp,
                    12.dp
                )
            )
        ) {
            // The 2.dp stroke is fixed while the indicator's diameter goes through the icon size
            // helper.
            CircularProgressIndicator(
                modifier = Modifier.size(scaledDeviceIconSize(18.dp, 16.dp, 20.dp)),
                strokeWidth = 2.dp,
                color = deviceAccent()
            )
            // Kept to one line; a long label is cut with an ellipsis rather than wrapping and
            // growing the row.
            Text(
                text = "正在加载设备应用",
                color = deviceSecondaryText(),
                fontSize = deviceTokens.listTextSize,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }

    /**
     * Takes a RowScope receiver, so it fits slots that expect row content.
     */
    internal val lambda460725096: @Composable (RowScope.() -> Unit) = @Composable {
        Text("取消")
    }

    internal val lambda2051370420: @Composable () -> Unit = @Composable {
        DeviceAppsLoadingPanel()
    }
}
