// Stand-in for androidx.camera (camera-lifecycle), which no registry here serves, for a camera this
// machine has not got. The process's camera provider: it remembers the use cases bound to a
// lifecycle until unbindAll(); with no camera here, no frame is ever produced for them.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val bound = mutableListOf<UseCase>()

    /** The use cases bound now. */
    val boundUseCases: List<UseCase> get() = synchronized(bound) { bound.toList() }

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        synchronized(bound) { bound.addAll(useCases.filterNot { it in bound }) }
    }

    /** Unbinds every use case from its lifecycle. */
    fun unbindAll() {
        synchronized(bound) { bound.clear() }
    }

    companion object {
        private val instance = ProcessCameraProvider()

        /** The process's provider, ready at once: there is no camera hardware to open first. */
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            CallbackToFutureAdapter.getFuture { completer ->
                completer.set(instance)
                "ProcessCameraProvider.getInstance"
            }
    }
}
