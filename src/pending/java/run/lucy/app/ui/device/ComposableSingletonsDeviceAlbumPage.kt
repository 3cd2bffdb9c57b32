package run.lucy.app.ui.device

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Holds shared composable lambdas for the device album page. None of them capture anything, so one
 * instance per lambda can be reused across every recomposition.
 */
internal object `ComposableSingletons$DeviceAlbumPageKt` {
    /**
     * Each key must stay unique within this object. Compose uses it to tell these lambdas apart,
     * so duplicating a key would mix up their slots.
     */
    internal val `lambda$1175669229`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 1_175_669_229,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text("删除", color = deviceTokens.mediaDestructive)
    } as @Composable RowScope.() -> Unit

    internal val `lambda$-960213973`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -960_213_973,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text("取消")
    } as @Composable RowScope.() -> Unit

    internal val `lambda$1606513990`: @Composable () -> Unit = composableLambdaInstance(
        key = 1_606_513_990,
        tracked = false,
    ) @Composable {
        // This title shares the delete wording with the red action above, but it uses the default
        // color and is not marked as destructive.
        Text("删除设备文件", fontWeight = FontWeight.SemiBold)
    } as @Composable () -> Unit

    internal val `lambda$1106493123`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 1_106_493_123,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text("完成")
    } as @Composable RowScope.() -> Unit

    internal val `lambda$-45628662`: @Composable () -> Unit = composableLambdaInstance(
        key = -45_628_662,
        tracked = false,
    ) @Composable {
        // The color is a fixed black instead of a device token, unlike the menu labels below, so
        // it will not follow the theme.
        Text("详情", color = Color.Black, fontWeight = FontWeight.SemiBold)
    } as @Composable () -> Unit

    internal val `lambda$2093303449`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 2_093_303_449,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text("完成")
    } as @Composable RowScope.() -> Unit

    internal val `lambda$-1688509198`: @Composable () -> Unit = composableLambdaInstance(
        key = -1_688_509_198,
        tracked = false,
    ) @Composable {
        Text("管理目录", fontWeight = FontWeight.SemiBold)
    } as @Composable () -> Unit

    internal val `lambda$1480958545`: @Composable () -> Unit = composableLambdaInstance(
        key = 1_480_958_545,
        tracked = false,
    ) @Composable {
        Text("全屏查看", color = deviceTokens.mediaPrimaryText)
    } as @Composable () -> Unit

    internal val `lambda$-674414994`: @Composable () -> Unit = composableLambdaInstance(
        key = -674_414_994,
        tracked = false,
    ) @Composable {
        // Every menu icon uses the same 18.dp and 2.dp arguments. Change them together so the
        // items stay aligned.
        DeviceIcon(DeviceIconKind.PlayRectangle, deviceTokens.mediaPrimaryText, 18.dp, 2.dp)
    } as @Composable () -> Unit

    internal val `lambda$-656479942`: @Composable () -> Unit = composableLambdaInstance(
        key = -656_479_942,
        tracked = false,
    ) @Composable {
        Text("保存到手机相册", color = deviceTokens.mediaPrimaryText)
    } as @Composable () -> Unit

    internal val `lambda$-1796214249`: @Composable () -> Unit = composableLambdaInstance(
        key = -1_796_214_249,
        tracked = false,
    ) @Composable {
        DeviceIcon(DeviceIconKind.PhotoStack, deviceTokens.mediaPrimaryText, 18.dp, 2.dp)
    } as @Composable () -> Unit

    internal val `lambda$525940684`: @Composable () -> Unit = composableLambdaInstance(
        key = 525_940_684,
        tracked = false,
    ) @Composable {
        Text("下载到文件夹", color = deviceTokens.mediaPrimaryText)
    } as @Composable () -> Unit

    internal val `lambda$-890051543`: @Composable () -> Unit = composableLambdaInstance(
        key = -890_051_543,
        tracked = false,
    ) @Composable {
        DeviceIcon(DeviceIconKind.Folder, deviceTokens.mediaPrimaryText, 18.dp, 2.dp)
    } as @Composable () -> Unit

    internal val `lambda$694356981`: @Composable () -> Unit = composableLambdaInstance(
        key = 694_356_981,
        tracked = false,
    ) @Composable {
        Text("详情", color = deviceTokens.mediaPrimaryText)
    } as @Composable () -> Unit

    internal val `lambda$1430459666`: @Composable () -> Unit = composableLambdaInstance(
        key = 1_430_459_666,
        tracked = false,
    ) @Composable {
        DeviceIcon(DeviceIconKind.Info, deviceTokens.mediaPrimaryText, 18.dp, 2.dp)
    } as @Composable () -> Unit

    internal val `lambda$2032849236`: @Composable () -> Unit = composableLambdaInstance(
        key = 2_032_849_236,
        tracked = false,
    ) @Composable {
        // Unlike the row-scoped delete label above, this has no receiver. Both use the destructive
        // token, so keep the two in sync.
        Text("删除", color = deviceTokens.mediaDestructive)
    } as @Composable () -> Unit

    internal val `lambda$-1526015375`: @Composable () -> Unit = composableLambdaInstance(
        key = -1_526_015_375,
        tracked = false,
    ) @Composable {
        DeviceIcon(DeviceIconKind.Delete, deviceTokens.mediaDestructive, 18.dp, 2.dp)
    } as @Composable () -> Unit
}
