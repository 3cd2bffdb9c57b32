// Stand-in for androidx.camera (camera-core), which no registry here serves, for a camera this
// machine has not got. Which camera a use case is bound to; the app asks for the back camera.
package androidx.camera.core

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}
