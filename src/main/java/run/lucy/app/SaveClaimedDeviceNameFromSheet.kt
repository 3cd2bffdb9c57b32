/*
 * Exposes MainActivity.saveClaimedDeviceNameFromDeviceSheet as a function value that takes the new
 * name.
 */
package run.lucy.app

internal class SaveClaimedDeviceNameFromSheet(
    private val activity: MainActivity
) : (String) -> Unit {
    override fun invoke(name: String) {
        activity.saveClaimedDeviceNameFromDeviceSheet(name)
    }
}
