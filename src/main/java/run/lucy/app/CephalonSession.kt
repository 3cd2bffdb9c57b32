/*
 * Holds an authenticated session and derives its authorization header and expiry check.
 */
package run.lucy.app

data class CephalonSession(
    val profile: CephalonProfile,
    val baseUrl: String,
    val accessToken: String,
    val tokenType: String,
    val refreshToken: String?,
    val expiresAtMilliseconds: Long?,
) {
    val authorizationHeader: String
        get() {
            // A blank token type falls back to Bearer.
            val normalizedTokenType = tokenType.ifBlank { "Bearer" }
            return "$normalizedTokenType $accessToken"
        }

    /**
     * A null expiry never counts as expired, and reaching the exact expiry instant already counts.
     */
    fun isExpired(nowMilliseconds: Long): Boolean =
        expiresAtMilliseconds != null && expiresAtMilliseconds <= nowMilliseconds
}
