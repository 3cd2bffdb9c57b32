/*
 * Builds the connection settings page from two stores read directly during composition, plus
 * DeviceScreenState for status labels and account data. The first section writes the local preset
 * and custom address into ConnectivitySettingsStore and asks the host to refresh devices after
 * each change. The Bluetooth part runs in steps: scan, requesting runtime permissions only for
 * what is missing; then, once a connection is active, Wi-Fi scan and switch, and syncing a hash of
 * the recovery secret to the device. The result of the last switch or sync is kept in local
 * feedback, which takes precedence over the store's last error in the message line.
 */
package run.lucy.app.ui.device

import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import run.lucy.app.ClaimedLucyDevice
import run.lucy.app.ConnectivitySettingsStore
import run.lucy.app.LocalConnectionPreset
import run.lucy.app.LucyBluetoothBindingStateSyncResult
import run.lucy.app.LucyBluetoothProvisioningStore

/**
 * How the app reaches the device: the local connection preset, the current paths, and a Wi-Fi
 * switch over Bluetooth that proves ownership with the Wi-Fi recovery secret.
 */
@Composable
fun DeviceConnectivityPage(
    state: DeviceScreenState,
    connectivitySettingsStore: ConnectivitySettingsStore,
    bluetoothStore: LucyBluetoothProvisioningStore,
    onRefreshDevices: () -> Unit,
    onWiFiRecoverySecretSynced: (String) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Seeded once from the store; later store changes do not overwrite what the user has typed.
    var customURL by remember { mutableStateOf(connectivitySettingsStore.customLocalDirectLinkBaseURL) }
    // These form fields live only in this composition and are not saved by this page.
    var ssid by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var recoverySecret by remember { mutableStateOf("") }
    // The outcome of the last switch or sync attempt; null lets the store's last error show
    // instead.
    var feedback by remember { mutableStateOf<DeviceConnectivityWiFiSwitchFeedback?>(null) }
    var permissionDenied by remember { mutableStateOf<String?>(null) }
    // Computed once; the same list drives the pre-check before scanning and the denial message.
    val permissions = remember { bluetoothScanPermissions() }
    // Scanning starts only if every requested permission came back granted; any denial opens the
    // dialog below with a message built from the full permission list.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.all { it }) bluetoothStore.startScanning() else permissionDenied = bluetoothPermissionDeniedMessage(permissions)
    }

    // Keyed on the store instance: the disposable built from it is disposed when the page leaves
    // composition or a different store is passed.
    DisposableEffect(bluetoothStore) { DeviceConnectivityBluetoothDisposable(bluetoothStore) }

    DevicePageScaffold("连接设置", "chatSettingsDeviceConnectivityPage", backTitle = "返回", onBack = onBack) {
        item { SectionTitle("本地连接", Modifier.padding(horizontal = deviceHorizontalPadding)) }
        item {
            ConnectivityStepCard(title = connectivitySettingsStore.localConnectionPreset.title, subtitle = connectivitySettingsStore.localConnectionPreset.subtitle) {
                // Choosing a preset writes it to the store and then refreshes devices, so the list
                // is reloaded after the preset changes.
                DeviceSegmentedControl(
                    selected = connectivitySettingsStore.localConnectionPreset,
                    onSelected = {
                        connectivitySettingsStore.updateLocalConnectionPreset(it)
                        onRefreshDevices()
                    },
                )
                // The address field appears only for the Custom preset; saving trims the text
                // before storing it and then refreshes.
                if (connectivitySettingsStore.localConnectionPreset == LocalConnectionPreset.Custom) {
                    CustomModelField("本地 API 地址", "http://", customURL, { customURL = it })
                    DeviceBlackButton("保存地址", onClick = {
                        connectivitySettingsStore.updateCustomLocalDirectLinkBaseURL(customURL.trim())
                        onRefreshDevices()
                    }, testTag = "connectivitySaveCustomURLButton")
                }
                // Shows the base URL the store resolves for the current preset and address.
                Text(connectivitySettingsStore.resolvedLocalDirectLinkBaseURL, color = deviceSecondaryText(), fontSize = deviceTokens.listCaptionSize)
            }
        }
        item { SectionTitle("连接状态", Modifier.padding(horizontal = deviceHorizontalPadding)) }
        item {
            DeviceGlassPanel(Modifier.fillMaxWidth().padding(horizontal = deviceHorizontalPadding)) {
                Column {
                    InfoRow("本地连接", state.localConnectionLabel)
                    InfoRow("后端连接", state.backendConnectionLabel)
                    InfoRow("传输路径", state.transportPathLabel)
                    InfoRow("中继", state.relayConfigurationLabel)
                    InfoRow("后端模式", state.backendModeLabel)
                    InfoRow("媒体连接", state.mediaConnectionLabel)
                    InfoRow("蓝牙终端", state.bluetoothTerminalLabel)
                }
            }
        }
        item { SectionTitle("通过蓝牙切换设备 Wi‑Fi", Modifier.padding(horizontal = deviceHorizontalPadding)) }
        item {
            ConnectivityStepCard(title = "1. 连接设备", subtitle = bluetoothStore.connectionStateDescription) {
                // Checks each permission at tap time and requests only the missing ones; with none
                // missing it scans directly. The button is disabled and shows progress while
                // scanning.
                DeviceBlackButton(
                    title = if (bluetoothStore.isScanning) "正在扫描" else "扫描附近设备",
                    onClick = {
                        val missing = permissions.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
                        if (missing.isEmpty()) bluetoothStore.startScanning() else permissionLauncher.launch(missing.toTypedArray())
                    },
                    testTag = "connectivityBluetoothScanButton",
                    enabled = !bluetoothStore.isScanning,
                    icon = DeviceIconKind.BluetoothSearching,
                    showsProgress = bluetoothStore.isScanning,
                )
                DeviceBluetoothPeripheralRows(bluetoothStore, bluetoothStore.discoveredPeripherals)
            }
        }
        // Steps 2 and 3 exist only while the Bluetooth store reports an active connection.
        if (bluetoothStore.hasActiveConnection) {
            item {
                ConnectivityStepCard(title = "2. 选择 Wi‑Fi", subtitle = bluetoothStore.wiFiConfigDiagnosticMessage ?: "设备会断开当前网络并连接新的 Wi‑Fi。") {
                    bluetoothStore.networkStatus?.let { DeviceBluetoothNetworkStatusCard(it) }
                    DeviceBlackButton(
                        title = if (bluetoothStore.isWiFiScanning) "正在扫描 Wi‑Fi" else "扫描 Wi‑Fi",
                        onClick = { bluetoothStore.refreshWiFiScan() },
                        testTag = "connectivityWiFiScanButton",
                        enabled = !bluetoothStore.isWiFiScanning,
                        icon = DeviceIconKind.WifiFind,
                        showsProgress = bluetoothStore.isWiFiScanning,
                    )
                    // hasScan separates "no scan yet" from "a scan with no networks"; picking a
                    // network copies its SSID into the field, which stays editable.
                    DeviceBluetoothWiFiScanList(
                        networks = bluetoothStore.wifiScan?.networks.orEmpty(),
                        selectedSSID = ssid,
                        hasScan = bluetoothStore.wifiScan != null,
                        connectedSSID = bluetoothStore.networkStatus?.wifi?.connection,
                        onSelect = { ssid = it.ssid },
                    )
                    CustomModelField(title = "Wi‑Fi 名称", placeholder = "SSID", value = ssid, onValueChange = { ssid = it })
                    CustomModelField(title = "Wi‑Fi 密码", placeholder = "密码", value = password, onValueChange = { password = it }, isSecure = true)
                    // The SSID is trimmed but the password is sent as typed, and the recovery
                    // secret comes from state, not from the step 3 field. A false return records a
                    // failure carrying the store's last error, which may be null.
                    DeviceBlackButton(
                        title = "切换 Wi‑Fi",
                        onClick = {
                            val started = bluetoothStore.configureWiFi(ssid.trim(), password, state.wifiRecoverySecret)
                            feedback = DeviceConnectivityWiFiSwitchFeedback(
                                if (started) DeviceConnectivityWiFiSwitchState.Pending else DeviceConnectivityWiFiSwitchState.Failed,
                                if (started) "已发送 Wi‑Fi 配置，等待设备连接。" else bluetoothStore.lastErrorMessage,
                            )
                        },
                        testTag = "connectivityWiFiSwitchButton",
                        enabled = ssid.isNotBlank(),
                        icon = DeviceIconKind.Wifi,
                    )
                }
            }
            item {
                ConnectivityStepCard(title = "3. Wi‑Fi 恢复密码", subtitle = "设备只接受持有恢复密码的手机切换 Wi‑Fi。") {
                    CustomModelField(title = "恢复密码", placeholder = "", value = recoverySecret, onValueChange = { recoverySecret = it }, isSecure = true)
                    // The trimmed secret is hashed before it is sent; only after a Synced result
                    // is the plain value handed to the host.
                    DeviceBlackButton(
                        title = "同步到设备",
                        onClick = {
                            val secret = recoverySecret.trim()
                            scope.launch {
                                // Marks the device bound at the current time; the device id
                                // prefers the one read over Bluetooth and falls back to the
                                // current device.
                                val result = bluetoothStore.syncBindingState(
                                    bound = true,
                                    accountID = state.accountId,
                                    deviceID = bluetoothStore.deviceInfo?.deviceID ?: state.currentDeviceId,
                                    boundAtMilliseconds = System.currentTimeMillis(),
                                    recoverySecretSHA256 = ClaimedLucyDevice.wifiRecoverySecretSHA256Hex(secret),
                                )
                                // The when has no else branch, so every result kind sets feedback;
                                // only Synced calls the host.
                                feedback = when (result) {
                                    LucyBluetoothBindingStateSyncResult.Synced -> {
                                        onWiFiRecoverySecretSynced(secret)
                                        DeviceConnectivityWiFiSwitchFeedback(DeviceConnectivityWiFiSwitchState.Succeeded, "恢复密码已同步到设备。")
                                    }
                                    is LucyBluetoothBindingStateSyncResult.Failed ->
                                        DeviceConnectivityWiFiSwitchFeedback(DeviceConnectivityWiFiSwitchState.Failed, result.message)
                                }
                            }
                        },
                        testTag = "connectivityRecoverySecretSyncButton",
                        enabled = recoverySecret.isNotBlank() && bluetoothStore.supportsBindingStateSync,
                    )
                }
            }
        }
        // Local feedback wins over the store's last error. Red is used for failed feedback and for
        // a store error shown without feedback; pending and succeeded feedback use the secondary
        // colour.
        val message = feedback?.message ?: bluetoothStore.lastErrorMessage
        if (message != null) {
            item {
                Text(
                    message,
                    Modifier.padding(horizontal = deviceHorizontalPadding + 4.dp),
                    color = if (feedback?.state == DeviceConnectivityWiFiSwitchState.Failed || (feedback == null)) deviceDestructive() else deviceSecondaryText(),
                    fontSize = deviceTokens.listCaptionSize,
                )
            }
        }
    }

    // Shown after a denied permission request; dismissing only clears the message and does not
    // retry.
    permissionDenied?.let { reason ->
        AlertDialog(
            onDismissRequest = { permissionDenied = null },
            title = ComposableSingletonsDeviceConnectivityPage.lambda549170176,
            text = { Text(reason) },
            confirmButton = {
                TextButton(onClick = { permissionDenied = null }, content = ComposableSingletonsDeviceConnectivityPage.lambda1008946695)
            },
        )
    }
}
