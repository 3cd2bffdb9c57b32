/*
 * Exposes MainActivity.showDeviceUnavailableMessage as a function value that takes the message
 * text.
 */
package run.lucy.app

internal class ShowDeviceUnavailableMessage(
    private val activity: MainActivity
) : (String) -> Unit {
    override fun invoke(message: String) {
        activity.showDeviceUnavailableMessage(message)
    }
}
