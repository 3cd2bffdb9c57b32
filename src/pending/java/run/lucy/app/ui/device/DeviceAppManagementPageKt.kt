package run.lucy.app.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

@Composable
private fun DeviceAppOperationButton(
    title: String,
    icon: DeviceIconKind,
    prominent: Boolean,
    destructive: Boolean,
    loading: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Disabled takes precedence over prominent, so a disabled primary button looks like any other
    // disabled one.
    val background = when {
        !enabled -> deviceDisabledFill()
        prominent -> devicePrimaryText()
        else -> deviceSecondaryControlFill()
    }
    // Disabled is checked first, then prominent before destructive, so a prominent destructive
    // button uses the card fill, not the destructive colour.
    val foreground = when {
        !enabled -> deviceSecondaryText().copy(alpha = 0.55f)
        prominent -> deviceCardFill()
        destructive -> deviceDestructive()
        else -> devicePrimaryText()
    }
    val shape = RoundedCornerShape(10.dp)
    // Remembered on title and enabled only, so the semantics block is rebuilt just when the label
    // or enabled state changes.
    val semantics: SemanticsPropertyReceiver.() -> Unit = remember(title, enabled) {
        {
            contentDescription = title
            role = Role.Button
            if (!enabled) disabled()
        }
    }
    Row(
        modifier = modifier
            .height(scaledDeviceLayoutSize(36.dp, 34.dp, 38.dp))
            .clip(shape)
            .background(background)
            // Only enabled, non-prominent buttons get a visible stroke; otherwise the border blends with the fill.
            .border(1.dp, if (prominent || !enabled) background else deviceSoftStroke(), shape)
            .clickable(enabled = enabled, onClick = onClick)
            .semantics(mergeDescendants = false, properties = semantics)
            .padding(horizontal = scaledDeviceLayoutSize(10.dp, 8.dp, 10.dp)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner takes the icon's size so the row keeps its width while loading. Loading
        // alone does not stop clicks; only enabled does.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(scaledDeviceIconSize(15.dp, 14.dp, 17.dp)),
                color = foreground,
                strokeWidth = 2.dp,
            )
        } else {
            DeviceIcon(icon, foreground, scaledDeviceIconSize(15.dp, 14.dp, 17.dp), 2.1f.dp)
        }
        Spacer(Modifier.width(scaledDeviceLayoutSize(6.dp, 5.dp, 6.dp)))
        Text(
            title,
            color = foreground,
            fontSize = deviceTokens.listCaptionSize,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun DeviceAppErrorText(message: String) {
    Text(
        text = message,
        color = deviceDestructive(),
        fontSize = deviceTokens.listCaptionSize,
        lineHeight = 17.sp,
    )
}

@Composable
private fun DeviceAppSuccessText(message: String) {
    Text(
        text = message,
        color = deviceSuccess(),
        fontSize = deviceTokens.listCaptionSize,
        lineHeight = 17.sp,
    )
}

private fun deviceAppsSummaryText(state: DeviceScreenState): String {
    val list = state.deviceAppListState
    return when (list.phase) {
        DeviceAppListPhase.Idle -> "等待加载"
        DeviceAppListPhase.Loading -> "正在读取设备端应用记录"
        // A null error message falls back to the generic unavailable text.
        DeviceAppListPhase.Failed -> list.errorMessage ?: "应用列表不可用"
        // Without a refresh time only the count is shown, e.g. "3 个应用"; with one, "3 个应用 · 刷新于 …".
        DeviceAppListPhase.Loaded -> listOfNotNull(
            "${list.apps.size} 个应用",
            list.refreshedAtMilliseconds?.let { "刷新于 ${formatDeviceAppTimestamp(it)}" },
        ).joinToString(" · ")
    }
}

/**
 * The id is trimmed and lowercased with Locale.US, so " App.Terminal " still matches. Unknown ids
 * fall back by source.
 */
private fun DeviceAppRecordState.deviceAppIconKind(): DeviceIconKind = when (appId.trim().lowercase(Locale.US)) {
    "app.terminal" -> DeviceIconKind.Terminal
    "app.media-indexer" -> DeviceIconKind.PhotoStack
    "app.provisioning" -> DeviceIconKind.Antenna
    "app.updater" -> DeviceIconKind.Refresh
    "app.edge" -> DeviceIconKind.Server
    "app.hermes" -> DeviceIconKind.ChatBubble
    else -> if (source == DeviceAppSource.BuiltIn) DeviceIconKind.Settings else DeviceIconKind.Tray
}

/**
 * Unrecognised states are returned unchanged, with the original spacing and case.
 */
internal fun String.deviceAppStateTitle(): String = when (trim().lowercase(Locale.US)) {
    "running" -> "运行中"
    "stopped" -> "已停止"
    "installed" -> "已安装"
    "discovered" -> "已发现"
    "failed" -> "失败"
    "uninstalled" -> "已卸载"
    else -> this
}

/**
 * States without an entry here, such as "installed" and "discovered", get the tray icon.
 */
private fun String.deviceAppStateIcon(): DeviceIconKind = when (trim().lowercase(Locale.US)) {
    "running" -> DeviceIconKind.CheckCircle
    "failed" -> DeviceIconKind.Warning
    "stopped", "uninstalled" -> DeviceIconKind.Pause
    else -> DeviceIconKind.Tray
}
