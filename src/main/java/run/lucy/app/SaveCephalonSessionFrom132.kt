package run.lucy.app

/**
 * Session saver for the 132 entry; delegates to the shared settings save.
 */
internal class SaveCephalonSessionFrom132(
    private val activity: MainActivity
) : (CephalonSession) -> Unit {
    override fun invoke(session: CephalonSession) {
        activity.saveCephalonSessionProfileFromSettings(session)
    }
}
