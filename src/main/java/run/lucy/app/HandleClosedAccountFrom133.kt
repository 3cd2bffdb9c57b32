package run.lucy.app

/**
 * Closed-account handler for the 133 entry; delegates to the shared settings handler.
 */
internal class HandleClosedAccountFrom133(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.handleClosedCephalonAccountFromSettings()
    }
}
