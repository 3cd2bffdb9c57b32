package run.lucy.app

/**
 * Session saver for the account status refresh; delegates to the shared settings save.
 */
internal class SaveCephalonSessionFromStatusRefresh(
    private val activity: MainActivity
) : (CephalonSession) -> Unit {
    override fun invoke(session: CephalonSession) {
        activity.saveCephalonSessionProfileFromSettings(session)
    }
}
