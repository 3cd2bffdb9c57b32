/*
 * Renders the body of the account-closure status card from a SettingsScreenState and reports taps
 * only through three no-argument callbacks, so the caller owns every state change. A header row
 * shows an icon, a title, a status line and an optional closure button. An optional message line
 * follows, then a row of buttons that depends on userStatus. The busy flag disables every button
 * together, and the status line comes from accountClosureStatusText.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.CephalonUserStatus
import run.lucy.app.ui.device.DeviceIcon
import run.lucy.app.ui.device.DeviceIconKind

/**
 * canSubmit decides only whether the closure button exists at all, while busy keeps every button
 * visible but disabled. This lets a request in flight block repeat taps without changing the
 * layout.
 */
@Composable
private fun AccountClosureStatusCardContent(
    state: SettingsScreenState,
    canSubmit: Boolean,
    busy: Boolean,
    onCreate: () -> Unit,
    onCancel: () -> Unit,
    onRefresh: () -> Unit
) = Column(
    modifier = Modifier.fillMaxWidth().padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
    horizontalAlignment = Alignment.Start
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon and tint are chosen separately. Closed and ToClose get the warning icon, and
        // Active and Unknown get the shield. The tint is primaryText only for Active, so Unknown
        // shows a shield in destructiveColor.
        DeviceIcon(
            kind = when (state.userStatus) {
                CephalonUserStatus.Closed,
                CephalonUserStatus.ToClose -> DeviceIconKind.Warning

                else -> DeviceIconKind.Shield
            },
            tint = if (state.userStatus == CephalonUserStatus.Active) {
                primaryText
            } else {
                destructiveColor
            },
            size = 20.dp.scaledSettingsIconSize(),
            strokeWidth = 2.dp
        )
        // weight(1f) lets this column take the space left after the icon and the optional button,
        // so the title and status line shrink instead of pushing the button off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            SingleLineFittedText(
                text = "\u8d26\u53f7\u72b6\u6001",
                maxFontSize = SettingsRowTitleSize,
                color = primaryText,
                fontWeight = SettingsRowTitleWeight,
                lineHeight = 24.sp,
                minFontSize = SettingsFittedDenseTextMinSize
            )
            // The status line uses destructiveColor only during ToClose. Closed and Unknown keep
            // secondaryText here, even though their icon is tinted destructive.
            Text(
                text = accountClosureStatusText(state),
                color = if (state.userStatus == CephalonUserStatus.ToClose) {
                    destructiveColor
                } else {
                    secondaryText
                },
                fontSize = 12.sp,
                lineHeight = 17.sp
            )
        }

        if (canSubmit) {
            SettingsInlineDangerAction(
                label = "\u6ce8\u9500\u8d26\u53f7",
                enabled = !busy,
                testTag = "chatSettingsOpenAccountClosureButton",
                contentDescription = "\u7533\u8bf7\u6ce8\u9500\u8d26\u53f7",
                onClick = onCreate
            )
        }
    }

    // The message appears only when it is non-null and not blank, so a value of spaces hides the
    // line. Its color follows accountClosureMessageIsError, not userStatus.
    state.accountClosureMessage?.takeIf(String::isNotBlank)?.let { message ->
        Text(
            message,
            modifier = Modifier.testTag("chatSettingsAccountClosureStatus"),
            color = if (state.accountClosureMessageIsError) {
                destructiveColor
            } else {
                secondaryText
            },
            fontSize = 12.sp,
            lineHeight = 17.sp
        )
    }

    when (state.userStatus) {
        // During ToClose the cancel and refresh buttons split the width equally. Each label
        // switches to its in-progress text only when accountClosureRequestState matches its own
        // action: Cancelling for the first button, Refreshing for the second.
        CephalonUserStatus.ToClose -> Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            SettingsPillButton(
                text = if (state.accountClosureRequestState == AccountClosureRequestState.Cancelling) {
                    "\u53d6\u6d88\u4e2d"
                } else {
                    "\u53d6\u6d88\u6ce8\u9500"
                },
                tone = SettingsButtonTone.Accent,
                highlighted = true,
                enabled = !busy,
                modifier = Modifier.weight(1f),
                testTag = "chatSettingsCancelAccountClosureButton",
                contentDescription = "\u53d6\u6d88\u8d26\u53f7\u6ce8\u9500",
                onClick = onCancel
            )
            SettingsPillButton(
                text = if (state.accountClosureRequestState == AccountClosureRequestState.Refreshing) {
                    "\u5237\u65b0\u4e2d"
                } else {
                    "\u5237\u65b0\u72b6\u6001"
                },
                tone = SettingsButtonTone.Neutral,
                highlighted = false,
                enabled = !busy,
                modifier = Modifier.weight(1f),
                testTag = "chatSettingsRefreshAccountClosureStatusButton",
                contentDescription = "\u5237\u65b0\u8d26\u53f7\u6ce8\u9500\u72b6\u6001",
                onClick = onRefresh
            )
        }

        // Closed offers only refresh. It has a test tag distinct from the ToClose refresh button,
        // so tests can tell the two states apart.
        CephalonUserStatus.Closed -> Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            SettingsPillButton(
                text = "\u5237\u65b0\u72b6\u6001",
                tone = SettingsButtonTone.Neutral,
                highlighted = false,
                enabled = !busy,
                modifier = Modifier.weight(1f),
                testTag = "chatSettingsRefreshClosedAccountButton",
                contentDescription = "刷新已注销账号状态",
                onClick = onRefresh
            )
        }

        // Active and Unknown add no row. For Active, the only action is the header closure button,
        // and only when canSubmit is true.
        CephalonUserStatus.Active,
        CephalonUserStatus.Unknown -> Unit
    }

}

/**
 * This when is an expression with no else branch, so it must name every status. A new status will
 * not compile until it gets a text here.
 */
private fun accountClosureStatusText(state: SettingsScreenState): String = when (state.userStatus) {
    CephalonUserStatus.Active -> "账号正常，可使用当前手机号验证码申请注销。"
    // The fallback applies only when the summary is null. An empty or blank summary is returned as
    // is, unlike the blank check used for the message line.
    CephalonUserStatus.ToClose -> state.accountClosureSummary ?: "账号正在注销冷静期内，可在到期前取消注销。"
    CephalonUserStatus.Closed -> "账号已注销，需要重新登录。"
    CephalonUserStatus.Unknown -> "账号服务返回了未知状态，刷新后仍异常请重新登录。"
}
