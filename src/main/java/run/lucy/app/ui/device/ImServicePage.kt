package run.lucy.app.ui.device

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import run.lucy.app.HermesPlatformKind
import run.lucy.app.HermesPlatformStatus

/**
 * The fields asked for each platform; the secret of each is the one the provisioning client
 * treats as secret. Fields the device reports beyond these are shown too.
 */
private fun HermesPlatformKind.fieldSpecs(): List<HermesPlatformFieldSpec> = when (this) {
    HermesPlatformKind.Feishu -> listOf(
        HermesPlatformFieldSpec("FEISHU_APP_ID", "App ID", "cli_..."),
        HermesPlatformFieldSpec("FEISHU_APP_SECRET", "App Secret", "", secret = true),
    )
    HermesPlatformKind.DingTalk -> listOf(
        HermesPlatformFieldSpec("DINGTALK_CLIENT_ID", "Client ID", ""),
        HermesPlatformFieldSpec("DINGTALK_CLIENT_SECRET", "Client Secret", "", secret = true),
    )
    HermesPlatformKind.WeCom -> listOf(
        HermesPlatformFieldSpec("WECOM_BOT_ID", "Bot ID", ""),
        HermesPlatformFieldSpec("WECOM_SECRET", "Secret", "", secret = true),
    )
    HermesPlatformKind.QqBot -> listOf(
        HermesPlatformFieldSpec("QQ_APP_ID", "App ID", ""),
        HermesPlatformFieldSpec("QQ_CLIENT_SECRET", "Client Secret", "", secret = true),
    )
    HermesPlatformKind.Weixin -> listOf(
        HermesPlatformFieldSpec("WEIXIN_ACCOUNT_ID", "Account ID", "", required = false),
        HermesPlatformFieldSpec("WEIXIN_TOKEN", "Token", "", secret = true, required = false),
    )
}

private fun HermesPlatformStatus.title(): String = when (this) {
    HermesPlatformStatus.NotConfigured -> "未配置"
    HermesPlatformStatus.WrittenPendingRestart -> "已写入，待重启生效"
    HermesPlatformStatus.Effective -> "已生效"
}

/**
 * IM platforms the device's agent answers on: pick a platform, fill its fields and write them to
 * the device, or remove the local configuration. Weixin signs in by QR code instead of a secret.
 */
