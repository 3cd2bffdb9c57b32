/*
 * Holds two fixed composable lambdas, created once with this object, each of which shows a single
 * text label.
 */
package run.lucy.app.ui.device

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsDeviceConnectivityPage {
    /**
     * Its RowScope receiver means it can only be passed where Row-scoped content is expected.
     */
    internal val lambda1008946695: @Composable (RowScope.() -> Unit) = @Composable {
        Text("知道了")
    }

    internal val lambda549170176: @Composable () -> Unit = @Composable {
        Text("蓝牙权限不可用")
    }
}
