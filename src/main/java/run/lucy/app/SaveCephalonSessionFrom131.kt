package run.lucy.app

/**
 * Session saver for the 131 settings entry; same body as 132 and 133.
 */
internal class SaveCephalonSessionFrom131(
    private val activity: MainActivity
) : (CephalonSession) -> Unit {
    override fun invoke(session: CephalonSession) {
        activity.saveCephalonSessionProfileFromSettings(session)
    }
}
