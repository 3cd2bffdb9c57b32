/*
 * Holds one account's identity fields and derives display text from them, with fixed Chinese
 * placeholders when nothing usable is set.
 */
package run.lucy.app

data class CephalonProfile(
    val userId: String,
    val phone: String?,
    val email: String?,
    val nickname: String?,
    val userStatus: CephalonUserStatus = CephalonUserStatus.Active,
    val accountClosure: CephalonAccountClosure? = null
) {
    /** Prefer user-facing names over machine identifiers like `user_id`. */
    val displayName: String
        get() = nickname?.takeIf { it.isNotBlank() }?.let(::displayAccountFieldOrNull)
            ?: phone?.takeIf { it.isNotBlank() }?.let(::displayAccountFieldOrNull)
            ?: email?.takeIf { it.isNotBlank() }?.let(::displayAccountFieldOrNull)
            ?: "Lucy 用户"

    /**
     * Joins whichever of phone and email pass the same checks with " · "; when neither does, the
     * empty join falls through to the placeholder.
     */
    val publicContactSummary: String
        get() = listOfNotNull(
            phone?.takeIf { it.isNotBlank() }?.let(::displayAccountFieldOrNull),
            email?.takeIf { it.isNotBlank() }?.let(::displayAccountFieldOrNull)
        ).joinToString(" · ").ifBlank { "账号信息未公开" }
}
