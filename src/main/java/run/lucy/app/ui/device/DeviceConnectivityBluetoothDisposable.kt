/*
 * Compose effect cleanup that stops the Bluetooth provisioning scan when the effect is disposed.
 */
package run.lucy.app.ui.device

import androidx.compose.runtime.DisposableEffectResult
import run.lucy.app.LucyBluetoothProvisioningStore

class DeviceConnectivityBluetoothDisposable(
    private val bluetoothStore: LucyBluetoothProvisioningStore,
) : DisposableEffectResult {
    override fun dispose() {
        bluetoothStore.stopScanning()
    }
}
