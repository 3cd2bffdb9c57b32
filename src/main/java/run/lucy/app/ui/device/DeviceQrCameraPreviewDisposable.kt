/*
 * Tears down a QR camera preview when its Compose effect is disposed: it raises a shared disposed
 * flag, unbinds camera use cases and stops the analysis executor.
 */
package run.lucy.app.ui.device

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.Ref

class DeviceQrCameraPreviewDisposable(
    private val disposed: Ref.BooleanRef,
    private val scope: DisposableEffectScope,
    private val analysisExecutor: ExecutorService,
    private val cameraProviderFuture: ListenableFuture<*>,
) : DisposableEffectResult {
    override fun dispose() {
        // Set first so anything holding the same Ref sees disposal.
        disposed.element = true
        runCatching {
            // Reads only a finished future, so get() does not block; any failure from get or
            // unbind is swallowed by runCatching.
            if (cameraProviderFuture.isDone) {
                (cameraProviderFuture.get() as ProcessCameraProvider).unbindAll()
            }
        }
        analysisExecutor.shutdown()
    }
}
