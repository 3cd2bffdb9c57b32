/*
 * Renders a remote shell for the bound device: a status line, the output block, a row of control
 * keys and a command input. The session object is remembered per runtime session key and handed to
 * RemoteTerminalDisposable, so it is released when the key changes or the page leaves. The page
 * reconnects when a session first appears and forwards each new runtime value to it. The page has
 * three states: no session shows the unavailable message, a missing capability points to the app
 * centre, and otherwise the full terminal is shown. Every session call that suspends is launched
 * in the composition's coroutine scope.
 */
package run.lucy.app.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Keys a phone keyboard lacks, sent to the remote shell as typed bytes. */
private val remoteTerminalControlKeys = listOf(
    RemoteTerminalControlKey("Ctrl‑C", "\u0003", "发送 Ctrl-C", "CtrlC"),
    RemoteTerminalControlKey("Tab", "\t", "发送 Tab", "Tab"),
    RemoteTerminalControlKey("Esc", "\u001b", "发送 Esc", "Esc"),
    RemoteTerminalControlKey("↑", "\u001b[A", "上方向键", "Up"),
    RemoteTerminalControlKey("↓", "\u001b[B", "下方向键", "Down"),
)

/**
 * A shell on the bound device over the data plane. One RemoteTerminalUiSession lives per runtime
 * session key; it opens on entry and is closed when the page leaves.
 */
@Composable
fun RemoteTerminalPage(
    state: DeviceScreenState,
    onBack: () -> Unit,
    onOpenApps: () -> Unit,
) {
    val runtime = state.remoteTerminalRuntime
    // Keyed on sessionKey, so a new runtime with the same key keeps this session and reaches it
    // through updateRuntime. A different key builds a new session, and a null runtime gives a null
    // session.
    val session = remember(runtime?.sessionKey) { runtime?.let { RemoteTerminalUiSession(it) } }
    val scope = rememberCoroutineScope()
    var input by remember { mutableStateOf("") }

    // Keyed on session, so the disposable built for an old session runs when a new session
    // replaces it, or when the page leaves the composition.
    DisposableEffect(session) { RemoteTerminalDisposable(session) }
    // Runs once per session, and the capability is checked only then. If the capability turns on
    // later for the same session, no reconnect happens here; the 重连 button covers that case.
    LaunchedEffect(session) {
        if (session != null && state.hasRemoteTerminalCapability) session.reconnectRemoteSession()
    }
    // Runs for every new runtime value, including the one the session was just built from, so that
    // value is passed in once more.
    LaunchedEffect(runtime) {
        if (runtime != null) session?.updateRuntime(runtime)
    }

    DevicePageScaffold(session?.title ?: "远程终端", "chatSettingsDeviceRemoteTerminalPage", backTitle = "返回", onBack = onBack) {
        // The null check comes first so the later branches can use session as non-null; the
        // capability check comes before the terminal, so output is never shown without it.
        when {
            session == null -> item {
                DeviceTextCard(state.remoteTerminalCapabilityUnavailableMessage ?: "设备数据面暂时不可用，无法打开远程终端。", Modifier.padding(horizontal = deviceHorizontalPadding))
            }
            !state.hasRemoteTerminalCapability -> item {
                Column(Modifier.padding(horizontal = deviceHorizontalPadding), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    DeviceTextCard("设备尚未开启远程终端能力，请在应用中心启动终端助手。")
                    DeviceBlueButton("打开应用中心", DeviceIconKind.GridView, onOpenApps, fillMaxWidth = true, testTag = "remoteTerminalOpenAppsButton")
                }
            }
            else -> {
                item {
                    Text(
                        session.statusText,
                        Modifier.padding(horizontal = deviceHorizontalPadding + 4.dp),
                        color = deviceSecondaryText(),
                        fontSize = deviceTokens.listCaptionSize,
                    )
                }
                item { TerminalOutput(session.outputText, "remoteTerminalOutput") }
                item {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = deviceHorizontalPadding).horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Each key writes its raw input string, for example the up arrow sends ESC
                        // followed by "[A". The keys are disabled whenever the session does not
                        // accept input.
                        remoteTerminalControlKeys.forEach { key ->
                            TextButton(
                                enabled = session.acceptsInput,
                                onClick = { scope.launch { session.sendRemoteControlInput(key.input) } },
                                modifier = Modifier
                                    .testTag("remoteTerminalKey${key.testTagSuffix}")
                                    .semantics { contentDescription = key.contentDescription },
                            ) { Text(key.label) }
                        }
                        // Interrupt, clear and reconnect have no enabled flag, so they stay usable
                        // while input is refused, for example to reconnect a dropped session.
                        TextButton(onClick = { scope.launch { session.interruptRemoteSession() } }) { Text("中断") }
                        // Clearing runs synchronously on the session rather than in a coroutine.
                        TextButton(onClick = { session.clear() }) { Text("清屏") }
                        TextButton(onClick = { scope.launch { session.reconnectRemoteSession() } }) { Text("重连") }
                    }
                }
                item {
                    TerminalInputRow(
                        value = input,
                        onValueChange = { input = it },
                        enabled = session.acceptsInput,
                        placeholder = "输入命令",
                        testTag = "remoteTerminalSendButton",
                    ) {
                        // The command is captured before the field is emptied, so the coroutine
                        // sends what was typed and not the cleared value.
                        val command = input
                        input = ""
                        scope.launch { session.sendRemoteCommand(command) }
                    }
                }
            }
        }
    }
}

/** The terminal's text in a dark monospace block. */
@Composable
internal fun TerminalOutput(text: String, testTag: String) {
    // Clipping comes before the background so the dark block gets rounded corners. The inner
    // padding follows the background, so the text sits inside the block, and the block is at least
    // 240dp tall even when empty.
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = deviceHorizontalPadding)
            .heightIn(min = 240.dp)
            .clip(RoundedCornerShape(deviceTokens.panelCorner))
            .background(Color(0xFF111113))
            .padding(10.dp)
            .testTag(testTag),
        color = Color(0xFFE5E5EA),
        fontFamily = FontFamily.Monospace,
        fontSize = 12.sp,
        lineHeight = 16.sp,
    )
}

/** One command line and its send button. */
@Composable
internal fun TerminalInputRow(
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    placeholder: String,
    testTag: String,
    onSend: () -> Unit,
) {
    // The field takes all width left by the send button through its weight, and both align to the
    // bottom edge. enabled disables the field and the button together, and onSend takes no
    // arguments, so the caller reads its own input state.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = deviceHorizontalPadding),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = androidx.compose.ui.Alignment.Bottom,
    ) {
        Column(Modifier.weight(1f)) {
            CustomModelField(title = "命令", placeholder = placeholder, value = value, onValueChange = onValueChange, enabled = enabled)
        }
        DeviceBlueButton("发送", DeviceIconKind.Send, onSend, enabled = enabled, testTag = testTag)
    }
}
