/*
 * Keeps fixed Compose text lambdas as top-level values, so each is built once and reused as slot
 * content; those with a RowScope receiver fit button-style content slots, the rest plain title or
 * body slots.
 */
package run.lucy.app.ui.device

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal val ClearCacheLabel: @Composable () -> Unit = { Text("清理媒体渲染缓存", color = devicePrimaryText()) }

internal val ClearLabel: @Composable RowScope.() -> Unit = { Text("清理", color = deviceDestructive()) }

internal val CancelSecondaryLabel: @Composable RowScope.() -> Unit = { Text("取消", color = deviceSecondaryText()) }

internal val RemoveConfigTitle: @Composable () -> Unit = { Text("解除本机接入配置？", fontWeight = FontWeight.SemiBold) }

/**
 * lineHeight 20 sp keeps spacing even if this notice wraps.
 */
internal val RemoveConfigDescription: @Composable () -> Unit = { Text("不会向外部平台执行远端注销。", lineHeight = 20.sp) }

internal val RemoveConfigLabel: @Composable RowScope.() -> Unit = { Text("解除配置", color = deviceDestructive()) }

/**
 * No colour is passed, so Text uses the surrounding content colour, unlike CancelSecondaryLabel.
 */
internal val CancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }
