/*
 * Hosts a terminal session over Bluetooth. A BluetoothTerminalUiSession is remembered per store
 * and per authorization values, connected through reconnect when it is created, and handed to a
 * disposable effect when it is dropped. On each recomposition the page reads the session's title,
 * status, output, input flag and placeholder. User actions go back to the session through
 * interrupt, clear, reconnect and submit, while the typed line lives only in local state.
 */
package run.lucy.app.ui.device

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import run.lucy.app.LucyBluetoothEmergencyTerminalSetupAuthorization
import run.lucy.app.LucyBluetoothProvisioningStore
import run.lucy.app.LucyBluetoothTerminalIdentityStore

/**
 * The emergency shell over Bluetooth: commands are signed by this phone's terminal identity and
 * answered by the connected device.
 */
@Composable
fun BluetoothTerminalPage(
    store: LucyBluetoothProvisioningStore,
    setupAuthorization: LucyBluetoothEmergencyTerminalSetupAuthorization,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed by the authorization's values: the sheet is handed a new one on every render.
    val session = remember(store, setupAuthorization.requiresLocalPairing, setupAuthorization.requiredUserID, setupAuthorization.allowedDeviceIDs) {
        // The identity store is built from the application context, so it is not tied to the
        // current activity's context.
        BluetoothTerminalUiSession(store, LucyBluetoothTerminalIdentityStore(context.applicationContext), setupAuthorization)
    }
    var input by remember { mutableStateOf("") }

    // Compose disposes the returned result when the session key changes or the page leaves
    // composition, so each replaced session is handed over for cleanup.
    DisposableEffect(session) { BluetoothTerminalDisposable(session) }
    // Runs once per remembered session, so a new authorization also triggers a fresh connection.
    LaunchedEffect(session) { session.reconnect() }

    DevicePageScaffold(session.title.ifBlank { "蓝牙终端" }, "chatSettingsDeviceBluetoothTerminalPage", backTitle = "返回", onBack = onBack) {
        if (session.statusText.isNotBlank()) {
            item {
                Text(session.statusText, Modifier.padding(horizontal = deviceHorizontalPadding + 4.dp), color = deviceSecondaryText(), fontSize = deviceTokens.listCaptionSize)
            }
        }
        item { TerminalOutput(session.outputText, "bluetoothTerminalOutput") }
        item {
            Row(Modifier.padding(horizontal = deviceHorizontalPadding), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = { session.interrupt() }) { Text("中断") }
                TextButton(onClick = { session.clear() }) { Text("清屏") }
                TextButton(onClick = { session.reconnect() }) { Text("重连") }
            }
        }
        item {
            TerminalInputRow(
                value = input,
                onValueChange = { input = it },
                enabled = session.acceptsInput,
                placeholder = session.inputPlaceholder.ifBlank { "输入命令" },
                testTag = "bluetoothTerminalSendButton",
            ) {
                // The line is copied before the field is cleared, because reading input after the
                // reset would submit an empty string.
                val line = input
                input = ""
                session.submit(line)
            }
        }
    }
}
