/*
 * Models one API token record and decides, from its text fields alone, whether the token can be
 * used.
 */
package run.lucy.app

data class CephalonAPIToken(
    val id: String,
    val name: String,
    val token: String,
    val status: String
) {
    val isUsable: Boolean
        get() {
            // Status is trimmed and lowercased first, so " Disabled " still counts as blocked.
            val normalized = status.trim().lowercase()
            return token.trim().isNotEmpty() &&
                normalized != "forbidden" &&
                normalized != "del" &&
                normalized != "deleted" &&
                normalized != "disabled"
        }
}
