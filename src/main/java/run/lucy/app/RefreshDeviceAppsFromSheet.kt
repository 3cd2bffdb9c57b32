/*
 * Exposes MainActivity.refreshDeviceAppsFromDeviceSheet to a sheet as a no-argument function
 * value.
 */
package run.lucy.app

internal class RefreshDeviceAppsFromSheet(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.refreshDeviceAppsFromDeviceSheet()
    }
}
