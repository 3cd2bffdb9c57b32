// Stand-in for androidx.camera (camera-core), which no registry here serves, for a camera this
// machine has not got. It holds only what the app's QR scanner calls: the analyzer interface that
// receives camera frames.
package androidx.camera.core

class ImageAnalysis private constructor() {
    /** Receives each camera frame; the receiver must close the frame when done with it. */
    interface Analyzer {
        fun analyze(image: ImageProxy)
    }
}
