/*
 * Feeds camera frames to an ML Kit barcode scanner and reports at most one outcome. Frames are
 * dropped while disabled, after delivery, or while another frame is in flight. The shared
 * delivered flag lets only the first success or failure be reported, and both callbacks run on the
 * main executor. Each frame is closed only after its scan completes.
 */
package run.lucy.app.ui.device

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

internal class DeviceQrImageAnalyzer(
    private val scanner: BarcodeScanner,
    private val mainExecutor: Executor,
    private val enabled: () -> Boolean,
    private val delivered: AtomicBoolean,
    private val onScan: (String) -> Unit,
    private val onFailure: (String) -> Unit,
) : ImageAnalysis.Analyzer {
    // Set while a frame is being processed; further frames are dropped meanwhile.
    private val isAnalyzing = AtomicBoolean(false)

    override fun analyze(imageProxy: ImageProxy) {
        // Dropped frames are closed at once so CameraX can deliver the next one.
        if (!enabled() || delivered.get()) {
            imageProxy.close()
            return
        }
        // Only one frame can claim the scanner at a time, and a frame that loses is closed
        // immediately.
        if (!isAnalyzing.compareAndSet(false, true)) {
            imageProxy.close()
            return
        }

        @android.annotation.SuppressLint("UnsafeOptInUsageError")
        val mediaImage = imageProxy.image
        // No listener will run here, so the busy flag must be cleared by hand.
        if (mediaImage == null) {
            imageProxy.close()
            isAnalyzing.set(false)
            return
        }
        val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
        scanner.process(image)
            .addOnSuccessListener { barcodes ->
                firstQrPayload(barcodes)?.let { value ->
                    if (delivered.compareAndSet(false, true)) {
                        mainExecutor.execute { onScan(value) }
                    }
                }
            }
            .addOnFailureListener {
                // A scanner failure also uses up the single delivery, so later frames are dropped.
                if (delivered.compareAndSet(false, true)) {
                    mainExecutor.execute { onFailure("无法启用扫码识别。") }
                }
            }
            .addOnCompleteListener {
                // Runs after either listener, keeping the frame open until the scanner is done and
                // then admitting the next frame.
                imageProxy.close()
                isAnalyzing.set(false)
            }
    }
}

/**
 * The raw text of the first barcode that carries any, trimmed; null when none does.
 */
internal fun firstQrPayload(barcodes: List<Barcode>): String? =
    barcodes.firstNotNullOfOrNull { barcode -> barcode.rawValue?.trim()?.takeIf { it.isNotEmpty() } }
