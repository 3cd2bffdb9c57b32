/*
 * Exposes MainActivity.saveWiFiRecoverySecretFromDeviceSheet as a function value that takes the
 * password string.
 */
package run.lucy.app

internal class SaveWiFiRecoverySecretFromSheet(
    private val activity: MainActivity
) : (String) -> Unit {
    override fun invoke(password: String) {
        activity.saveWiFiRecoverySecretFromDeviceSheet(password)
    }
}
