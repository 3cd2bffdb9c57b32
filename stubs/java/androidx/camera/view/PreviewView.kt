// Stand-in for androidx.camera (camera-view), which no registry here serves, for a camera this
// machine has not got. The view a camera preview is shown in: with no camera, it stays empty.
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}
}
