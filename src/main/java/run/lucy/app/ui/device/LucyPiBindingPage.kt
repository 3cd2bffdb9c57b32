package run.lucy.app.ui.device

import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import run.lucy.app.ClaimedLucyDevice
import run.lucy.app.LucyBluetoothBindingStateSyncResult
import run.lucy.app.LucyBluetoothPeripheralSummary
import run.lucy.app.LucyBluetoothProvisioningStore

/**
 * Binds a Lucy Pi found over Bluetooth: scan, connect, Wi-Fi, bind info, then onBindDevice.
 */
@Composable
fun LucyPiBindingPage(
    state: DeviceScreenState,
    bluetoothStore: LucyBluetoothProvisioningStore,
    onBack: () -> Unit,
    onClose: (() -> Unit)? = null,
    claimOnly: Boolean = false,
    onBindDevice: (String, (Boolean) -> Unit, (String, Boolean) -> Unit, suspend () -> Boolean) -> Unit,
    onRefreshDevices: () -> Unit,
    onDeviceSelected: (DeviceAccountRowState) -> Unit,
    onFinished: () -> Unit,
) {
    NearbyBluetoothBindingPage(
        target = DeviceClaimTarget.LucyPi,
        state = state,
        bluetoothStore = bluetoothStore,
        onBack = onBack,
        onClose = onClose,
        claimOnly = claimOnly,
        onBindDevice = onBindDevice,
        onRefreshDevices = onRefreshDevices,
        onDeviceSelected = onDeviceSelected,
        onFinished = onFinished,
    )
}

/**
 * The nearby flow shared by the Lucy Pi and AI NPC pages. Steps follow the store's state: the scan
 * list until a peripheral is connected, then Wi-Fi, then the bind info the device reports. A
 * device already bound to a row of this account is selected instead of bound again.
 */
