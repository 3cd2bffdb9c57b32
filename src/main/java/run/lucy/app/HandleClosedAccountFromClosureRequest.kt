package run.lucy.app

/**
 * Closed-account handler for the closure request; same body as the cancel and status-refresh handlers.
 */
internal class HandleClosedAccountFromClosureRequest(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.handleClosedCephalonAccountFromSettings()
    }
}
