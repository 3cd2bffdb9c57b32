/*
 * Sealed outcome holding either success bytes or a failure status text.
 */
package run.lucy.app

sealed class DeviceMediaThumbnailLoadResult {
    data class Success(val bytes: ByteArray) : DeviceMediaThumbnailLoadResult()

    data class Failed(val statusText: String) : DeviceMediaThumbnailLoadResult()
}
