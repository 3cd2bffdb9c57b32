/*
 * Holds fixed Compose content for a device album page: Chinese text labels for actions such as
 * delete (删除), cancel (取消), done (完成) and details (详情), plus matching DeviceIcon glyphs. Colors
 * come from deviceTokens, so the labels follow that token set, except one details title that is
 * hard-coded black.
 */
package run.lucy.app.ui.device

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Object vals are initialized once, so each caller gets the same lambda instance every time
 * instead of a new one.
 */
internal object ComposableSingletonsDeviceAlbumPage {
    /**
     * A RowScope receiver means these can run only inside a RowScope, such as a Row-based content
     * slot.
     */
    internal val `lambda$1175669229`: @Composable RowScope.() -> Unit = @Composable {
        Text("删除", color = deviceTokens.mediaDestructive)
    }

    internal val `lambda$-960213973`: @Composable RowScope.() -> Unit = @Composable {
        Text("取消")
    }

    internal val `lambda$1606513990`: @Composable () -> Unit = @Composable {
        Text("删除设备文件", fontWeight = FontWeight.SemiBold)
    }

    internal val `lambda$1106493123`: @Composable RowScope.() -> Unit = @Composable {
        Text("完成")
    }

    /**
     * Hard-coded black, unlike the details label below, which uses mediaPrimaryText.
     */
    internal val `lambda$-45628662`: @Composable () -> Unit = @Composable {
        Text("详情", color = Color.Black, fontWeight = FontWeight.SemiBold)
    }

    internal val `lambda$2093303449`: @Composable RowScope.() -> Unit = @Composable {
        Text("完成")
    }

    internal val `lambda$-1688509198`: @Composable () -> Unit = @Composable {
        Text("管理目录", fontWeight = FontWeight.SemiBold)
    }

    /**
     * From here on, text lambdas alternate with DeviceIcon lambdas for full-screen view, save to
     * album, download to folder, details and delete.
     */
    internal val `lambda$1480958545`: @Composable () -> Unit = @Composable {
        Text("全屏查看", color = deviceTokens.mediaPrimaryText)
    }

    /**
     * Every icon here passes the same 18.dp and 2.dp values, with the label's color token.
     */
    internal val `lambda$-674414994`: @Composable () -> Unit = @Composable {
        DeviceIcon(DeviceIconKind.PlayRectangle, deviceTokens.mediaPrimaryText, 18.dp, 2.dp)
    }

    internal val `lambda$-656479942`: @Composable () -> Unit = @Composable {
        Text("保存到手机相册", color = deviceTokens.mediaPrimaryText)
    }

    internal val `lambda$-1796214249`: @Composable () -> Unit = @Composable {
        DeviceIcon(DeviceIconKind.PhotoStack, deviceTokens.mediaPrimaryText, 18.dp, 2.dp)
    }

    internal val `lambda$525940684`: @Composable () -> Unit = @Composable {
        Text("下载到文件夹", color = deviceTokens.mediaPrimaryText)
    }

    internal val `lambda$-890051543`: @Composable () -> Unit = @Composable {
        DeviceIcon(DeviceIconKind.Folder, deviceTokens.mediaPrimaryText, 18.dp, 2.dp)
    }

    internal val `lambda$694356981`: @Composable () -> Unit = @Composable {
        Text("详情", color = deviceTokens.mediaPrimaryText)
    }

    internal val `lambda$1430459666`: @Composable () -> Unit = @Composable {
        DeviceIcon(DeviceIconKind.Info, deviceTokens.mediaPrimaryText, 18.dp, 2.dp)
    }

    internal val `lambda$2032849236`: @Composable () -> Unit = @Composable {
        Text("删除", color = deviceTokens.mediaDestructive)
    }

    /**
     * Uses mediaDestructive to match the delete label above.
     */
    internal val `lambda$-1526015375`: @Composable () -> Unit = @Composable {
        DeviceIcon(DeviceIconKind.Delete, deviceTokens.mediaDestructive, 18.dp, 2.dp)
    }
}
