/*
 * Lets the user bind a device by typing, pasting or scanning a bind link. Local state holds the
 * link text, a busy flag, a status line and whether the scanner sheet replaces the page. Both the
 * bind button and a successful scan go through submit. submit trims the link, validates it, and
 * only then calls onBindDevice with three callbacks: one toggles busy, one posts a status message,
 * and a suspend one finishes the page. Editing the field or pasting clears any shown status.
 */
package run.lucy.app.ui.device

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Binds by a pasted `lucy://bind` link. The link is checked by ManualInstallBindingValidator first;
 * a malformed one shows the validator's message and is never handed to onBindDevice.
 */
@Composable
fun ManualInstallBindingPage(
    onBack: () -> Unit,
    onClose: (() -> Unit)? = null,
    claimOnly: Boolean = false,
    onBindDevice: (String, (Boolean) -> Unit, (String, Boolean) -> Unit, suspend () -> Boolean) -> Unit,
    onFinished: () -> Unit,
) {
    val context = LocalContext.current
    // Raw field text; it is trimmed only when pasted and when submitted.
    var link by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // The message paired with whether it is an error; null removes the status item from the list.
    var status by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    var scanning by remember { mutableStateOf(false) }

    // A non-null result from ManualInstallBindingValidator is shown as an error status, and submit
    // stops there without calling onBindDevice.
    fun submit() {
        val value = link.trim()
        val validationMessage = ManualInstallBindingValidator(value)
        if (validationMessage != null) {
            status = validationMessage to true
            return
        }
        // Clears an old message before the bind starts, so only what the caller reports through
        // the status callback is shown.
        status = null
        // The arguments are, in order: the trimmed link, a setter for busy, a status reporter, and
        // a suspend completion that calls onFinished and returns true.
        onBindDevice(
            value,
            { busy = it },
            { message, isError -> status = message to isError },
            {
                onFinished()
                true
            },
        )
    }

    // A scanned payload takes the pasted link's path; a scanner failure shows on this page.
    if (scanning) {
        DeviceQrScannerSheet(
            onScan = {
                scanning = false
                link = it
                submit()
            },
            onFailure = {
                scanning = false
                status = it to true
            },
            onClose = { scanning = false },
        )
        // While scanning, nothing else is composed and the sheet replaces the page; every sheet
        // callback resets scanning, so the page returns.
        return
    }

    DevicePageScaffold(
        title = "AI 软件",
        testTag = "chatSettingsManualBindPage",
        onClose = onClose,
        backTitle = "返回",
        onBack = onBack,
        showGrabber = claimOnly,
    ) {
        item {
            ConnectivityStepCard(
                title = "粘贴绑定链接",
                subtitle = "在设备上安装 Lucy 后，复制它给出的 lucy://bind 绑定链接并粘贴到这里。",
            ) {
                // Typing clears the status, so a validation or bind error disappears as soon as
                // the link is edited.
                DeviceActivationTextField(
                    value = link,
                    onValueChange = {
                        link = it
                        status = null
                    },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    DeviceClipboardButton(enabled = !busy) {
                        // The safe cast and null-safe chain give null when the service is missing,
                        // there is no clip, or the clip has no items; a null or blank result
                        // leaves the link and status untouched.
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                        val pasted = clipboard?.primaryClip?.takeIf { it.itemCount > 0 }
                            ?.getItemAt(0)?.coerceToText(context)?.toString()
                        if (!pasted.isNullOrBlank()) {
                            link = pasted.trim()
                            status = null
                        }
                    }
                    // A blank link keeps this button disabled, but a scanned payload reaches
                    // submit directly, and the validator is what rejects it.
                    DeviceSubmitButton(
                        title = if (busy) "绑定中" else "绑定",
                        enabled = !busy && link.isNotBlank(),
                        onClick = ::submit,
                    )
                }
                DeviceBlackButton("扫码", onClick = { scanning = true }, testTag = "chatSettingsManualBindScanButton", enabled = !busy, icon = DeviceIconKind.QrCode)
            }
        }
        // isError picks the destructive colour; otherwise the message uses the secondary text
        // colour.
        status?.let { (message, isError) ->
            item {
                Column(Modifier.padding(horizontal = deviceHorizontalPadding + 4.dp)) {
                    Text(
                        message,
                        modifier = Modifier.testTag("chatSettingsManualBindStatus"),
                        color = if (isError) deviceDestructive() else deviceSecondaryText(),
                        fontSize = deviceTokens.listCaptionSize,
                    )
                }
            }
        }
    }
}
