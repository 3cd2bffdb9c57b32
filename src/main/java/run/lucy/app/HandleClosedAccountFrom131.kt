package run.lucy.app

/**
 * Closed-account handler for the 131 entry; same body as 132 and 133.
 */
internal class HandleClosedAccountFrom131(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.handleClosedCephalonAccountFromSettings()
    }
}
