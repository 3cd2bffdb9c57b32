/*
 * Closes the barcode scanner when its Compose effect is disposed.
 */
package run.lucy.app.ui.device

import androidx.compose.runtime.DisposableEffectResult
import com.google.mlkit.vision.barcode.BarcodeScanner

class DeviceQrScannerSheetDisposable(
    private val scanner: BarcodeScanner,
) : DisposableEffectResult {
    override fun dispose() {
        scanner.close()
    }
}
