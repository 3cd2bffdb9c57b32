/*
 * Wraps MainActivity.adoptCloudDevice as a function value taking the result, progress and
 * suspending hotspot callbacks, passing all three through unchanged.
 */
package run.lucy.app

internal class AdoptCloudDeviceFromSheet(
    private val activity: MainActivity
) : (
    (Boolean) -> Unit,
    (String, Boolean) -> Unit,
    suspend () -> Boolean,
) -> Unit {
    override fun invoke(
        onResult: (Boolean) -> Unit,
        onProgress: (String, Boolean) -> Unit,
        onHotspotConnected: suspend () -> Boolean,
    ) {
        activity.adoptCloudDevice(onResult, onProgress, onHotspotConnected)
    }
}
