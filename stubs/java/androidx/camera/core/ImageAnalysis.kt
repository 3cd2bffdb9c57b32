// Stand-in for androidx.camera (camera-core), which no registry here serves, for a camera this
// machine has not got. The image analysis use case: it holds the analyzer that receives camera
// frames; with no camera here, no frame reaches it.
package androidx.camera.core

import java.util.concurrent.Executor

class ImageAnalysis private constructor() : UseCase() {
    /** Receives each camera frame; the receiver must close the frame when done with it. */
    interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    /** The analyzer that frames go to, on the executor it was set with. */
    var analyzer: Analyzer? = null
        private set

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzer = analyzer
    }

    class Builder {
        fun build() = ImageAnalysis()
    }
}
