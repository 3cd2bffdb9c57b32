package run.lucy.app

/**
 * Closed-account handler for the 132 entry; delegates to the shared settings handler.
 */
internal class HandleClosedAccountFrom132(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.handleClosedCephalonAccountFromSettings()
    }
}
