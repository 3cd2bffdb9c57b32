package run.lucy.app.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

private fun hermesPrivilegeInput(value: MutableState<String>): String = value.value

private fun hermesPrivilegeMessage(value: MutableState<String?>): String? = value.value

// Validates the sudo password, clears the input and forwards the request.
private fun hermesPrivilegeSubmit(
    onSubmit: (Boolean, String) -> Unit,
    input: MutableState<String>,
    message: MutableState<String?>,
    enabled: Boolean
) {
    // Trimming makes a whitespace-only entry count as empty, and the forwarded password never has
    // leading or trailing spaces.
    val password = hermesPrivilegeInput(input).trim()
    // Clears any earlier message first, so a stale error never outlives a valid submit.
    setHermesPrivilegeMessage(message, null)
    if (password.isEmpty()) {
        setHermesPrivilegeMessage(message, "请输入 sudo 密码")
        return
    }
    // The field is wiped before the callback runs. On an empty entry it is left untouched and only
    // the prompt is shown.
    setHermesPrivilegeInput(input, "")
    onSubmit(enabled, password)
}

private fun hermesPrivilegeStatusText(state: HermesPrivilegeActionState, enabled: Boolean): String =
    when (state.phase) {
        // Idle reports the caller's enabled flag, while Loaded reports the fetched status. A null
        // status reads as off.
        HermesPrivilegeActionPhase.Idle -> if (enabled) "已开启" else "已关闭"
        HermesPrivilegeActionPhase.Loading -> "正在读取"
        HermesPrivilegeActionPhase.Enabling -> "正在开启"
        HermesPrivilegeActionPhase.Disabling -> "正在关闭"
        // A null targetEnabled gets the "taking effect" wording; only an explicit false gets the
        // closing wording.
        HermesPrivilegeActionPhase.Restarting -> if (state.targetEnabled == false) "正在重启 Hermes，关闭即将生效" else "正在重启 Hermes，权限即将生效"
        HermesPrivilegeActionPhase.Loaded -> if (state.status?.enabled == true) "已开启" else "已关闭"
        HermesPrivilegeActionPhase.Failed -> state.errorMessage ?: "Hermes 权限不可用"
    }

@Composable
private fun DeviceAssetIndexSummaryPanel(summary: DeviceAssetIndexSummary) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(deviceAccent().copy(alpha = 0.08f))
            .testTag("chatSettingsDeviceAssetIndexSummary")
            .semantics {
                // Accessibility text keeps every field and writes "unknown" for missing values,
                // for example
                // "索引状态,state=x,assets=unknown,failed=0,chunks=unknown,latest=unknown". latestJob
                // wins over revision, the same as the visible line.
                contentDescription = listOf(
                    "索引状态",
                    "state=${summary.state}",
                    "assets=${summary.indexedAssets ?: "unknown"}",
                    "failed=${summary.failedAssets ?: "unknown"}",
                    "chunks=${summary.chunks ?: "unknown"}",
                    "latest=${summary.latestJob ?: summary.revision ?: "unknown"}"
                ).joinToString(",")
            }
            .padding(scaledDeviceLayoutSize(12.dp, 10.dp, 12.dp)),
        verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(10.dp, 8.dp, 10.dp))
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            DeviceIcon(
                DeviceIconKind.Search,
                deviceAccent(),
                scaledDeviceIconSize(15.dp, 14.dp, 17.dp),
                2.1.dp
            )
            // The title takes all spare width, so the single-line state sits at the end and
            // ellipsizes instead of wrapping.
            Text(text = "索引状态", modifier = Modifier.weight(1f), color = devicePrimaryText(), fontSize = deviceTokens.listCaptionSize, fontWeight = FontWeight.SemiBold)
            Text(text = summary.state, color = deviceSecondaryText(), fontSize = deviceTokens.listCaptionSize, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(8.dp, 7.dp, 8.dp))
        ) {
            // Visible metrics show "—" for a missing count, unlike the "unknown" in the semantics.
            DeviceAssetIndexMetric("资产", summary.indexedAssets ?: "—", Modifier.weight(1f))
            DeviceAssetIndexMetric("失败", summary.failedAssets ?: "—", Modifier.weight(1f))
            DeviceAssetIndexMetric("片段", summary.chunks ?: "—", Modifier.weight(1f))
        }
        (summary.latestJob ?: summary.revision)?.let { latest ->
            Text(text = latest, color = deviceSecondaryText(), fontSize = deviceTokens.listCaption2Size, overflow = TextOverflow.MiddleEllipsis, maxLines = 1)
        }
    }
}