@Composable
internal fun NearbyBluetoothBindingPage(
    target: DeviceClaimTarget,
    state: DeviceScreenState,
    bluetoothStore: LucyBluetoothProvisioningStore,
    onBack: () -> Unit,
    onClose: (() -> Unit)?,
    claimOnly: Boolean,
    onBindDevice: (String, (Boolean) -> Unit, (String, Boolean) -> Unit, suspend () -> Boolean) -> Unit,
    onRefreshDevices: () -> Unit,
    onDeviceSelected: (DeviceAccountRowState) -> Unit,
    onFinished: () -> Unit,
) {
    val context = LocalContext.current
    var ssid by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<NearbyBindingStatus?>(null) }
    val permissions = remember { bluetoothScanPermissions() }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.all { it }) {
            bluetoothStore.startScanning()
        } else {
            bluetoothStore.setLastErrorMessageForUi(bluetoothPermissionDeniedMessage(permissions))
        }
    }

    fun scan() {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) bluetoothStore.startScanning() else permissionLauncher.launch(missing.toTypedArray())
    }

    // Scanning stops when the page leaves.
    DisposableEffect(bluetoothStore) { BluetoothScanDisposable(bluetoothStore) }

    val bindInfo = bluetoothStore.bindInfo
    val identifiers = currentBluetoothBindingIdentifiers(bindInfo, bluetoothStore.deviceInfo)
    val matchedAccountDevice = state.accountDevices.matchedCurrentBluetoothDevice(identifiers)

    fun bind() {
        val info = bindInfo ?: return
        val baseUrl = state.userCenterBaseUrl
        if (baseUrl.isNullOrBlank()) {
            status = NearbyBindingStatus("请先登录 Lucy 账户，再绑定设备。", isError = true)
            return
        }
        val url = nearbyBindingUrl(info.cdi, baseUrl, info.deviceType ?: target.defaultDeviceType)
        onBindDevice(
            url,
            { busy = it },
            { message, isError -> status = NearbyBindingStatus(message, isError = isError) },
            {
                // The device learns the binding over Bluetooth before the flow counts as done.
                val result = bluetoothStore.syncBindingState(
                    bound = true,
                    accountID = state.accountId,
                    deviceID = info.deviceID ?: bluetoothStore.deviceInfo?.deviceID,
                    boundAtMilliseconds = System.currentTimeMillis(),
                    recoverySecretSHA256 = state.wifiRecoverySecret?.takeIf { it.isNotBlank() }
                        ?.let { ClaimedLucyDevice.wifiRecoverySecretSHA256Hex(it) },
                )
                when (result) {
                    LucyBluetoothBindingStateSyncResult.Synced -> {
                        onFinished()
                        true
                    }
                    is LucyBluetoothBindingStateSyncResult.Failed -> {
                        status = NearbyBindingStatus(result.message, isError = true)
                        false
                    }
                }
            },
        )
    }

    DevicePageScaffold(
        title = target.title,
        testTag = "chatSettingsNearbyBindPage${target.name}",
        onClose = onClose,
        backTitle = "返回",
        onBack = onBack,
        showGrabber = claimOnly,
    ) {
        item {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = deviceHorizontalPadding),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(DeviceBindingContentSpacing),
            ) {
                DeviceTargetArtwork(target, scaledDeviceArtworkSize(120.dp))
                Text(target.bindingHeroSubtitle, color = deviceSecondaryText(), fontSize = deviceTokens.listCaptionSize)
            }
        }
        item {
            ConnectivityStepCard(
                title = "1. 连接设备",
                subtitle = bluetoothStore.selectedPeripheralName?.let { "${bluetoothStore.connectionStateDescription}：$it" }
                    ?: bluetoothStore.connectionStateDescription,
            ) {
                DeviceBlackButton(
                    title = if (bluetoothStore.isScanning) "正在扫描" else "扫描附近设备",
                    onClick = ::scan,
                    testTag = "chatSettingsNearbyBindScanButton",
                    enabled = !bluetoothStore.isScanning,
                    icon = DeviceIconKind.BluetoothSearching,
                    showsProgress = bluetoothStore.isScanning,
                )
                DeviceBluetoothPeripheralRows(bluetoothStore, bluetoothStore.discoveredPeripherals.visibleForBindingTarget(target))
            }
        }
        if (bluetoothStore.hasActiveConnection) {
            item {
                ConnectivityStepCard(title = "2. 配置 Wi‑Fi", subtitle = bluetoothStore.wiFiProvisioningStatusMessage ?: "选择设备要连接的 Wi‑Fi 并输入密码。") {
                    bluetoothStore.networkStatus?.let { DeviceBluetoothNetworkStatusCard(it) }
                    DeviceBlackButton(
                        title = if (bluetoothStore.isWiFiScanning) "正在扫描 Wi‑Fi" else "扫描 Wi‑Fi",
                        onClick = { bluetoothStore.refreshWiFiScan() },
                        testTag = "chatSettingsNearbyBindWiFiScanButton",
                        enabled = !bluetoothStore.isWiFiScanning,
                        icon = DeviceIconKind.WifiFind,
                        showsProgress = bluetoothStore.isWiFiScanning,
                    )
                    DeviceBluetoothWiFiScanList(
                        networks = bluetoothStore.wifiScan?.networks.orEmpty(),
                        selectedSSID = ssid,
                        hasScan = bluetoothStore.wifiScan != null,
                        connectedSSID = bluetoothStore.networkStatus?.wifi?.connection,
                        onSelect = { ssid = it.ssid },
                    )
                    CustomModelField(title = "Wi‑Fi 名称", placeholder = "SSID", value = ssid, onValueChange = { ssid = it })
                    CustomModelField(title = "Wi‑Fi 密码", placeholder = "密码", value = password, onValueChange = { password = it }, isSecure = true)
                    DeviceBlackButton(
                        title = "连接 Wi‑Fi",
                        onClick = {
                            bluetoothStore.configureWiFi(ssid.trim(), password, state.wifiRecoverySecret)
                        },
                        testTag = "chatSettingsNearbyBindWiFiConfigureButton",
                        enabled = ssid.isNotBlank(),
                        icon = DeviceIconKind.Wifi,
                    )
                }
            }
            item {
                ConnectivityStepCard(title = "3. 绑定到当前账号", subtitle = "读取设备的绑定信息后绑定到当前 Lucy 账户。") {
                    DeviceBlackButton(
                        title = "读取绑定信息",
                        onClick = { bluetoothStore.refreshAvailableBindingInfo() },
                        testTag = "chatSettingsNearbyBindReadInfoButton",
                        icon = DeviceIconKind.Refresh,
                    )
                    if (bindInfo != null) {
                        if (matchedAccountDevice != null) {
                            DeviceBlueButton(
                                title = "使用已绑定的${matchedAccountDevice.title}",
                                icon = DeviceIconKind.CheckCircle,
                                onClick = {
                                    onDeviceSelected(matchedAccountDevice)
                                    onRefreshDevices()
                                    onFinished()
                                },
                                fillMaxWidth = true,
                            )
                        } else {
                            DeviceBlueButton(
                                title = if (busy) "正在绑定" else "绑定设备",
                                icon = DeviceIconKind.Link,
                                onClick = ::bind,
                                fillMaxWidth = true,
                                enabled = !busy && !bindInfo.isAlreadyBoundForUi(),
                                showsProgress = busy,
                                testTag = "chatSettingsNearbyBindSubmitButton",
                            )
                        }
                    }
                }
            }
        }
        val message = status ?: (bluetoothStore.lastErrorMessage?.let { NearbyBindingStatus(it, isError = true) })
            ?: bluetoothStore.lastActionMessage?.let { NearbyBindingStatus(it) }
        message?.let { current ->
            item {
                Text(
                    current.text,
                    modifier = Modifier.padding(horizontal = deviceHorizontalPadding + 4.dp).testTag("chatSettingsNearbyBindStatus"),
                    color = if (current.isError) deviceDestructive() else deviceSecondaryText(),
                    fontSize = deviceTokens.listCaptionSize,
                )
            }
        }
    }
}

/** Scanned peripherals; tapping one connects the store to it. */
@Composable
internal fun DeviceBluetoothPeripheralRows(
    bluetoothStore: LucyBluetoothProvisioningStore,
    peripherals: List<LucyBluetoothPeripheralSummary>,
) {
    peripherals.forEach { peripheral ->
        val selected = peripheral.id == bluetoothStore.selectedPeripheralID
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(deviceSecondaryControlFill())
                .clickable(enabled = !bluetoothStore.isConnectingToPeripheral) { bluetoothStore.connect(peripheral) }
                .semantics {
                    contentDescription = "蓝牙设备：${peripheral.name}"
                    role = Role.Button
                }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DeviceIcon(DeviceIconKind.Bluetooth, signalStrengthColor(peripheral.rssi), 20.dp, 2.dp)
            Column(Modifier.weight(1f)) {
                Text(peripheral.name, color = devicePrimaryText(), fontSize = deviceTokens.listTextSize, fontWeight = FontWeight.SemiBold)
                Text(signalStrengthDescription(peripheral.rssi), color = deviceSecondaryText(), fontSize = deviceTokens.listCaptionSize)
            }
            Text(
                if (selected && bluetoothStore.hasActiveConnection) "已连接" else if (selected && bluetoothStore.isConnectingToPeripheral) "连接中" else "连接",
                color = deviceSecondaryText(),
                fontSize = deviceTokens.listCaptionSize,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
