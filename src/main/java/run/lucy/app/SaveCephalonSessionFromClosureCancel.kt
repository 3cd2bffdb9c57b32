package run.lucy.app

/**
 * Session saver for the closure cancel; delegates to the shared settings save.
 */
internal class SaveCephalonSessionFromClosureCancel(
    private val activity: MainActivity
) : (CephalonSession) -> Unit {
    override fun invoke(session: CephalonSession) {
        activity.saveCephalonSessionProfileFromSettings(session)
    }
}
