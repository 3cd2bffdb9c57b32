/*
 * Wraps a stored session as a saved account and derives the labels shown for it.
 */
package run.lucy.app

data class SavedCephalonAccount(
    val id: String,
    val session: CephalonSession,
    val isCurrent: Boolean
) {
    /**
     * Uses the phone if it is not blank, passed through displayAccountField, then the email, and
     * finally the user id.
     */
    val primaryIdentifier: String
        get() = session.profile.phone?.takeIf { it.isNotBlank() }?.let(::displayAccountField)
            ?: session.profile.email?.takeIf { it.isNotBlank() }
            ?: session.profile.userId

    val secondaryIdentifier: String
        get() = session.profile.nickname?.takeIf { it.isNotBlank() } ?: session.baseUrl.trimEnd('/')
}
