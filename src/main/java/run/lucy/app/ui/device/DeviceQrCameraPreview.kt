package run.lucy.app.ui.device

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScanner
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * The back camera's preview, with its frames analysed for a QR code by [scanner]; the first payload
 * or failure is reported once, on the main thread. The camera is released when the preview leaves.
 */
@Composable
internal fun DeviceQrCameraPreview(
    scanner: BarcodeScanner,
    onScan: (String) -> Unit,
    onFailure: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val previewView = remember { PreviewView(context) }
    val cameraProviderFuture = remember { ProcessCameraProvider.getInstance(context) }
    DisposableEffect(cameraProviderFuture, lifecycleOwner) {
        val disposed = Ref.BooleanRef()
        val analysisExecutor = Executors.newSingleThreadExecutor()
        val mainExecutor = ContextCompat.getMainExecutor(context)
        cameraProviderFuture.addListener({
            // The provider may be ready only after the preview has already left.
            if (disposed.element) return@addListener
            val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
            val analysis = ImageAnalysis.Builder().build().also {
                it.setAnalyzer(
                    analysisExecutor,
                    DeviceQrImageAnalyzer(scanner, mainExecutor, { !disposed.element }, AtomicBoolean(false), onScan, onFailure),
                )
            }
            cameraProviderFuture.get().bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
        }, mainExecutor)
        DeviceQrCameraPreviewDisposable(disposed, this, analysisExecutor, cameraProviderFuture)
    }
    AndroidView(factory = { previewView }, modifier = modifier)
}
