// Stand-in for androidx.camera (camera-core), which no registry here serves, for a camera this
// machine has not got. A camera frame as the app's QR analyzer reads it: the media image, its
// rotation, and close() to hand the frame back.
package androidx.camera.core

import android.media.Image

interface ImageProxy : AutoCloseable {
    /** The frame's pixels, or null when the frame carries none. */
    val image: Image?

    val imageInfo: ImageInfo

    override fun close()
}

interface ImageInfo {
    /** Degrees the frame must be turned clockwise to stand upright. */
    val rotationDegrees: Int
}
