/*
 * Settings-screen UI fragments kept as top-level composable lambda values, so one instance can be
 * passed straight into slot parameters for dialog titles and messages, card bodies, top-bar icons
 * and list rows. The fragments hold no state. Colours, font weights and icon sizes come from
 * constants elsewhere in the package, so changing one of those restyles every fragment that uses
 * it. Lambdas with a ColumnScope or RowScope receiver can only be invoked inside a Column or Row
 * respectively.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.ui.device.DeviceIcon
import run.lucy.app.ui.device.DeviceIconKind

/**
 * Dialog title with fixed text in the primary text colour, like the three titles that follow it.
 */
internal val clearSessionCacheTitle: @Composable () -> Unit = { Text("清理会话缓存", color = PrimaryText) }

internal val switchAccountTitle: @Composable () -> Unit = { Text("切换账号？", color = PrimaryText) }

internal val logoutTitle: @Composable () -> Unit = { Text("退出当前账号？", color = PrimaryText) }

internal val cancelDeletionTitle: @Composable () -> Unit = { Text("取消账号注销？", color = PrimaryText) }

/**
 * Body text for the cancel-deletion dialog, in the secondary colour so it reads below the title.
 */
internal val cancelDeletionMessage: @Composable () -> Unit = {
    Text(
        "取消后账号会退出注销冷静期，当前登录状态会继续保留。",
        color = secondaryText,
    )
}

/**
 * Although it already runs in a ColumnScope, it lays out its own inner Column, so the 20/18 dp
 * padding and 12 dp gap apply inside whatever card hosts it.
 */
internal val deletionCardBody: @Composable (ColumnScope.() -> Unit) = {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "注销账号",
            color = PrimaryText,
            fontSize = 22.sp,
            fontWeight = SettingsTopBarTitleWeight,
            lineHeight = 30.sp,
        )
        // The 30-day period is written into this literal, so it must be edited by hand if that
        // period changes.
        Text(
            text = "提交后账号会进入 30 天冷静期。冷静期内登录脑花可以取消注销；到期后服务端会正式注销账号。",
            color = secondaryText,
            fontSize = 15.sp,
            lineHeight = 23.sp,
        )
    }
}

/**
 * Renders nothing; use it where a slot parameter must be filled but should stay empty.
 */
internal val placeholderSlot: @Composable () -> Unit = {}

/**
 * Empty slot for parameters whose type needs a RowScope receiver.
 */
internal val placeholderRowSlot: @Composable RowScope.() -> Unit = {}

internal val backChevronIcon: @Composable () -> Unit = {
    DeviceIcon(
        DeviceIconKind.ChevronLeft,
        tint = PrimaryText,
        size = scaledSettingsIconSize(SettingsBackIconSize),
        strokeWidth = 2.4.dp,
    )
}

/**
 * Takes the same size as an icon button's hit area, so the row keeps the spacing it would have
 * with a button there.
 */
internal val topBarSpacer: @Composable (RowScope.() -> Unit) = { Spacer(Modifier.size(SettingsIconButtonHitSize)) }

internal val emptyArchivedSessionsText: @Composable (ColumnScope.() -> Unit) = {
    Text(
        "暂无已归档会话",
        color = secondaryText,
        fontSize = 15.sp,
        modifier = Modifier.padding(16.dp),
    )
}

internal val feedbackRow: @Composable (ColumnScope.() -> Unit) = {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Circular icon frame; the fill is the tertiary colour at 62% alpha, not fully opaque.
        Box(
            modifier = Modifier
                .size(scaledSettingsIconSize(FeedbackHeaderIconFrameSize))
                .clip(CircleShape)
                .background(TertiaryFill.copy(alpha = 0.62f)),
            contentAlignment = Alignment.Center,
        ) {
            DeviceIcon(
                DeviceIconKind.FaComment,
                tint = NeutralIconColor,
                size = scaledSettingsIconSize(FeedbackHeaderIconSize),
                strokeWidth = 2.0.dp,
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) comes from the enclosing Row's scope and gives this column all the width left
        // after the icon frame and the 12 dp spacer.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "反馈与投诉",
                color = PrimaryText,
                fontSize = 17.sp,
                fontWeight = SettingsRowTitleWeight,
            )
            Spacer(Modifier.height(3.dp))
            Text(
                text = "入口来源：设置",
                color = secondaryText,
                fontSize = 12.sp,
            )
        }
    }
}

internal val submittingRow: @Composable (ColumnScope.() -> Unit) = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // An 18 dp spinner with a 10 dp gap before the label keeps this row compact next to 12 sp
        // text.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = AccentBlue,
            strokeWidth = 2.dp,
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = "正在提交",
            color = PrimaryText,
            fontSize = 12.sp,
            fontWeight = SettingsEmphasisTextWeight,
        )
    }
}
