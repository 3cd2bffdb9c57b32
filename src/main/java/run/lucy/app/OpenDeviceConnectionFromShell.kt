/*
 * Calls openDeviceConnectionFromShell with the held activity as its argument, behind a no-argument
 * function value.
 */
package run.lucy.app

internal class OpenDeviceConnectionFromShell(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        openDeviceConnectionFromShell(activity)
    }
}
