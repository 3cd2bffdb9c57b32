/*
 * Stops the Bluetooth provisioning store's scan when the Compose effect that returned this result
 * is disposed.
 */
package run.lucy.app.ui.device

import androidx.compose.runtime.DisposableEffectResult
import run.lucy.app.LucyBluetoothProvisioningStore

internal class BluetoothScanDisposable(private val bluetoothStore: LucyBluetoothProvisioningStore) : DisposableEffectResult {
    override fun dispose() {
        bluetoothStore.stopScanning()
    }
}
