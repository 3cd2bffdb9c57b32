/*
 * Exposes MainActivity.openRechargeWebPage to a caller as a no-argument function value.
 */
package run.lucy.app

internal class OpenRechargeWebPage(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.openRechargeWebPage()
    }
}