@Composable
fun ImServicePage(
    state: DeviceScreenState,
    onBack: () -> Unit,
    onSelectHermesPlatform: (HermesPlatformKind) -> Unit,
    onRefreshHermesPlatformConfig: () -> Unit,
    onSaveHermesPlatformConfiguration: (HermesPlatformKind, Map<String, String>) -> Unit,
    onDisconnectHermesPlatform: (HermesPlatformKind) -> Unit,
    onRequestWeixinPlatformQrLogin: (Map<String, String>) -> Unit,
    onCheckWeixinPlatformQrStatus: () -> Unit,
    onCopyWeixinPlatformQrData: () -> Unit,
    onShareWeixinPlatformQr: () -> Unit,
    onSaveWeixinPlatformQrToPhotoLibrary: () -> Unit,
) {
    val platform = state.selectedHermesPlatform
    val snapshot = state.hermesPlatformSnapshots[platform]
    val specs = remember(platform, snapshot) {
        val known = platform.fieldSpecs()
        known + snapshot?.fields?.values.orEmpty()
            .filter { field -> known.none { it.key == field.name } }
            .map { HermesPlatformFieldSpec(it.name, it.name, "", secret = it.secret, required = false) }
    }
    // Drafts start from the values the device reports; saved secrets are never shown again.
    val drafts = remember(platform, snapshot, state.platformProvisioningSuccessVersion) {
        mutableStateMapOf<String, String>().apply {
            specs.forEach { spec -> put(spec.key, snapshot?.fields?.get(spec.key)?.takeIf { !it.secret }?.value.orEmpty()) }
        }
    }
    var confirmDisconnect by remember { mutableStateOf(false) }
    val busy = state.platformProvisioningBusy

    LaunchedEffect(state.currentDeviceId, platform) { onRefreshHermesPlatformConfig() }

    DevicePageScaffold("IM 服务", "chatSettingsDeviceImServicePage", backTitle = "返回", onBack = onBack) {
        item {
            DeviceGlassPanel(Modifier.fillMaxWidth().padding(horizontal = deviceHorizontalPadding)) {
                Column {
                    HermesPlatformKind.configurableEntries.forEachIndexed { index, kind ->
                        if (index > 0) DeviceDivider(startPadding = scaledDevicePolishMenuDividerStart())
                        DeviceMenuRow(
                            icon = if (kind == platform) DeviceIconKind.CheckCircle else DeviceIconKind.EmptyCircle,
                            title = kind.displayName,
                            value = state.hermesPlatformSnapshots[kind]?.status?.title().orEmpty(),
                            onClick = { onSelectHermesPlatform(kind) },
                            testTag = "imServicePlatform${kind.name}",
                            iconTint = if (kind == platform) deviceAccent() else deviceNeutralIcon(),
                        )
                    }
                }
            }
        }
        item {
            ConnectivityStepCard(
                title = platform.displayName,
                subtitle = snapshot?.summary ?: (snapshot?.status ?: HermesPlatformStatus.NotConfigured).title(),
            ) {
                specs.forEach { spec ->
                    val saved = spec.secret && snapshot?.hasSavedSecret(spec.key) == true
                    CustomModelField(
                        title = spec.title + if (saved) "（已保存）" else "",
                        placeholder = spec.placeholder,
                        value = drafts[spec.key].orEmpty(),
                        onValueChange = { drafts[spec.key] = it },
                        isSecure = spec.secret,
                        enabled = !busy,
                    )
                }
                // A blank secret that the device already holds is left out, so it stays as saved.
                val values = drafts.mapValues { it.value.trim() }.filterValues { it.isNotEmpty() }
                val missing = specs.any { spec ->
                    spec.required && values[spec.key] == null && !(spec.secret && snapshot?.hasSavedSecret(spec.key) == true)
                }
                if (platform == HermesPlatformKind.Weixin) {
                    DeviceBlackButton("扫码登录微信", onClick = { onRequestWeixinPlatformQrLogin(values) }, enabled = !busy, icon = DeviceIconKind.QrCode, testTag = "imServiceWeixinQrLoginButton")
                    state.hermesPlatformWeixinQrLogin?.let { qr ->
                        Text(qr.text ?: qr.status.name, color = deviceSecondaryText(), fontSize = deviceTokens.listCaptionSize)
                        qr.scannablePayload?.let { Text(it, color = devicePrimaryText(), fontSize = deviceTokens.listCaptionSize) }
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            TextButton(onClick = onCheckWeixinPlatformQrStatus) { Text("检查状态") }
                            TextButton(enabled = qr.scannablePayload != null, onClick = onCopyWeixinPlatformQrData) { Text("复制") }
                            TextButton(enabled = qr.scannablePayload != null, onClick = onShareWeixinPlatformQr) { Text("分享") }
                            TextButton(enabled = qr.scannablePayload != null, onClick = onSaveWeixinPlatformQrToPhotoLibrary) { Text("存相册") }
                        }
                    }
                }
                DeviceBlackButton(
                    title = "保存到设备",
                    onClick = { onSaveHermesPlatformConfiguration(platform, values) },
                    enabled = !busy && !missing,
                    showsProgress = busy,
                    testTag = "imServiceSaveButton",
                )
                if (snapshot?.configured == true) {
                    TextButton(enabled = !busy, onClick = { confirmDisconnect = true }) { Text("解除配置", color = deviceDestructive()) }
                }
            }
        }
        state.platformProvisioningStatusMessage?.let { message ->
            item {
                Text(
                    message,
                    Modifier.padding(horizontal = deviceHorizontalPadding + 4.dp),
                    color = if (state.platformProvisioningStatusIsError) deviceDestructive() else deviceSecondaryText(),
                    fontSize = deviceTokens.listCaptionSize,
                )
            }
        }
    }

    if (confirmDisconnect) {
        AlertDialog(
            onDismissRequest = { confirmDisconnect = false },
            title = RemoveConfigTitle,
            text = RemoveConfigDescription,
            confirmButton = {
                TextButton(onClick = {
                    confirmDisconnect = false
                    onDisconnectHermesPlatform(platform)
                }, content = RemoveConfigLabel)
            },
            dismissButton = { TextButton(onClick = { confirmDisconnect = false }, content = CancelLabel) },
        )
    }
}
