/*
 * Exposes MainActivity.applyDeviceUpdateFromDeviceSheet to a sheet as a no-argument function
 * value.
 */
package run.lucy.app

internal class ApplyDeviceUpdateFromSheet(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.applyDeviceUpdateFromDeviceSheet()
    }
}
