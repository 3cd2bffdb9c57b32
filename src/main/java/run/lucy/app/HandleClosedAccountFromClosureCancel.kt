package run.lucy.app

/**
 * Closed-account handler for the closure cancel; delegates to the shared settings handler.
 */
internal class HandleClosedAccountFromClosureCancel(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.handleClosedCephalonAccountFromSettings()
    }
}
