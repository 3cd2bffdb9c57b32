// Stand-in for androidx.camera (camera-lifecycle), which no registry here serves, for a camera this
// machine has not got. It holds only what the app calls: unbindAll() when the QR preview leaves.
package androidx.camera.lifecycle

class ProcessCameraProvider {
    /** Unbinds every use case from its lifecycle; with no camera here, none is ever bound. */
    fun unbindAll() {
    }
}
