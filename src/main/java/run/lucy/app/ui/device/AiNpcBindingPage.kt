/*
 * Fixes the claim target to DeviceClaimTarget.AiNpc and passes every other argument through
 * unchanged, so scanning, device selection, binding and finishing all follow
 * NearbyBluetoothBindingPage.
 */
package run.lucy.app.ui.device

import androidx.compose.runtime.Composable
import run.lucy.app.LucyBluetoothProvisioningStore

/**
 * Binds an AI NPC found over Bluetooth through the same nearby flow as the Lucy Pi.
 */
@Composable
fun AiNpcBindingPage(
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
    // When callers omit them, claimOnly and onClose keep their defaults of false and null and
    // reach the shared page as those values.
    NearbyBluetoothBindingPage(
        target = DeviceClaimTarget.AiNpc,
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
