/*
 * Exposes MainActivity.refreshAccountDevicesFromDeviceSheet to a sheet as a no-argument function
 * value.
 */
package run.lucy.app

internal class RefreshAccountDevicesFromSheet(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.refreshAccountDevicesFromDeviceSheet()
    }
}
