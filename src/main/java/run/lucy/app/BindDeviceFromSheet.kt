/*
 * Wraps MainActivity.bindDevice as a function value: the serial number and the result, progress
 * and suspending hotspot callbacks go through unchanged, in the same order.
 */
package run.lucy.app

internal class BindDeviceFromSheet(
    private val activity: MainActivity
) : (
    String,
    (Boolean) -> Unit,
    (String, Boolean) -> Unit,
    suspend () -> Boolean,
) -> Unit {
    override fun invoke(
        serialNumber: String,
        onResult: (Boolean) -> Unit,
        onProgress: (String, Boolean) -> Unit,
        onHotspotConnected: suspend () -> Boolean,
    ) {
        activity.bindDevice(serialNumber, onResult, onProgress, onHotspotConnected)
    }
}
