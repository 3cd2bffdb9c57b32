/*
 * Passes BLE scan results and failures to the provisioning store; results are handled on the
 * delivering thread, while failures go through store.runOnMain first.
 */
package run.lucy.app

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

// Results from a callback that is no longer the store's active one are ignored.
class LucyBluetoothScanCallback(
    private val store: LucyBluetoothProvisioningStore
) : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        if (this != store.activeScanCallback) return
        store.handleScanResult(result)
    }

    override fun onBatchScanResults(results: MutableList<ScanResult>) {
        if (this != store.activeScanCallback) return
        // Batch entries are handled one at a time, in list order.
        results.forEach(store::handleScanResult)
    }

    override fun onScanFailed(errorCode: Int) {
        store.runOnMain {
            // Checked inside the posted block, so a callback replaced before this runs is dropped.
            if (this != store.activeScanCallback) return@runOnMain
            store.handleBluetoothScanFailed(errorCode)
        }
    }
}
