/*
 * Exposes MainActivity.refreshDeviceInfoFromDeviceSheet to a sheet as a no-argument function
 * value.
 */
package run.lucy.app

internal class RefreshDeviceInfoFromSheet(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.refreshDeviceInfoFromDeviceSheet()
    }
}
