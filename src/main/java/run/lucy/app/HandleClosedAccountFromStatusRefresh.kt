package run.lucy.app

/**
 * Closed-account handler for the account status refresh; delegates to the shared settings handler.
 */
internal class HandleClosedAccountFromStatusRefresh(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.handleClosedCephalonAccountFromSettings()
    }
}
