/*
 * Exposes MainActivity.checkDeviceUpdateFromDeviceSheet to a sheet as a no-argument function
 * value.
 */
package run.lucy.app

internal class CheckDeviceUpdateFromSheet(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.checkDeviceUpdateFromDeviceSheet()
    }
}
