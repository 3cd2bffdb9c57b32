package run.lucy.app

/**
 * Session saver for the closure request; same body as the cancel and status-refresh savers.
 */
internal class SaveCephalonSessionFromClosureRequest(
    private val activity: MainActivity
) : (CephalonSession) -> Unit {
    override fun invoke(session: CephalonSession) {
        activity.saveCephalonSessionProfileFromSettings(session)
    }
}
