package run.lucy.app

/**
 * Session saver for the 133 entry; delegates to the shared settings save.
 */
internal class SaveCephalonSessionFrom133(
    private val activity: MainActivity
) : (CephalonSession) -> Unit {
    override fun invoke(session: CephalonSession) {
        activity.saveCephalonSessionProfileFromSettings(session)
    }
}
