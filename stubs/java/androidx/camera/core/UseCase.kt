// Stand-in for androidx.camera (camera-core), which no registry here serves, for a camera this
// machine has not got. What a camera provider binds: the app's preview and image analysis.
package androidx.camera.core

abstract class UseCase
