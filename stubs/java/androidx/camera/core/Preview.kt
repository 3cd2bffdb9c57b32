// Stand-in for androidx.camera (camera-core), which no registry here serves, for a camera this
// machine has not got. The preview use case and the surface provider it draws into.
package androidx.camera.core

class Preview private constructor() : UseCase() {
    /** Where the preview draws: a camera asks it for a surface when it starts; none does here. */
    interface SurfaceProvider

    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    class Builder {
        fun build() = Preview()
    }
}
